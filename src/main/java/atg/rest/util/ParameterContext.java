package atg.rest.util;

import atg.core.net.URLUtils;
import atg.core.util.StringUtils;
import atg.rest.Messages;
import atg.rest.RestConfiguration;
import atg.rest.RestException;
import atg.rest.input.RestInputCustomizer;
import atg.rest.input.RestInputCustomizerImpl;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.ServletUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * <p>Class that houses the request parameters.
 *
 *
 */
public class ParameterContext {
  //-------------------------------------
  /** Class version string */
  public static String CLASS_VERSION =
      "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/util/ParameterContext.java#2 $$Change: 651448 $";
  
  //-------------------------------------------------------------------------
  // constants
  //-------------------------------------------------------------------------

  /** Request parameter indicating the maximum nesting depth for repository item output. */
  public static final String DEPTH = "atg-rest-depth";
  
  /** Request parameter indicating the output format for repository item output. */
  public static final String OUTPUT = "atg-rest-output";
  
  /** Request parameter indicating the input format for repository item input. */
  public static final String INPUT = "atg-rest-input";
  
  /** Request parameter indicating the starting index for item collection input. */
  public static final String INDEX = "atg-rest-index";
  
  /** Request parameter indicating the number of elements for item collection input. */
  public static final String COUNT = "atg-rest-count";
  
  /** Request parameter indicating the RQL query input for item collection input. */
  public static final String RQL = "atg-rest-rql";
  
  /** Request parameter indicating that the repository item should not be committed. */
  public static final String TRANSIENT = "atg-rest-transient";
  
  /** Request parameter indicating that the named method should be invoked. */
  public static final String METHOD = "atg-rest-method";
  
  /** Request parameter indicating that argument passed to an invoked method is of specified class type. */
  public static final String CLASS_TYPE = "atg-rest-class-type";

  /** Request parameter indicating that HTTP method should be ignored and the desired method specified in the request URI should be used. */
  public static final String HTTP_METHOD = "atg-rest-http-method";
  
  /** Request parameter indicating that simple response codes should be used. */
  public static final String SIMPLE_RESPONSE_CODES = "atg-rest-simple-response-codes";

  /** Request parameter indicating that repeating parameter values should be appended together. */
  public static final String APPEND_MULTI_VALUES = "atg-rest-append-multi-values";
  
  /** Request parameter indicating that json form should be used to submit the form/input. */
  public static final String USE_JSON_FOR_INPUT = "atg-rest-json-input";

  /** Request parameter indicating that json form should be interpreted into the types specified. */
  public static final String CLASS_TYPES_FOR_JSON_INPUT = "atg-rest-param-class-types";
  
  /** Request parameter indicating whether to include the form handler properties on responses to form handlers */
  public static final String ENABLE_FORM_HANDLER_RETURN_PROPERTIES = "atg-rest-return-form-handler-properties";

  /** Request parameter indicating whether to include the form handler exceptions on responses to form handlers */
  public static final String ENABLE_FORM_HANDLER_RETURN_EXCEPTIONS = "atg-rest-return-form-handler-exceptions";

  /** Request parameter for property-filters. */
  public static final String PROPERTY_FILTERS = "atg-rest-property-filters";
  
  /** Request parameter indicating whether to show the REST property paths. */
  public static final String SHOW_PROPERTY_PATHS = "atg-rest-show-rest-paths";
  
  /** Request parameter indicating the view to use. */
  public static final String VIEW = "atg-rest-view";

  /** Field for deserialization at execution site. */
  public static final String USER_INPUT = "atg-rest-user-input";

  /** Field for deserialization at execution site. */
  public static final String RESPONSE_KEY = "atg-rest-response";

  /** Tag used by UI to determine the order of input tags in which they appear. */
  public static final String FORM_TAG_PRIORITIES = "atg-rest-form-tag-priorities";

  /** Base string for each of the control parameters that start with 'atg-rest-' */
  public static final String ATG_REST = "atg-rest-";

  /** String to use if the parameter's value is null */
  public static final String NULL = "atg-rest-null";
  
  
  /** Used to store the name of the argument passed to an invoked method. */
  public static final String ARG = "arg";
  
  /** Used to store the name of the first argument passed to an invoked method. */
  public static final String ARG1 = "arg1";
  
  //-------------------------------------------------------------------
  // Content-Type strings.
  /** Mime type for multi-part form data. */
  public static final String MULTIPART_FORM_DATA = "multipart/form-data";

  /** Mime type for url-encoded form data. */
  public static final String WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";

  /** Mime type for json text. */ 
  public static final String APPLICATION_JSON = "application/json";
  
  /** Mime type for xml text. */ 
  public static final String APPLICATION_XML = "application/xml";
  
  //-------------------------------------------------------------------------
  
  /** REST configuration service */
  private static final RestConfiguration sRestConfiguration = RestConfiguration.getRestConfiguration();
  
  /** Thread-local variable that holds the ParameterContext of the current request. */
  private static ThreadLocal<ParameterContext> sParameterContext = new ThreadLocal<ParameterContext>();
  
  //-------------------------------------------------------------------------
  
  /**
   * Returns the ParameterContext of the current request.
   * 
   * @return The ParameterContext of the current request.
   */
  public static ParameterContext getParameterContext() {
    return sParameterContext.get(); 
  }
  
  /**
   * Clears the ParameterContext from thread local variable.
   */
  public static void clearParameterContext() {
    sParameterContext.remove();
  }
  
  //-------------------------------------------------------------------------
  
  /** Storage for all request parameters. */
  private Map<String, Object> mParameters = null;
  
  /**
   * Returns map storing all request parameters.
   * 
   * @return Map containing all request parameters.
   */
  public Map<String, Object> getParameters() {
    return mParameters;
  }
  
  /**
   * Sets map storing all request parameters.
   * 
   * @param pParameters Map containing all request parameters.
   */
  public void setParameters(Map<String, Object> pParameters) {
    mParameters = pParameters;
  }
  
  //-------------------------------------------------------------------------

  /** Storage for all functional parameters. */
  private Map<String, Object> mFunctionalParameters = null;
  
  /**
   * Strips REST-namespace parameters off the parameter object.
   * 
   * @return List of the parameters that do not start with 'atg-rest'.
   */
  public Map<String, Object> getFunctionalParameters() 
  {
    if(mFunctionalParameters != null)
      return mFunctionalParameters;

    // Works on a copy, so the map returned by getParameters keeps its control parameters.
    Map<String, Object> functionalParameters = new HashMap<String, Object>(getParameters());
    Map<String, Object> controlParameters = new HashMap<String, Object>();
    Set<String> namesToRemove = new HashSet<String>();
    Iterator<String> iter = functionalParameters.keySet().iterator();

    while(iter.hasNext()) 
    {
      String name = iter.next();
      // "_dynSessConf" is counted as a control parameter even though it lacks the atg-rest-
      // prefix.
      if(name.startsWith(ATG_REST) || name.equals("_dynSessConf"))
        namesToRemove.add(name);
    }

    // Names are gathered first and removed afterwards, so the key set is never changed while it is
    // being iterated.
    for(String name : namesToRemove) {
      controlParameters.put(name, functionalParameters.remove(name));
    }

    // Both maps are cached together here; later changes to the parameter map are not seen by
    // either of them.
    mFunctionalParameters = functionalParameters;
    mControlParameters = controlParameters;

    return mFunctionalParameters;
  }

  //-------------------------------------------------------------------------
  
  /** Storage for control parameters. */
  private Map<String, Object> mControlParameters = null;
  
  /**
   * Strips functional parameters off the parameter object.
   * 
   * @return List of the parameters that start with 'atg-rest'.
   */
  public Map<String, Object> getControlParameters() {
    if(mControlParameters != null)
      return mControlParameters;

    // Called for its side effect, which fills mControlParameters.
    getFunctionalParameters();
    
    return mControlParameters;
  }
  //-------------------------------------------------------------------------
  
  /**
   * Static factory method to create and initialize a parameter context.
   * 
   * @param pRequest Dynamo request object.
   * @param pResponse Dynamo response object.
   * @return {@link ParameterContext} object initialized with the request and
   * response objects.
   * @throws RestException If an error occurs.
   */
  public static ParameterContext create(DynamoHttpServletRequest pRequest, 
                                        DynamoHttpServletResponse pResponse) 
    throws RestException, IOException
  {
    return new ParameterContext(pRequest, pResponse);
  }
  
  /**
   * Constructor.
   * 
   * @param pRequest Dynamo request object.
   * @param pResponse Dynamo {@link DynamoHttpServletResponse} object.
   * @throws RestException If an error occurs.
   */
  ParameterContext(DynamoHttpServletRequest pRequest, 
                   DynamoHttpServletResponse pResponse) 
    throws RestException, IOException
  {
    // The context is published to the thread only after initialize succeeds, so a failed parse
    // leaves the earlier value in place. clearParameterContext must be called to keep it from
    // outliving the request on pooled threads.
    initialize(pRequest, pResponse);
    
    // Save the parameter context in a thread-local variable.
    sParameterContext.set(this);
  }
  
  /**
   * Initializes the parameter context from {@link DynamoHttpServletRequest}
   * object associated with current request.
   *
   * @param pRequest Dynamo request object.
   * @param pResponse Dynamo response object.
   * @throws RestException if an error occurred. 
   */
  protected void initialize(DynamoHttpServletRequest pRequest, 
                            DynamoHttpServletResponse pResponse) 
    throws RestException, IOException
  {
    // Body parameters go in first, so any request parameter of the same name replaces them.
    Map<String, Object> params = readParametersFromInputStream(pRequest, pResponse); 

    // Copy request parameters into parameter map.
    Enumeration<?> names = pRequest.getParameterNames();
    
    while(names.hasMoreElements()) {
      String name = (String)names.nextElement();
      // Finally get from request object;  we rather pick up the parameters in the query/post string instead of through input stream
      params.put(name, pRequest.getParameter(name));
    }
    
    setParameters(params);
  }
  
  /**
   * Retrieve the parameters from the posted content of the request.
   * 
   * @param pRequest Dynamo request object.
   * @param pResponse Dynamo response object.
   * @return The parsed custom or default parameter list from the posted content of the request.
   * @throws RestException if an error occurs.
   */
  protected Map<String, Object> readParametersFromInputStream(DynamoHttpServletRequest pRequest, 
                                                              DynamoHttpServletResponse pResponse) 
    throws RestException, IOException {
    Map<String, Object> parameters = null;

    String method = pRequest.getMethod();
    String contentType = pRequest.getContentType();
    
    // Content types are matched by case-insensitive prefix, so parameters such as "; charset=..."
    // are allowed. Multipart is checked before JSON and XML.
    if((method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT")) && 
       (contentType != null) && 
       (contentType.length() >= MULTIPART_FORM_DATA.length()) && 
       (contentType.substring(0, MULTIPART_FORM_DATA.length()).equalsIgnoreCase(MULTIPART_FORM_DATA))) {
      Object input = parseMultiPartRequest(pRequest, pResponse);
      // input is not null here: parseMultiPartRequest either returns a value or throws.
      RestInputCustomizer ric = RestInputCustomizerImpl.getInputCustomizer(input.getClass());
      parameters = ric.convertToMap(input, pRequest, pResponse);
    }
    
    else if((method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT")) && 
             (contentType != null) &&
             (contentType.length() >= APPLICATION_JSON.length()) &&
             (contentType.substring(0, APPLICATION_JSON.length()).equalsIgnoreCase(APPLICATION_JSON))) {
      try{
        // An empty or badly formed JSON body throws JSONException, which is reported as a 400.
        JSONObject jsonObj = new JSONObject(readInputStream(pRequest.getInputStream(), pRequest.getCharacterEncoding()));
        RestInputCustomizer ric = RestInputCustomizerImpl.getInputCustomizer(APPLICATION_JSON);
        parameters = ric.convertToMap(jsonObj, pRequest, pResponse);
      }
      catch(JSONException e) {
        throw new RestException(e, pResponse, HttpServletResponse.SC_BAD_REQUEST);
      }
    }
    
    else if((method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT")) && 
            (contentType != null) &&
            (contentType.length() >= APPLICATION_XML.length()) &&
            (contentType.substring(0, APPLICATION_XML.length()).equalsIgnoreCase(APPLICATION_XML))) {
      try {
        SAXReader reader = new SAXReader();
        // Keep external entities and DTDs out of request parsing
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // The SAXReader features are set before read, so parsing never loads external entities or
        // DTDs.
        Document doc = reader.read(new StringReader(readInputStream(pRequest.getInputStream(), pRequest.getCharacterEncoding())));
        RestInputCustomizer ric = RestInputCustomizerImpl.getInputCustomizer(APPLICATION_XML);
        parameters = ric.convertToMap(doc, pRequest, pResponse);
      } catch (DocumentException e) {
        throw new RestException(e, pResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      } catch (SAXException e) {
        throw new RestException(e, pResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
    }
    

    else if((method.equalsIgnoreCase("PUT")) && 
       (contentType != null) && 
       (contentType.length() >= WWW_FORM_URLENCODED.length()) && 
       (contentType.substring(0, WWW_FORM_URLENCODED.length()).equalsIgnoreCase(WWW_FORM_URLENCODED))) {
      parameters = parseFormUrlEncodedRequest(pRequest, pResponse);
    }
    
    else {
      // Any other method or content type gets an empty map that initialize can still fill.
      parameters = new HashMap<String, Object>(11);
    }
    
    return parameters;
  }
  

  /**
   * Parses the url encoded form fields into name/value pairs for use in the
   * parameter request.  The notion is more or less what happens with querystring
   * or query parameters from the dynamo request.  The name/value pairs are overridden
   * by the parameters/values read in dynamo request.
   * 
   * @param pRequest The dynamo request 
   * @param pResponse The dynamo response
   * @return The tuples among the urlencoded form values
   * @throws RestException if the request body cannot be read
   */
  
  protected Map<String, Object> parseFormUrlEncodedRequest(DynamoHttpServletRequest pRequest, 
                                                DynamoHttpServletResponse pResponse) 
  throws RestException {
    Map<String, Object> map = new HashMap<String, Object>();
    
    try {
      Hashtable<?,?> params = URLUtils.parseQueryString(readInputStream(pRequest.getInputStream(), pRequest.getCharacterEncoding()));
     
      // Place into a hash map
      for (Iterator<?> iter = params.keySet().iterator();
           iter.hasNext();)
      {
        String name = (String)iter.next();
        Object val = params.get(name);
        
        if (val instanceof String) {
          map.put(name, val);
        } else if (val instanceof String[] && ((String[]) val).length > 0) {
          map.put(name, ((String[]) val)[0]);
        }
      }
    }
    catch(IOException e) {
      throw new RestException(e, pResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    
    return map;
  }
    
  /**
   * Read the request input stream.
   * 
   * @param pInputStream The stream to read from.
   * @param pEncoding The character encoding of the request, or <code>null</code> for UTF-8.
   * @return String as read from the input stream.
   * @throws IOException If some problems occur during the read.
   */
  protected String readInputStream(InputStream pInputStream, String pEncoding) 
    throws IOException
  {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    byte[] bArray = new byte[4096];
    
    int size = 0,
        off = 0;

    // off is always 0, so every read fills the buffer from the start, and each chunk is kept
    // before the next read; the whole body is decoded once, so no character is split.
    while((size = pInputStream.read(bArray, off, 4096)) != -1)
      buf.write(bArray, 0, size);
    
    return buf.toString(pEncoding == null ? "UTF-8" : pEncoding);
  }
  
  /**
   * Parses an incoming multi-part request using the Apache commons FileUpload library.
   * 
   * @param pRequest Dynamo request object.
   * @param pResponse Dynamo response object.
   * @return An object that represents the multi-part request data.
   * @throws RestException if an error occurs.
   */
  protected Object parseMultiPartRequest(DynamoHttpServletRequest pRequest, 
                                         DynamoHttpServletResponse pResponse) 
    throws RestException
  {
    // Create a factory for disk-based file items
    DiskFileItemFactory factory = new DiskFileItemFactory();
    // A part that gives no charset of its own is read as UTF-8.
    factory.setDefaultCharset("UTF-8");
     
    // Create a new file upload handler
    ServletFileUpload upload = new ServletFileUpload(factory);
    
    // Parse the request
    List<?> items = null;
    
    try {
      items = upload.parseRequest(pRequest);
    }
    
    catch(FileUploadException e) {
      throw new RestException(e, pResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    
    // Process the uploaded items
    Iterator<?> iter = items.iterator();
    
    while(iter.hasNext()) {
      FileItem item = (FileItem)iter.next();
      RestInputCustomizer ric = item.getContentType() == null ? null : RestInputCustomizerImpl.getInputCustomizer(item.getContentType());

      // Only the first item whose content type has a customizer is used; the remaining items are
      // ignored.
      if(ric != null)
        return ric.parseString(item.getString(), pRequest, pResponse);

    }
    
    // Reached when no item has a customizer, including a multipart body with no items at all.
    throw new RestException(Messages.getString("ParameterContext.CannotHandleMimeType"), pResponse, HttpServletResponse.SC_BAD_REQUEST);
  }

  /**
   * Returns the specified parameter from the record.
   * 
   * @param pName Name of the parameter to retrieve.
   * @return Object representing parameter, or <code>null</code> if parameter
   * does not exist.
   */  
  public Object getParameter(String pName) {
    return getParameters().get(pName);
  }
  
  /**
   * Returns the maximum nesting depth specified in the request.
   * 
   * @return the maximum nesting depth specified in the request.
   * @throws RestException if the value of the maximum nesting depth specified in the request
   * is not a valid value.
   */
  public int getMaxNestingDepth()
    throws RestException
  {
    int maxDepthInt = 0;
    // The cast expects String; a body parser that stores some other type here would throw
    // ClassCastException.
    String maxDepth = (String)getParameter(DEPTH);
    
    if(!StringUtils.isBlank(maxDepth)) {
      try {
        maxDepthInt = Integer.valueOf(maxDepth);
      }

      catch(NumberFormatException e) {
        throw new RestException(Messages.getString("RestOutputCustomizerImpl.InvalidDepthParameter") + " " + maxDepth, e, ServletUtil.getCurrentResponse(), HttpServletResponse.SC_BAD_REQUEST);
      }

      // A negative depth is treated as 0. The ceiling is checked only when maxDepthAllowed is 0 or
      // more, so a negative setting means no limit.
      if(maxDepthInt < 0) 
        maxDepthInt = 0;
      
      int maxDepthAllowed = sRestConfiguration.getMaxDepthAllowed();
      
      if( (maxDepthInt > maxDepthAllowed) && (maxDepthAllowed >= 0) )
        throw new RestException(Messages.getString("RestOutputCustomizerImpl.ExceededMaxDepthAllowed"), ServletUtil.getCurrentResponse(), HttpServletResponse.SC_BAD_REQUEST);
    }
    return maxDepthInt;
  }

  /**
   * Returns the index parameter specified in the request.
   * 
   * @return the index parameter specified in the request.
   * @throws RestException if the value of the index parameter specified in the request
   * is not a valid value.
   */
  public int getIndexParameter()
    throws RestException
  {
    // -1 means the index is unset; blank and negative values both give -1.
    int indexInt = -1;
    String index = (String)getParameter(INDEX);

    if(!StringUtils.isBlank(index)) {
      
      try {
        indexInt = Integer.valueOf(index);
      }

      catch(NumberFormatException e) {
        throw new RestException(Messages.getString("RepositoryProcessor.InvalidIndexParameter") + " " + index, e, ServletUtil.getCurrentResponse(), HttpServletResponse.SC_BAD_REQUEST);
      }

      if(indexInt < 0)
        indexInt = -1;
    }

    return indexInt;
  }

  /**
   * Returns the count parameter specified in the request.
   * 
   * @return the count parameter specified in the request.
   * @throws RestException if the value of the count parameter specified in the request
   * is not a valid value.
   */
  public int getCountParameter()
    throws RestException {
    // -1 means the count is unset; blank and negative values both give -1.
    int countInt = -1;
    String count = (String)getParameter(COUNT);
    
    if(!StringUtils.isBlank(count)) {

      try {
        countInt = Integer.valueOf(count);
      }

      catch(NumberFormatException e) {
        throw new RestException(Messages.getString("RepositoryProcessor.InvalidCountParameter") + " " + count, e, ServletUtil.getCurrentResponse(), HttpServletResponse.SC_BAD_REQUEST);
      }

      if(countInt < 0)
        countInt = -1;
    }

    return countInt;
  }
}
