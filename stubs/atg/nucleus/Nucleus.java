// Stand-in for the framework's atg.nucleus.Nucleus, written from the REST module's calls: the one registry of components by absolute name.
package atg.nucleus;

import atg.nucleus.naming.ComponentName;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Nucleus {
    private static volatile Nucleus sGlobalNucleus;

    private final Map<String, Object> mComponents = new ConcurrentHashMap<String, Object>();
    private final Map<String, Class<?>> mSessionClasses = new ConcurrentHashMap<String, Class<?>>();
    private final ConfigurationFinder mConfigurationFinder = new ConfigurationFinder(this);

    public Nucleus() {
        sGlobalNucleus = this;
    }

    public static Nucleus getGlobalNucleus() {
        return sGlobalNucleus;
    }

    public void addComponent(String pAbsoluteName, Object pComponent) {
        if (pComponent instanceof GenericService)
            ((GenericService) pComponent).setAbsoluteName(pAbsoluteName);
        mComponents.put(pAbsoluteName, pComponent);
    }

    // Session-scoped: DynamoHttpServletRequest.resolveName creates one instance per HTTP session.
    public void addSessionComponent(String pAbsoluteName, Class<?> pClass) {
        mSessionClasses.put(pAbsoluteName, pClass);
    }

    public Class<?> getSessionComponentClass(String pAbsoluteName) {
        return pAbsoluteName == null ? null : mSessionClasses.get(pAbsoluteName);
    }

    // The registered global component, a GenericContext for a folder of registered names, else null.
    public Object resolveName(String pName) {
        // Only components already added are returned. The framework's Nucleus would instead
        // create, configure and start a missing component from its configuration.
        if (pName == null)
            return null;
        Object component = mComponents.get(pName);
        if (component != null)
            return component;
        return isFolder(pName) ? new GenericContext(pName) : null;
    }

    public Object resolveName(ComponentName pName) {
        return pName == null ? null : resolveName(pName.getName());
    }

    public ConfigurationFinder getConfigurationFinder() {
        return mConfigurationFinder;
    }

    Object getComponent(String pName) {
        return pName == null ? null : mComponents.get(pName);
    }

    private boolean isFolder(String pName) {
        String prefix = pName.endsWith("/") ? pName : pName + "/";
        for (String name : mComponents.keySet())
            if (name.startsWith(prefix))
                return true;
        for (String name : mSessionClasses.keySet())
            if (name.startsWith(prefix))
                return true;
        return false;
    }
}
