package atg.rest.processor;

import atg.beans.DynamicBeanInfo;
import atg.beans.DynamicBeans;
import atg.beans.DynamicPropertyDescriptor;
import atg.beans.PropertyNotFoundException;
import atg.core.util.StringUtils;
import atg.droplet.DropletFormHandler;
import atg.droplet.ObjectFormHandler;
import atg.droplet.RestFormSubmissionHandler;
import atg.nucleus.GenericService;
import atg.rest.Messages;
import atg.rest.RestException;
import atg.rest.RestFormExceptions;
import atg.rest.servlet.RestPipelineServlet;
import atg.rest.util.BeanURI;
import atg.rest.util.BeanUtils;
import atg.rest.util.NameValuePair;
import atg.rest.util.ParameterContext;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Specific processor for beans.
 * 
 */
public class BeanProcessor extends GenericRestProcessor {
  
  /**
   * Version string.
   */
  public static String CLASS_VERSION = 
    "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/processor/BeanProcessor.java#2 $" +
    "$Change: 651448 $";
  /**
   * Defaults to an empty array.
   */
  private String [] mAdditionalFormHandlerClassNames = new String[0];

  /**
   * This indicates that all JSON-looking strings will be evaluated as JSON and
   * converted to Java objects.
   */
  private boolean mAcceptJSONInput;
  /**
   * This indicates that, by default, the REST architecture should
   * return the form handlers property values.
  */  
  private boolean mReturnFormHandlerPropertiesByDefault;
  
  /**
   * This indicates that, by default, the REST architecture should
   * return the form exceptions from the form handler.
  */  
  private boolean mReturnFormHandlerExceptionsByDefault;  
  
  /**
   * @return the additionalFormHandlerClassNames
   */
  public String[] getAdditionalFormHandlerClassNames() {
    return mAdditionalFormHandlerClassNames;
  }

  /**
   * @param pAdditionalFormHandlerClassNames the additionalFormHandlerClassNames to set
   */
  public void setAdditionalFormHandlerClassNames(
      String[] pAdditionalFormHandlerClassNames) {
    // Fully qualified class names. Null is accepted and treated like an empty list.
    mAdditionalFormHandlerClassNames = pAdditionalFormHandlerClassNames;
  }

  /**
   * @param pAcceptJSONInput the acceptJSONInput to set
   */
  public void setAcceptJSONInput(boolean pAcceptJSONInput) {
    // Applies only when a request carries no valid use-JSON control parameter.
    mAcceptJSONInput = pAcceptJSONInput;
  }

  /**
   * @return the acceptJSONInput
   */
  public boolean isAcceptJSONInput() {
    return mAcceptJSONInput;
  }

  public void setReturnFormHandlerPropertiesByDefault(
                                                     boolean pReturnFormHandlerPropertiesByDefault) {
    // Default used when a request does not carry the return-properties control parameter.
    mReturnFormHandlerPropertiesByDefault = pReturnFormHandlerPropertiesByDefault;
  }

  public boolean isReturnFormHandlerPropertiesByDefault() {
    return mReturnFormHandlerPropertiesByDefault;
  }


  /**
   * @param pReturnFormHandlerExceptionsByDefault the returnFormHandlerExceptionsByDefault to set
   */
  public void setReturnFormHandlerExceptionsByDefault(
      boolean pReturnFormHandlerExceptionsByDefault) {
    // Default used when a request does not carry the return-exceptions control parameter.
    mReturnFormHandlerExceptionsByDefault = pReturnFormHandlerExceptionsByDefault;
  }

  /**
   * @return the returnFormHandlerExceptionsByDefault
   */
  public boolean isReturnFormHandlerExceptionsByDefault() {
    return mReturnFormHandlerExceptionsByDefault;
  }

  @Override
  public void doRESTGet(DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse)throws RestException, IOException {
    if(isLoggingDebug()){
      logDebug("Received GET request for "+pRequest.getPathInfo());
    }

    validateResource(pRequest, pResponse);

    BeanURI parsedURI = (BeanURI)pRequest.getAttribute(RestPipelineServlet.PARSED_URI);
    Object resContainer = getComponentResolver().findComponent(parsedURI.getResourceContainer(), pRequest);
    if(isLoggingDebug()){
      logDebug("Found resource container for GET request: "+pRequest.getPathInfo());
    }

    // A non-blank resource selects one property of the container; otherwise the whole container is
    // written at depth 0.
    if(!StringUtils.isBlank(parsedURI.getResource())){
      if(isLoggingDebug()){
        logDebug("Outputting single property for request: "+pRequest.getPathInfo());
      }
      //Get a single property
      getOutputCustomizer().outputBeanProperty(parsedURI, resContainer, pRequest, pResponse);
    }
    else {
      if(isLoggingDebug()){
        logDebug("Outputting all properties in container for request: "+pRequest.getPathInfo());
      }
      //Get all (depth 0)
      getOutputCustomizer().outputBean(parsedURI, resContainer, 0, pRequest, pResponse);
    }

  }

  @Override
  public void doRESTPost(DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse)throws RestException, IOException {
    if(isLoggingDebug()){
      logDebug("Received POST request for "+pRequest.getPathInfo());
    }

    validateResource(pRequest, pResponse);

    BeanURI parsedURI = (BeanURI)pRequest.getAttribute(RestPipelineServlet.PARSED_URI);
    Object resContainer = getComponentResolver().findComponent(parsedURI.getResourceContainer(), pRequest);
    if(isLoggingDebug()){
      logDebug("Found resource container for POST request: "+pRequest.getPathInfo());
    }

    Method m = null;
    if(!StringUtils.isBlank(parsedURI.getResource())){

      //Call the form handler or another mapped method.  If we can't find
      //a method, then call doRESTPut.
      if (resContainer instanceof DropletFormHandler ||
          resContainer instanceof ObjectFormHandler ||
          isConfiguredFormHandlerClass(resContainer.getClass()) ){
        if(isLoggingDebug()){
          logDebug("Calling method on form handler for POST request: "+pRequest.getPathInfo());
        }
        // Form handlers are checked before method lookup, so findMethod is never used for them.
        // The submission handler runs the handler and collects its form exceptions into
        // formErrors.
        RestFormSubmissionHandler submitHandler = new RestFormSubmissionHandler(resContainer, 
                                                                                parsedURI, pRequest, pResponse);
        RestFormExceptions formErrors;
        formErrors = new RestFormExceptions();
        boolean ret = submitHandler.execute(formErrors);

        // Control parameters decide whether form handler properties and/or
        // form exceptions are returned
        boolean returnFormHandlerProps = false;
        // Per-request control parameters override the configured defaults for returning properties
        // and form exceptions.
        returnFormHandlerProps = getBooleanControlParam(ParameterContext.ENABLE_FORM_HANDLER_RETURN_PROPERTIES,
                                                        isReturnFormHandlerPropertiesByDefault()
                                                        ); 
        boolean returnFormExceptions = false;
        returnFormExceptions = getBooleanControlParam(ParameterContext.ENABLE_FORM_HANDLER_RETURN_EXCEPTIONS,
                                                      isReturnFormHandlerExceptionsByDefault()
                                                      ); 
              
        
        // Each combination wraps only the requested parts plus the result. With neither requested,
        // only the boolean result is written.
        if (returnFormExceptions && returnFormHandlerProps){
            FormHandlerPropertiesAndExceptions fho = new FormHandlerPropertiesAndExceptions();
            fho.setComponent(resContainer);
            fho.setExceptions(formErrors);    
            fho.setResult(ret);
            getOutputCustomizer().outputBean(parsedURI, fho, -1, pRequest, pResponse);            
        } else if(returnFormHandlerProps){ 
            FormHandlerProperties fho = new FormHandlerProperties();
            fho.setComponent(resContainer);
            fho.setResult(ret);
            getOutputCustomizer().outputBean(parsedURI, fho, -1, pRequest, pResponse);            
        } else if (returnFormExceptions){
            FormHandlerExceptions fho = new FormHandlerExceptions();
            fho.setExceptions(formErrors);
            fho.setResult(ret);
            getOutputCustomizer().outputBean(parsedURI, fho, -1, pRequest, pResponse);
        } else  {
          getOutputCustomizer().outputBeanValue(parsedURI, null, ret, 0, pRequest, pResponse);
        }
      }
      else {

        if(isLoggingDebug()){
          logDebug("Calling method for POST request: "+pRequest.getPathInfo());
        }

        //Otherwise call the method.  If no method is found,
        //then we will call doRESTPut
        m = findMethod(parsedURI, resContainer, pRequest, pResponse);

        // When no method matches, a POST to a bean resource becomes a property write with arg1 as
        // the value.
        if (m != null) {
          invokeMethod(m, parsedURI, resContainer, pRequest, pResponse);
        }
        else {
          //No matching method, so set the property instead.
          doRESTPut(pRequest, pResponse);
        }
      }
    }
    else {
      // POST needs a resource name; there is no POST to a whole bean.
      throw new RestException(Messages.getString("BeanProcessor.ResourceNotSpecified"), 
          pResponse, HttpServletResponse.SC_BAD_REQUEST);
    }
  }

  /** 
   * Performs a check to see if the resource class is assignable to a configured
   * form handler.
   * 
   * @param pResourceContainerClass class of the resource container
   * @return true if the class is assignable to a configured form handler class
   */
  boolean isConfiguredFormHandlerClass (Class<?> pResourceContainerClass) {
    boolean ret = false;
    String []formHandlerClasses = getAdditionalFormHandlerClassNames();
    // A null or empty list skips class loading. The field starts as an empty array, but the setter
    // accepts null.
    if (formHandlerClasses == null || 
        formHandlerClasses.length == 0) {
      return false;
    }
    
    for (String formHandlerClassName : formHandlerClasses) {
      try {
        // Assignability means subclasses and implementors of a configured class also count as form
        // handlers. Each name is loaded on every call, and a name that cannot be loaded is logged
        // and skipped rather than failing the request.
        if (Class.forName(formHandlerClassName).isAssignableFrom(pResourceContainerClass)) {
          ret = true;
          break;
        }
      } catch (ClassNotFoundException cnfE){
        if(isLoggingWarning()){
          logWarning(Messages.getString("BeanProcessor.FormHandlerClassNotFound")+" "+formHandlerClassName);
        }
      }
    }
    
    return ret;
  }
  
  /**
   * Execute the method against the resource container and send the result back
   * to the REST client.
   * 
   * @param pMethod method to execute
   * @param pParsedURI uri that was parsed
   * @param pResContainer instance of the container that the method is executed on
   * @param pRequest request
   * @param pResponse response
   * @throws RestException
   * @throws IOException
   */
  void invokeMethod(Method pMethod, BeanURI pParsedURI, Object pResContainer, DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) throws RestException, IOException
  {
    if(isLoggingDebug()){
      logDebug("Executing method: "+pRequest.getPathInfo());
    }
    try {
      Object [] args = getMethodArguments(pMethod, pRequest, pResponse);
      if(isLoggingDebug()){
        logDebug("Invoking method now for POST request: "+pRequest.getPathInfo());
      }
      Object ret = null;
      if (args == null || args.length == 0) {
        ret = pMethod.invoke(pResContainer);
      }
      else
      {
        ret = pMethod.invoke(pResContainer, args);
      }
      // invoke returns null for a void method; VOID replaces it so a void call is written as VOID
      // rather than as null.
      if (pMethod.getReturnType().isAssignableFrom(Void.TYPE) && ret == null) {
        ret = VOID;
      }

      // Plain values, collections, maps, arrays, classes and enums are written as a single value,
      // as is null. Any other returned object is written as a bean with its properties at depth 0.
      if(ret != null && 
          !(ret instanceof String) && 
          !(ret instanceof Number) && 
          !(ret instanceof Boolean) && 
          !(ret instanceof Collection) && 
          !(ret instanceof Map) &&
          !ret.getClass().isArray() &&
          !(ret instanceof Class) &&
          !(ret instanceof Byte) &&
          !(ret instanceof Character) &&
          !(ret instanceof Enum)){
        //Get all (depth 0)
        getOutputCustomizer().outputBean(pParsedURI, ret, 0, pRequest, pResponse);
      }
      else {
        getOutputCustomizer().outputBeanValue(pParsedURI, null, ret, 0, pRequest, pResponse);
      }
    } catch (IOException ioe) {
      throw new RestException(ioe, pResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    } catch (IllegalAccessException e) {
      // Access failures answer 401, and argument mismatches reported by invoke answer 400.
      throw new RestException(e, pResponse, HttpServletResponse.SC_UNAUTHORIZED);
    } catch (IllegalArgumentException e) {
      throw new RestException(e, pResponse, HttpServletResponse.SC_BAD_REQUEST);
    } catch (InvocationTargetException ite) {
      // Unwraps the exception thrown by the invoked method, so the client sees that cause rather
      // than the reflection wrapper. Both cases answer 500.
      if (ite.getCause() != null) {
        throw new RestException(ite.getCause(), pResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
      throw new RestException(ite, pResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }



  /**
   * Determines if JSON will be used in processing.
   * 
   * @return true if JSON is being used, false if not
   */
  protected boolean determineJSONUsage() {
    boolean useJSON = false;
    boolean setUseJSON = false;
    Map<String, Object> controlParams = null;
    Object useJSONParam = null;

    controlParams = ParameterContext.getParameterContext().getControlParameters();
    if (controlParams != null){
      if(controlParams.get(ParameterContext.USE_JSON_FOR_INPUT) != null) {
        useJSONParam = controlParams.get(ParameterContext.USE_JSON_FOR_INPUT);
      }

      if(useJSONParam instanceof String){
        String useJSONParamString = (String)useJSONParam;
        // Only the strings true or false, in any case, count as an explicit choice. Any other
        // string, a non-String value or an absent parameter leaves the acceptJSONInput setting in
        // force; for example, yes falls back to the setting.
        if (Boolean.TRUE.equals(Boolean.valueOf(useJSONParamString)) ||
            Boolean.FALSE.toString().equalsIgnoreCase(useJSONParamString)){
          useJSON = Boolean.valueOf(useJSONParamString);
          setUseJSON = true;
        }
      }
    }

    // Use the global Accept JSON parameter if the control parameter was not set
    if (!setUseJSON) {
      if (isAcceptJSONInput()) {
        useJSON = true;
      } else {
        useJSON = false;
      }
    }
    return useJSON;
  }


  protected JSONObject determineJSONControlParams() throws RestException {
    JSONObject controlParamForJSONInput = null;
    Map<String, Object> controlParams = null;
    Object classTypesForJSONInput = null;
    controlParams = ParameterContext.getParameterContext().getControlParameters();
    if (controlParams != null){
      if(controlParams.get(ParameterContext.CLASS_TYPES_FOR_JSON_INPUT) != null) {
        classTypesForJSONInput = controlParams.get(ParameterContext.CLASS_TYPES_FOR_JSON_INPUT);
      }
      // The class types parameter must be a String holding a JSON object. Any other value yields
      // null, and malformed JSON surfaces as IllegalArgumentException rather than RestException.
      if(classTypesForJSONInput instanceof String){
        try {
          controlParamForJSONInput = new JSONObject(String.valueOf(classTypesForJSONInput));
        } catch (JSONException e) {
          throw new IllegalArgumentException(e.getMessage());
        }
      }

    }
    return controlParamForJSONInput;
  }

  /**
   * Get the list of arguments that will be passed to the method.
   * 
   * @param pMethod method to execute
   * @param pRequest request
   * @param pResponse response
   * @return array of argument values
   * @throws RestException
   */
  @SuppressWarnings("unchecked")
  protected Object[] getMethodArguments(Method pMethod, DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) throws RestException {
    Class<?>[] classes = pMethod.getParameterTypes();
    // Returns null rather than an empty array for zero-parameter methods; invokeMethod treats both
    // the same.
    if(classes == null || classes.length == 0) {
      return null;
    }
    ParameterContext pc = ParameterContext.getParameterContext();

    Object[] args = new Object[classes.length];
    Object arg = null;
    
    boolean useJSON = determineJSONUsage(); 
    JSONObject controlParamForJSONInput = null;
    
    // Class type hints are read only when JSON input is on, so a malformed hint parameter has no
    // effect otherwise.
    if (useJSON){
      controlParamForJSONInput = determineJSONControlParams();
    }    

    try {
      int size = classes.length;
      // Request arguments are numbered from one: arg1 fills index 0, arg2 index 1, up to the
      // method's parameter count. String values are converted to the parameter type, any other
      // value is passed through unchanged, and an absent argument stays null.
      for (int i = 1; i <= size; i++) {
        arg = pc.getParameter(ParameterContext.ARG+i);
        if (arg instanceof String)  {
          args[i-1] = BeanUtils.convertDataToType(classes[i-1], null, null, (String)arg, useJSON, controlParamForJSONInput, pRequest, pResponse);  
        } else {
          args[i-1] = arg;
        }
      }
    } catch (IllegalArgumentException e) {
      throw new RestException(e, pResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    return args;
  }

  /**
   * Search through the methods of a resource container to find the method
   * that should be called.  The control parameter may be passed to help.
   * * If the control param exists, then find the method that exactly matches the  <br>
   *   signature
   * * If the control param method sig is not found, use the way of finding the 
   *   method without a control parameter.
   *
   * @param pParsedURI uri that was parsed
   * @param pResContainer resource container that should contain the method
   * @param pRequest request
   * @param pResponse response
   * @return method to call, or null if one was not found
   * @throws RestException
   */
  @SuppressWarnings("unchecked")
  Method findMethod(BeanURI pParsedURI, Object pResContainer, DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) throws RestException
  {
    Method m = null;

    Class<?> cls = pResContainer.getClass();
    String resourceName = pParsedURI.getResource();

    //If there is a perfect no-argument match, then use that one.
    try{
      // A public no-argument method with the resource name is taken first, even when arguments are
      // supplied, so it shadows any overloads of the same name.
      if(pResContainer != null && !StringUtils.isBlank(resourceName)){
        //No-argument method
        m = cls.getMethod(resourceName);
        if (m != null)
        {
          return m;
        }
      }
    }
    catch(NoSuchMethodException e){
      //fall thru
    }

    //If there is but one name match in the list of methods, then
    //go ahead and use that one.
    Method[] methods = cls.getMethods();
    // getMethods lists public methods only, including inherited ones, so non-public methods cannot
    // be reached by name.
    List<Method> allMethods = new ArrayList<Method>(methods.length);
    for (Method method : methods) {
      if (resourceName.equals(method.getName())) {
        allMethods.add(method);
      }
    }

    //Return if only one method was found that matches the resourceName
    if (allMethods.size() == 1) {
      return allMethods.get(0);
    }

    //Try to find a method by signature
    m = findMethodBySignature(allMethods, pRequest, pResponse);
    if (m != null) {
      return m;
    }

    //Pick the method whose parameter count matches the passed args.
    m = findMethodByParameterCount(allMethods);

    if (m != null){
      return m;
    }

    return null;
  }

  /**
   * Find the method in the list of methods that matches the signature that
   * are passed in.  The signature is in J2SE class format -- 
   * (IZLjava/lang/String;)
   *
   * @param pAllMethods methods to look through
   * @param pRequest request
   * @param pResponse response
   * @return method that matches, or null if one was not found
   * @throws RestException
   */
  @SuppressWarnings("unchecked")
  protected Method findMethodBySignature(List<Method> pAllMethods, 
      DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse) throws RestException
  {
    String methodSig = (String) (ParameterContext.getParameterContext().
        getControlParameters().get(ParameterContext.METHOD));

    if (StringUtils.isBlank(methodSig)) {
      return null;
    }
    //Parse the method signature into classes
    List<Class<?>> allArgs = new ArrayList<Class<?>>();
    char [] sig = methodSig.toCharArray();
    int index;
    String className=null;
    int i = 0;
    boolean done = false;
    boolean isArray = false;
    // Parses a descriptor such as (I[Ljava/lang/String;) into [int.class, String[].class]. Parsing
    // stops at the first ')', so anything after it, including a return type, is ignored. Reaching
    // the end without ')', or meeting any character that is not a descriptor code, answers 400.
    while (!done)
    {
      if (i >= sig.length) {
        //No closing parenthesis
        throw new RestException(Messages.getString("BeanProcessor.InvalidMethodSignature"), pResponse, HttpServletResponse.SC_BAD_REQUEST);
      }
      switch (sig[i])
      {
        case '(':
          //Ignore
          break;
        case ')':
          //All done
          done = true;
          continue;
        // The flag applies only to the next type and is cleared once that type is added, so each
        // parsed type gets at most one array dimension.
        case '[':
          isArray = true;
          break;
        case 'Z':
          if(isArray){
            allArgs.add(boolean[].class);
            isArray = false;
          }
          else
            allArgs.add(Boolean.TYPE);
          break;
        case 'B':
          if(isArray){
            allArgs.add(byte[].class);
            isArray = false;
          }
          else
            allArgs.add(Byte.TYPE);
          break;
        case 'C':
          if(isArray){
            allArgs.add(char[].class);
            isArray = false;
          }
          else
            allArgs.add(Character.TYPE);
          break;
        case 'S':
          if(isArray){
            allArgs.add(short[].class);
            isArray = false;
          }
          else
            allArgs.add(Short.TYPE);
          break;
        case 'I':
          if(isArray){
            allArgs.add(int[].class);
            isArray = false;
          }
          else
            allArgs.add(Integer.TYPE);
          break;
        case 'J':
          if(isArray){
            allArgs.add(long[].class);
            isArray = false;
          }
          else
            allArgs.add(Long.TYPE);
          break;
        case 'F':
          if(isArray){
            allArgs.add(float[].class);
            isArray = false;
          }
          else
            allArgs.add(Float.TYPE);
          break;
        case 'D':
          if(isArray){
            allArgs.add(double[].class);
            isArray = false;
          }
          else
            allArgs.add(Double.TYPE);
          break;
        case 'L':
          // The class name runs from after 'L' to the next ';', with '/' turned into '.'. Setting
          // i to the ';' lets the i++ below resume just after it.
          index = methodSig.indexOf(';', i);
          if (index != -1)
          {
            try
            {
              className = methodSig.substring(i+1, index).replace('/', '.');
              i = index;
              if(isArray){
                // An empty array instance is used to obtain the array class for the loaded element
                // class.
                allArgs.add(Array.newInstance(Class.forName(className), 0).getClass());
                isArray = false;
              }
              else
                allArgs.add(Class.forName(className));
            } catch (ClassNotFoundException e) {
              throw new RestException(Messages.getString("BeanProcessor.InvalidMethodSignature"), e, pResponse, HttpServletResponse.SC_BAD_REQUEST);
            } catch (IndexOutOfBoundsException e) {
              throw new RestException(Messages.getString("BeanProcessor.InvalidMethodSignature"), e, pResponse, HttpServletResponse.SC_BAD_REQUEST);
            }
          } else {
            throw new RestException(Messages.getString("BeanProcessor.InvalidMethodSignature"), pResponse, HttpServletResponse.SC_BAD_REQUEST);
          }
          break;
        default:
          throw new RestException(Messages.getString("BeanProcessor.InvalidMethodSignature"), pResponse, HttpServletResponse.SC_BAD_REQUEST);
      }
      i++;
    }

    /*
     * Loop through and find the right method.
     */
    for (Method m : pAllMethods)
    {
      Class<?>[] paramTypes = m.getParameterTypes();
      // An empty descriptor such as () matches the first zero-parameter method.
      if (allArgs.size() == 0 && paramTypes.length == 0)
      {
        return m;
      }
      if (allArgs.size() != paramTypes.length)
      {
        continue;
      }
      i = 0;
      boolean match = true;
      for (Class<?> c : allArgs)
      {
        //Compare by class name
        if (!c.getName().equals(paramTypes[i].getName()))
        {
          match = false;
          break;
        }
        i++;
      }
      if (match)
      {
        return m;
      }
    }
    return null;
  }



  /**
   * The java methods will not have any args with names.  This is a workaround
   * to finding method args that the REST client is passing in by looking at
   * the number of them.  It is possible to have multiple matches, in which case
   * the first one is used.
   * 
   * @param pAllMethods all methods on the resource container matching by name
   * @return matched method, or null if it could not be found
   */
  protected Method findMethodByParameterCount(List<Method> pAllMethods)
  {
    int maxLength = 0;
    Object val = null;

    int actualParamCount = 0;
    for (Method method : pAllMethods) {
      maxLength = Math.max(maxLength, method.getParameterTypes().length);
    }
    Map<String, Object> params = ParameterContext.getParameterContext().getFunctionalParameters();
    // The effective count is the highest N, up to the largest overload's arity, for which argN is
    // non-null, so gaps still count. For example, arg1 and arg3 set with arg2 absent gives 3.
    // Arguments beyond the largest arity are ignored, and no arguments at all gives 0.
    for (int i = 1; i <= maxLength; i++)
    {
      val = params.get(ParameterContext.ARG+i);
      if (val != null)
      {
        actualParamCount = i;
      }
    }
    // The first method with exactly that count wins. With several such overloads, the choice
    // follows the order returned by getMethods.
    for (Method method : pAllMethods) {
      if (method.getParameterTypes().length == actualParamCount) {
        return method;
      }
    }
    return null;
  }



  @Override
  /**
   * Set the property on the resource container.
   */
  public void doRESTPut(DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse)throws RestException, IOException {
    if(isLoggingDebug()){
      logDebug("Received PUT request for "+pRequest.getPathInfo());
    }

    validateResource(pRequest, pResponse);

    BeanURI parsedURI = (BeanURI)pRequest.getAttribute(RestPipelineServlet.PARSED_URI);
    Object resContainer = getComponentResolver().findComponent(parsedURI.getResourceContainer(), pRequest);
    if(isLoggingDebug()){
      logDebug("Found resource container for PUT request: "+pRequest.getPathInfo());
    }

    if(!StringUtils.isBlank(parsedURI.getResource())){

      if(isLoggingDebug()){
        logDebug("Setting property method for PUT request: "+pRequest.getPathInfo());
      }
      setBeanProperty(parsedURI, resContainer, pRequest, pResponse);
    }
    else {
      //Missing resource
      throw new RestException(Messages.getString("BeanProcessor.ResourceNotSpecified"), 
          pResponse, HttpServletResponse.SC_BAD_REQUEST);
    }
  }

  /**
   * Set the property on the resource container.
   * 
   * @param pParsedURI uri that was parsed
   * @param pResContainer resource container that should contain the method
   * @param pRequest request
   * @param pResponse response
   * @throws RestException
   * @throws IOException
   */
  @SuppressWarnings("unchecked")
  void setBeanProperty(BeanURI pParsedURI, Object pResContainer, DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) throws RestException, IOException
  {
    //Check whether the resource may be written.
    if(!isResourceWritable(pParsedURI)){
      // The write check comes before any argument is read, so a property that may not be written
      // is rejected with 403 even when no value is sent.
      throw new RestException(Messages.getString("BeanProcessor.PropertyNotWritable")+" "+
          pParsedURI.getResource(), pResponse, HttpServletResponse.SC_FORBIDDEN);
    }

    Object paramValue = null;

    Map<String, Object> params = ParameterContext.getParameterContext().getFunctionalParameters();
    paramValue = params.get(ParameterContext.ARG1);
    // The new value is always arg1. A missing value or a blank string is rejected with 400 before
    // any conversion.
    if (paramValue == null || paramValue instanceof String)
    {
      if (StringUtils.isBlank((String)paramValue)){
        throw new RestException(Messages.getString("BeanProcessor.MissingValue"), pResponse, HttpServletResponse.SC_BAD_REQUEST);
      }
    }

    // Check for the custom null value and translate
    if (paramValue.equals(ParameterContext.NULL)) {
      // The NULL marker is the only way to set a property to null, because an absent or blank arg1
      // is rejected above.
      paramValue = null;
    }

    boolean useJSON = determineJSONUsage(); 
    JSONObject controlParamForJSONInput = null;
    
    if (useJSON){
      controlParamForJSONInput = determineJSONControlParams();
    }    

    try {
      if (pParsedURI.getResourceProperty() == null)
      {
        if(isLoggingDebug()){
          logDebug("Setting property "+pParsedURI.getResource()+" to " + (paramValue == null ? "null" : paramValue));
        }
        DynamicBeanInfo dbi = DynamicBeans.getBeanInfo(pResContainer);
        DynamicPropertyDescriptor dpd = dbi.getPropertyDescriptor(pParsedURI.getResource());
        // Without a descriptor, strings go through the string setter and other values, including
        // null, are set unconverted.
        if(dpd != null){
          Class<?> propType = dpd.getPropertyType();

          if (paramValue instanceof String)  {
          
          // Collections and maps take their element type from the property descriptor and arrays
          // from their component type. Other types get null, which getComponentType returns for
          // non-arrays.
          Class<?> componentClass = null;
          if (Collection.class.isAssignableFrom(propType) || Map.class.isAssignableFrom(propType)) {
            componentClass = dpd.getComponentPropertyType();
          } else {
            componentClass = dpd.getPropertyType().getComponentType();
          }
          paramValue = BeanUtils.convertDataToType(propType, null, componentClass,(String)paramValue, useJSON, controlParamForJSONInput,  pRequest, pResponse);
          }


          //Generic services and values already of the property type are
          //set directly as objects.
          if (GenericService.class.isAssignableFrom(propType) || 
              (paramValue != null && 
              propType.isAssignableFrom(paramValue.getClass())))
          {
            //Set value directly as object
            DynamicBeans.setPropertyValue(pResContainer, pParsedURI.getResource(), paramValue);
          }
          else {
            if (GenericService[].class.isAssignableFrom(propType))
            {
              //Set value directly as object
              DynamicBeans.setPropertyValue(pResContainer, pParsedURI.getResource(), paramValue);
            }
            else {
              // A String that reaches here was not converted to the property type above, so
              // DynamicBeans gets a second chance to convert it from text.
              if (paramValue instanceof String)  {
                //Convert string value to the correct object type
                DynamicBeans.setPropertyValueFromString(pResContainer, pParsedURI.getResource(), (String)paramValue);
              }
              else {
                // if cannot set from a string, just set the value literally
                DynamicBeans.setPropertyValue(pResContainer, pParsedURI.getResource(), paramValue);
              }
            }
          }
        }
        else if (paramValue instanceof String) {
          //If we cant find the property on a dynamic bean, then maybe its
          //just a regular JavaBean with no DynamicPropertyDescriptor.  So we
          //just call DynamicBeans string setter
          DynamicBeans.setPropertyValueFromString(pResContainer, pParsedURI.getResource(), (String)paramValue);
        } 
        else //Otherwise set the value as an object.
          DynamicBeans.setPropertyValue(pResContainer, pParsedURI.getResource(), paramValue);
      }
      else {
        //Prepend the resource so the full property path starts at the
        //resource container.
        String[] resProps = new String[pParsedURI.getResourceProperty().length+1];
        // Prepending the resource makes the path start at the container; for example, resource
        // address with property path [city] becomes [address, city].
        resProps[0] = pParsedURI.getResource();
        System.arraycopy(pParsedURI.getResourceProperty(), 0, resProps, 1, pParsedURI.getResourceProperty().length);

        //Resolve the property to update.
        NameValuePair pair = BeanUtils.getPropertyNameAndValue(resProps, pResContainer);

        if(isLoggingDebug()){
          logDebug("Setting property "+pParsedURI.getResourceProperty()+" to " + (paramValue == null ? "null" : paramValue));
        }

        //Arrays and lists are updated by entry.
        if ((pair.getContainer() != null) && (pair.getContainer().getClass().isArray() || (pair.getContainer() instanceof List))) {
          // Array and list entries are set by the entry name resolved from the path. This branch
          // and the one below cast the value to String, so the nested path takes only String or
          // null values.
          BeanUtils.setArrayEntryValue(pair.getContainer(), pair.getName(), (String)paramValue, pRequest, pResponse);
        }
        else {
          //Set the property from its string value
          DynamicBeans.setPropertyValueFromString(pair.getContainer(), pair.getName(), (String)paramValue);
        }
      }
    } catch (PropertyNotFoundException e) {
      // Unknown properties, bad values and introspection failures are all reported to the client
      // as 400.
      throw new RestException(e, pResponse, HttpServletResponse.SC_BAD_REQUEST);
    } catch (IllegalArgumentException e) {
      throw new RestException(e, pResponse, HttpServletResponse.SC_BAD_REQUEST);
    } catch (IntrospectionException e) {
      throw new RestException(e, pResponse, HttpServletResponse.SC_BAD_REQUEST);
    }

    // A successful write always answers with the value true.
    getOutputCustomizer().outputBeanValue(pParsedURI, null, Boolean.TRUE, 0, pRequest, pResponse);
  }

  
  @Override
  public void doRESTDelete(DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse)throws IOException, RestException  {
    if(isLoggingDebug()){
      logDebug("Received DELETE request for "+pRequest.getPathInfo()+". Nothing to be done by this servlet for a DELETE request.");
    }
    // DELETE is never supported on beans and always answers 400.
    throw new RestException(Messages.getString("BeanProcessor.DeleteIsNotValid"), pResponse, HttpServletResponse.SC_BAD_REQUEST);
  }
  
  
  
  /**
   * Contains basic information for a form handler response, which is 
   * whether the form was processed successfully.
   *
   */
  public class FormHandlerOutputObject {    
      
      // whether the form was processed successfully
      private boolean mResult;

      public FormHandlerOutputObject() { 
        // Do nothing
      }
             
      public void setResult(boolean pResult) {
        this.mResult = pResult;
      }
      
      public boolean isResult() {
        return mResult;
      }
      
  }

  
  /**
   * Contains form handler properties and whether the form was processed
   * successfully.
   *
   */
  public class FormHandlerProperties extends FormHandlerOutputObject {
    /**
     * Holds the form handler itself, so its properties are written with the response.
     */
    private Object mComponent;
    
    
    public FormHandlerProperties() { 
      // Do Nothing 
    }

    
    public void setComponent(Object pComponent) {
      this.mComponent = pComponent;
    }

    public Object getComponent() {
      return mComponent;
    }    
  
  }

  
  /**
   * Contains form handler exceptions and whether the form was processed
   * successfully.
   *
   */
  public class FormHandlerExceptions extends FormHandlerOutputObject {
    private RestFormExceptions mExceptions;
    
    public FormHandlerExceptions() { 
      //Do Nothing
    }
       
    public void setExceptions(RestFormExceptions pExceptions) {
      this.mExceptions = pExceptions;
    }
    
    public RestFormExceptions getExceptions() {
      return mExceptions;
    }  

  }
  
  
  /**
   * Contains both the form handler properties and form
   * handler exceptions, and whether the form was processed successfully.
   *
   */
  public class FormHandlerPropertiesAndExceptions extends FormHandlerOutputObject {
    private Object mComponent;
    private RestFormExceptions mExceptions;
    
    public FormHandlerPropertiesAndExceptions() { 
      //Do Nothing
    }

    public void setComponent(Object pComponent) {
      this.mComponent = pComponent;
    }

    public Object getComponent() {
      return mComponent;
    }
    
    public void setExceptions(RestFormExceptions pExceptions) {
      this.mExceptions = pExceptions;
    }
    
    public RestFormExceptions getExceptions() {
      return mExceptions;
    }  
    

  }
    
  
}
