// Stand-in for the framework's atg.droplet.FormTag, written from the REST module's calls: records form inputs, checks the session confirmation number, sets the hidden inputs' properties and calls the submit input's handle method.
package atg.droplet;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import javax.servlet.ServletException;

public class FormTag {
    private static final String SESSION_CONFIRMATION = "_dynSessConf";

    private boolean mRequiresSessionConfirmation = true;
    private final List<String[]> mInputs = new ArrayList<String[]>();   // {path, type}

    public FormTag() {
    }

    public void setRequiresSessionConfirmation(boolean pRequires) {
        mRequiresSessionConfirmation = pRequires;
    }

    public void addTag(String pName, String pPath, String pType, Object pValue, int pPriority,
                       Object pA, Object pB, Object pC) {
        // Only the path and the input type are kept. The name, value, priority and trailing
        // arguments are ignored, so this stub applies inputs in the order they were added and
        // never by priority, unlike the framework.
        mInputs.add(new String[] { pPath, pType });
    }

    public boolean sendEvents(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
        throws ServletException, IOException {
        if (mRequiresSessionConfirmation) {
            String sent = pRequest.getParameter(SESSION_CONFIRMATION);
            if (!String.valueOf(pRequest.getSessionConfirmationNumber()).equals(sent))
                return false;
        }
        for (String[] input : mInputs) {
            // This stub sets properties from hidden inputs only and skips all other input types,
            // while the framework also sets bean properties from inputs such as text fields.
            if (!"hidden".equals(input[1]) || SESSION_CONFIRMATION.equals(input[0]))
                continue;
            Object value = pRequest.getObjectParameter(input[0]);
            if (value != null)
                setProperty(pRequest, input[0], value);
        }
        for (String[] input : mInputs) {
            if ("submit".equals(input[1]) && pRequest.getParameter(input[0]) != null)
                return handle(pRequest, pResponse, input[0]);
        }
        return true;
    }

    // Sets <component>.<property[.property...]> to the value.
    private void setProperty(DynamoHttpServletRequest pRequest, String pPath, Object pValue)
        throws ServletException {
        int dot = pPath.indexOf('.', pPath.lastIndexOf('/') + 1);
        if (dot < 0)
            throw new ServletException("Form input is not a property path: " + pPath);
        Object target = resolve(pRequest, pPath.substring(0, dot));
        String[] names = pPath.substring(dot + 1).split("\\.");
        try {
            for (int i = 0; i < names.length - 1; i++) {
                target = DynamicBeans.getPropertyValue(target, names[i]);
                if (target == null)
                    throw new ServletException("Null property " + names[i] + " in form input " + pPath);
            }
            String name = names[names.length - 1];
            if (pValue instanceof String)
                DynamicBeans.setPropertyValueFromString(target, name, (String) pValue);
            else
                DynamicBeans.setPropertyValue(target, name, pValue);
        }
        catch (PropertyNotFoundException e) {
            throw new ServletException("Cannot set form input " + pPath, e);
        }
    }

    // Calls the component's handle<Name>(request, response) for the submit input <component>.<name>.
    private boolean handle(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse, String pPath)
        throws ServletException, IOException {
        int dot = pPath.indexOf('.', pPath.lastIndexOf('/') + 1);
        if (dot < 0 || dot == pPath.length() - 1)
            throw new ServletException("Submit input names no handler: " + pPath);
        Object component = resolve(pRequest, pPath.substring(0, dot));
        String name = pPath.substring(dot + 1);
        String methodName = "handle" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method m : component.getClass().getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (!m.getName().equals(methodName) || types.length != 2
                || !types[0].isInstance(pRequest) || !types[1].isInstance(pResponse))
                continue;
            try {
                Object result = m.invoke(component, pRequest, pResponse);
                return !(result instanceof Boolean) || ((Boolean) result).booleanValue();
            }
            catch (IllegalAccessException e) {
                throw new ServletException("Cannot call " + methodName, e);
            }
            catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException)
                    throw (RuntimeException) cause;
                if (cause instanceof ServletException)
                    throw (ServletException) cause;
                if (cause instanceof IOException)
                    throw (IOException) cause;
                if (cause instanceof Error)
                    throw (Error) cause;
                throw new ServletException(cause);
            }
        }
        throw new ServletException("No method " + methodName + " on " + pPath.substring(0, dot));
    }

    private Object resolve(DynamoHttpServletRequest pRequest, String pName) throws ServletException {
        Object component = pRequest.resolveName(pName);
        if (component == null)
            throw new ServletException("No component " + pName);
        return component;
    }
}
