package atg.rest.processor;

import atg.adapter.gsa.GSAItem;
import atg.beans.DynamicBeans;
import atg.beans.DynamicPropertyDescriptor;
import atg.beans.PropertyNotFoundException;
import atg.core.util.StringUtils;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.rql.RqlStatement;
import atg.rest.Messages;
import atg.rest.RestException;
import atg.rest.servlet.RestPipelineServlet;
import atg.rest.util.BeanUtils;
import atg.rest.util.NameValuePair;
import atg.rest.util.ParameterContext;
import atg.rest.util.ParsedURI;
import atg.rest.util.RepositoryURI;
import atg.rest.util.RepositoryUtils;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * A RESTProcessor instance for handling REST requests against a {@link atg.repository.Repository} component.
 * 
 *  @beaninfo
 *     description: This processor handles REST requests against ATG repository items.
 */

public class RepositoryProcessor extends GenericRestProcessor
{ 
  //--------------------------------------------------
  // Class version string

  /** Class version string */
  public static String CLASS_VERSION = "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/processor/RepositoryProcessor.java#2 $$Change: 651448 $";
  
  //--------------------------------------------------
  // Constructor
  
  /**
   * Constructs a new RepositoryProcessor instance. 
   */
  public RepositoryProcessor()
  {
    super();
  }

  //--------------------------------------------------
  // Bean properties
  
  //---------------
  // appendMultiValuesByDefault
  
  /** Flag to control how multi-value prop are set */
  private boolean mAppendMultiValuesByDefault = true;

  /**
   * Sets the flag which controls how multi-valued properties are set. 
   * True indicated that values for multi-valued properties are to be appended 
   * to any existing values in the property.  False indicates that values for 
   * multi-valued properties are to replace any existing values in the 
   * property.   
   * The default value is {@code true}.
   * @param pAppendMultiValuesByDefault - True to append values for multi-valued properties; false to replace values.
   * @beaninfo
   *          description: flag to control how multi-valued properties are set
   */
  public void setAppendMultiValuesByDefault(boolean pAppendMultiValuesByDefault)
  {
    mAppendMultiValuesByDefault = pAppendMultiValuesByDefault;
  }
  
  /**
   * Returns the flag which controls how multi-valued properties are set. 
   * True indicated that values for multi-valued properties are to be appended 
   * to any existing values in the property.  False indicates that values for 
   * multi-valued properties are to replace any existing values in the 
   * property. The default value is {@code true}.    
   *
   * @return  boolean - True to append values for multi-valued properties; false to replace values.
   */
  public boolean isAppendMultiValuesByDefault()
  {
    return mAppendMultiValuesByDefault;
  }
  
  //---------------
  // acceptJSONInput
  
  /** Flag to control if JSON is default format */
  private boolean mAcceptJSONInput = false;
  
  /**
   * Sets the flag which controls the default format for input data.
   * If true, data will be parsed using JSON parsing. 
   * If false, data will be parsed using -prop=value name/pair format. 
   * The default value is {@code false}.   
   * 
   * @param pAcceptJSONInput If true, default behavior is to expect JSON input data; false otherwise.
   * @beaninfo
   *          description: flag to control if JSON is default format
   */
  public void setAcceptJSONInput(boolean pAcceptJSONInput)
  {
    mAcceptJSONInput = pAcceptJSONInput;
  }
  
  /**
   * Returns the flag which controls the default format for input data. 
   * If true, data will be parsed using JSON parsing. 
   * If false, data will be parsed using -prop=value name/pair format. 
   * The default value is {@code false}. 
   *
   * @return  boolean - True if JSON input data is expected by default; false otherwise.
   */
  public boolean isAcceptJSONInput()
  {
    return mAcceptJSONInput;
  }

  //--------------------------------------------------
  // Public methods
  
  /**
   * Handles GET requests routed to this repository component.
   * 
   * @param pRequest A DynamoHttpServletRequest instance for the servlet request.
   * @param pResponse A DynamoHttpServletResponse instance for the servlet response.
   * 
   * @exception RestException If there is a problem with the servlet processing.
   * @exception IOException If there is a problem with the servlet processing.
   */
  public void doRESTGet(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws RestException, IOException
  {
    if (isLoggingDebug()) {
      logDebug("Received GET request for " + pRequest.getPathInfo());
    }
    RepositoryURI parsedURI = (RepositoryURI) pRequest.getAttribute(RestPipelineServlet.PARSED_URI);
    // The resource is validated before the container is looked up, so a rejected request never
    // touches the repository.
    validateResource(pRequest, pResponse);

    // Anything the resolver returns that is not a Repository, null included, is answered with 400
    // below.
    Object resContainer = getComponentResolver().findComponent(parsedURI.getResourceContainer(), pRequest);
    Repository rep = null;
    if (resContainer instanceof Repository) {
      rep = (Repository) resContainer;
              
      if (isLoggingDebug()) {
        logDebug("Found resource container for GET request: " + pRequest.getPathInfo());
      }
      
      try {     
        // This test must come before the next one, because a request for a single property also
        // has both a type and an id.
        if (!StringUtils.isBlank(parsedURI.getItemType()) && !StringUtils.isBlank(parsedURI.getItemId()) && parsedURI.getResourceProperty() != null) {
          // query GET returning a single repository item property
          if (isLoggingDebug()) {
            logDebug("Outputting single item property for request: " + pRequest.getPathInfo());
          }
          RepositoryItem item = rep.getItem(parsedURI.getItemId(), parsedURI.getItemType());
          getOutputCustomizer().outputBeanProperty(parsedURI, item, pRequest, pResponse);
        } else if (!StringUtils.isBlank(parsedURI.getItemType()) && !StringUtils.isBlank(parsedURI.getItemId())) {
          // query GET returning a single repository item
          if (isLoggingDebug()) {
            logDebug("Outputting single repository item for request: " + pRequest.getPathInfo());
          }
          RepositoryItem item = rep.getItem(parsedURI.getItemId(), parsedURI.getItemType());
          getOutputCustomizer().outputBean(parsedURI, item, 0, pRequest, pResponse);
        } else if (!StringUtils.isBlank(parsedURI.getItemType())) {
          RepositoryItem[] result = executeQuery(parsedURI, rep, pRequest, pResponse);    
          getOutputCustomizer().outputBeanValue(parsedURI, parsedURI.getItemType(), result, 0, pRequest, pResponse);
        } else if (StringUtils.isBlank(parsedURI.getItemType()) && StringUtils.isBlank(parsedURI.getItemId())) {
          throw new RestException(Messages.getString("RepositoryProcessor.NoResourceSpecified"),pResponse,HttpServletResponse.SC_BAD_REQUEST);       
        } 
      } catch (RepositoryException e) {
        // Repository failures during lookup or query are reported as 500. Client mistakes are
        // raised above as 400.
        throw new RestException(e,pResponse,HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }     
    } else {
      // Not a repository!
      throw new RestException(Messages.getString("RepositoryProcessor.ResourceNotRepository") + " " + parsedURI.getResourceContainer(), pResponse,HttpServletResponse.SC_BAD_REQUEST);
    }
  }
  
  /**
   * Performs the query portion of a query GET request returning the results as a RepositoryItem array.
   * 
   * @param pParsedURI The RepositoryURI instance for the URI stack associated with the request.
   * @param pRepository The repository instance associated with the query.
   * @param pRequest A DynamoHttpServletRequest instance for the servlet request.
   * @param pResponse A DynamoHttpServletResponse instance for the servlet response.
   * @return A RepositoryItem array containing results from the query.
   * @throws RestException If there is a problem with the servlet processing.
   */
  RepositoryItem[] executeQuery(RepositoryURI pParsedURI, Repository pRepository, DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) 
    throws RestException
  {
    // The branches below treat -1 as meaning the parameter was not supplied.
    ParameterContext pc = ParameterContext.getParameterContext();
    int index = pc.getIndexParameter();
    int count = pc.getCountParameter();
    String rql = (String) pc.getParameter(ParameterContext.RQL);
    // This flag is set before the item type or RQL is validated. It is therefore present on the
    // request even when the query is rejected.
    pRequest.setAttribute("__ATG_REST_INDEXANDCOUNT__",true);

    RepositoryItem[] result = null;
    
    try {
      // The item type is checked before getView, so an unknown type is answered with 400. It does
      // not surface as a repository failure mapped to 500.
      if (pRepository.getItemDescriptor(pParsedURI.getItemType()) == null) {
        throw new RestException(Messages.getString("RepositoryProcessor.InvalidItemType") + " " + pParsedURI.getItemType(),pResponse,HttpServletResponse.SC_BAD_REQUEST);
      }
      
      RepositoryView view = pRepository.getView(pParsedURI.getItemType());
    
      if (StringUtils.isBlank(rql)) {
        if (isLoggingDebug()) {
          logDebug("Executing query for all items of type " + pParsedURI.getItemType() + " for request: " +  pRequest.getPathInfo());
        }
        QueryBuilder qb = view.getQueryBuilder();
        Query query = qb.createUnconstrainedQuery();
        // Only the index makes a bounded query. A count given without an index (index -1) reaches
        // the final branch and runs the query over every item of the type.
        if (index > -1 && count > -1) {
          // The third argument is an end position, not a count. For example, index 10 and count 5
          // pass 10 and 15. The sum is plain int arithmetic.
          result = view.executeQuery(query, index, index + count);
        } else if (index > -1 && count == -1) {
          result = view.executeQuery(query, index);
        } else {
          result = view.executeQuery(query);
        } 
      } else if (index <= -1 && count <= -1){
        if (isLoggingDebug()) {
          logDebug("Executing RQL query " + rql + " for type " + pParsedURI.getItemType() + " for request: " + pRequest.getPathInfo());
        }
        RqlStatement rqlstmt = RqlStatement.parseRqlStatement(rql);
        // An empty parameter array is passed, so the RQL text itself must hold every value it
        // compares against.
        result = rqlstmt.executeQuery(view, new Object[0]);
      } else {
        throw new RestException(Messages.getString("RepositoryProcessor.CountAndIndexSpecifiedForRQLQuery"),pResponse,HttpServletResponse.SC_BAD_REQUEST);
      }
    } catch (RepositoryException e) {
      throw new RestException(e,pResponse,HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    return result;
  }
  
  /**
   * Handles POST requests routed to this repository component.
   * 
   * @param pRequest A DynamoHttpServletRequest instance for the servlet request.
   * @param pResponse A DynamoHttpServletResponse instance for the servlet response.
   * 
   * @exception RestException If there is a problem with the servlet processing.
   * @exception IOException If there is a problem with the servlet processing.
   */
  public void doRESTPost(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws RestException, IOException
  {
    if (isLoggingDebug()) {
      logDebug("Received POST request for " + pRequest.getPathInfo());
    }
    RepositoryURI parsedURI = (RepositoryURI) pRequest.getAttribute(RestPipelineServlet.PARSED_URI);
    validateResource(pRequest, pResponse);
    
    Object resContainer = getComponentResolver().findComponent(parsedURI.getResourceContainer(), pRequest);
    MutableRepository rep = null;
    if (resContainer instanceof MutableRepository) {
      rep = (MutableRepository) resContainer;
      
      if (isLoggingDebug()) {
        logDebug("Found resource container for POST request: " + pRequest.getPathInfo());
      }
      
      // A property in this context indicates a PUT
      if (parsedURI.getResourceProperty() != null) {
        // doRESTPut repeats the lookup and validation, and it needs both item type and item id in
        // the URI. A property on a POST without an id is therefore rejected there.
        doRESTPut(pRequest, pResponse);
        return;
      }
      
      // An item type alone is enough to create an item. The id is optional and handled in
      // createRepositoryItem.
      if (!StringUtils.isBlank(parsedURI.getItemType())) {
        if (isLoggingDebug()) {
          logDebug("Creating item for POST request: " + pRequest.getPathInfo());
        }
        createRepositoryItem(rep, parsedURI, pRequest, pResponse);
      } else {
        throw new RestException(Messages.getString("RepositoryProcessor.ResourceNotSpecified"), pResponse,HttpServletResponse.SC_BAD_REQUEST);
      }
      
    } else {
      // Not a repository!
      throw new RestException(Messages.getString("RepositoryProcessor.ResourceNotRepository") + " " + parsedURI.getResourceContainer(), pResponse,HttpServletResponse.SC_BAD_REQUEST);
    }
  }
  
  /**
   * Create a new repository item.
   * @param pRep The target repository.
   * @param pParsedURI The parsed URI instance for the request.
   * @param pRequest A DynamoHttpServletRequest instance for the servlet request.
   * @param pResponse A DynamoHttpServletResponse instance for the servlet response.
   * @throws RestException If there is a problem with the servlet processing.
   * @throws IOException If there is a problem with the servlet processing.
   */
  protected void createRepositoryItem(MutableRepository pRep, RepositoryURI pParsedURI,
      DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) 
        throws RestException, IOException
  {
    RepositoryItem item = null;
    try {
      // Without an id in the URI the repository assigns the id. With one, the given id is used.
      if (!StringUtils.isBlank(pParsedURI.getItemType()) && StringUtils.isBlank(pParsedURI.getItemId())) {
        item = pRep.createItem(pParsedURI.getItemType());
      } else if (!StringUtils.isBlank(pParsedURI.getItemType()) && !StringUtils.isBlank(pParsedURI.getItemId())){
        item = pRep.createItem(pParsedURI.getItemId(), pParsedURI.getItemType());
      } else {
        throw new RestException(Messages.getString("RepositoryProcessor.ResourceNotSpecified"), pResponse,HttpServletResponse.SC_BAD_REQUEST);
      }
      // Properties are set on the new item before addItem, so the item is added with the request's
      // values already in place.
      setRepositoryItemProperties(pParsedURI, item, pRequest, pResponse);
      
      ParameterContext pc = ParameterContext.getParameterContext();
      String trans = (String) pc.getControlParameters().get(ParameterContext.TRANSIENT);
      
      // Only a transient control value of "true" (any case) skips addItem. The item is then
      // returned to the client without being stored. Any other value, or none, stores it.
      if(StringUtils.isBlank(trans)||!trans.equalsIgnoreCase(Boolean.TRUE.toString()))
      {
        item = pRep.addItem((MutableRepositoryItem)item);
      }
      // The status is set only after creation and any addItem succeed. A RepositoryException
      // before this point becomes a 500 instead.
      if (useSimpleResponseCodes()) {
        pResponse.setStatus(HttpServletResponse.SC_OK);
      } else {
        pResponse.setStatus(HttpServletResponse.SC_CREATED);
      }
    } catch (RepositoryException e) {
      throw new RestException(e,pResponse,HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    
    getOutputCustomizer().outputBean(pParsedURI, item, 0, pRequest, pResponse);
  }
  
  /**
   * Handles PUT requests routed to this repository component.
   * 
   * @param pRequest A DynamoHttpServletRequest instance for the servlet request.
   * @param pResponse A DynamoHttpServletResponse instance for the servlet response.
   * 
   * @exception RestException If there is a problem with the servlet processing.
   * @exception IOException If there is a problem with the servlet processing.
   */
  public void doRESTPut(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws RestException, IOException
  {
    
    if (isLoggingDebug()) {
      logDebug("Received PUT request for " + pRequest.getPathInfo());
    }
    RepositoryURI parsedURI = (RepositoryURI) pRequest.getAttribute(RestPipelineServlet.PARSED_URI);
    validateResource(pRequest, pResponse);
    
    Object resContainer = getComponentResolver().findComponent(parsedURI.getResourceContainer(), pRequest);
    MutableRepository rep = null;
    if (resContainer instanceof MutableRepository) {
      rep = (MutableRepository) resContainer;
      
      if (isLoggingDebug()) {
        logDebug("Found resource container for PUT request: " + pRequest.getPathInfo());
      }
      
      try {
        if (!StringUtils.isBlank(parsedURI.getItemType()) && !StringUtils.isBlank(parsedURI.getItemId())) {
          if (isLoggingDebug()) {
            logDebug("Setting property method for PUT request: " + pRequest.getPathInfo());
          }

          // getItemForUpdate returns null for a missing item. That case is reported as 400 with
          // the type and id in the message.
          MutableRepositoryItem item = rep.getItemForUpdate(parsedURI.getItemId(), parsedURI.getItemType());
          if (item == null) {
            throw new RestException(Messages.getString("RepositoryProcessor.ItemDoesNotExist") + " " + parsedURI.getItemType() + ":" + parsedURI.getItemId(), pResponse,HttpServletResponse.SC_BAD_REQUEST);
          }
          setRepositoryItemProperties(parsedURI, item, pRequest, pResponse);
        } else {
          throw new RestException(Messages.getString("RepositoryProcessor.NoResourceSpecified"),pResponse,HttpServletResponse.SC_BAD_REQUEST);          
        }
      } catch (RepositoryException e) {
        throw new RestException(e,pResponse,HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
      // Output is reached only if every property was set without an exception, and the body is
      // just Boolean.TRUE.
      getOutputCustomizer().outputBeanValue(parsedURI, null, Boolean.TRUE, 0, pRequest, pResponse);
    } else {
      // Not a repository!
      throw new RestException(Messages.getString("RepositoryProcessor.ResourceNotRepository") + " " + parsedURI.getResourceContainer(), pResponse,HttpServletResponse.SC_BAD_REQUEST);
    }
  }
  
  /**
   * Sets properties on a repository item using values from the incoming request data.
   * @param pParsedURI The current URI in the URI chain for the servlet request.
   * @param pItem The repository item instance to be updated.
   * @param pRequest A DynamoHttpServletRequest instance for the servlet request.
   * @param pResponse A DynamoHttpServletResponse instance for the servlet request.
   * @throws RestException If there is a problem with the servlet processing.
   * @throws IOException If there is a problem with the servlet processing.
   */
  @SuppressWarnings("unchecked")
  void setRepositoryItemProperties(RepositoryURI pParsedURI, RepositoryItem pItem, DynamoHttpServletRequest pRequest, 
        DynamoHttpServletResponse pResponse) 
          throws RestException, IOException
  {
    Map<String, Object> params = ParameterContext.getParameterContext().getFunctionalParameters();
    String[] itemProperty = pParsedURI.getResourceProperty();
    
    // A property path in the URI means exactly one request parameter must carry the value. Zero or
    // several parameters are rejected with 400.
    if (itemProperty != null && itemProperty.length == 1) {
      // Valid property name
      if (!isResourceWritable(pParsedURI)) {
        throw new RestException(Messages.getString("RepositoryProcessor.PropertyNotWritable") + " " + itemProperty[0], pResponse,HttpServletResponse.SC_FORBIDDEN);
      }
      
      // Validate single param
      if (params.size() > 1) {
        throw new RestException(Messages.getString("RepositoryProcessor.TooManyParameterValues"), pResponse,HttpServletResponse.SC_BAD_REQUEST);
      } else if (params.size() == 0) {
        throw new RestException(Messages.getString("RepositoryProcessor.MissingValue"), pResponse,HttpServletResponse.SC_BAD_REQUEST);
      }
      
      // The parameter name is used only to build the value pair. The property written is always
      // the one named in the URI.
      String name = params.keySet().iterator().next(); 
      Object paramValue = params.get(name);
      
      if (isLoggingDebug()) {
        logDebug("Setting property " + pParsedURI.getResourceProperty() + " to " + paramValue);
      }
      
      // Only single value expected
      setPropertyValueFromString(pItem, itemProperty[0], NameValuePair.create(name, paramValue), pParsedURI, pRequest, pResponse);
    } else if (itemProperty != null && itemProperty.length > 1) {
      // Multi-level property
      if (!isResourceWritable(pParsedURI)) {
        throw new RestException(Messages.getString("RepositoryProcessor.PropertyNotWritable") + " " + itemProperty[0], pResponse,HttpServletResponse.SC_FORBIDDEN);
      }
      
      if (params.size() > 1) {
        throw new RestException(Messages.getString("RepositoryProcessor.TooManyParameterValues"), pResponse,HttpServletResponse.SC_BAD_REQUEST);
      } else if (params.size() == 0) {
        throw new RestException(Messages.getString("RepositoryProcessor.MissingValue"), pResponse,HttpServletResponse.SC_BAD_REQUEST);
      }
      
      // BeanUtils resolves the path down to the object that holds the last segment. That object
      // may be a plain bean instead of a repository item, and setPropertyValueFromString handles
      // both.
      Object paramValue = params.values().iterator().next();
      
      // Get the container for the property path      
      try {
        NameValuePair pair  = BeanUtils.getPropertyNameAndValue(pParsedURI.getResourceProperty(), pItem);
        if (isLoggingDebug()) {
          logDebug("Setting property " + pParsedURI.getResourceProperty() + " to " + paramValue);
        }
        setPropertyValueFromString(pair.getContainer(), pair.getName(), NameValuePair.create(pair.getName(), paramValue), 
            pParsedURI, pRequest, pResponse);
      }
      catch (PropertyNotFoundException e) {
        // A path segment that does not resolve is a client error (400), not a server error.
        throw new RestException(e, pResponse, HttpServletResponse.SC_BAD_REQUEST);
      }
    } else if (itemProperty == null) {
      // Not a single property - interpret all params as properties to be set 
      // (as long as they are valid props)
      
      // A PUT without any parameters is rejected.
      if (params.size() == 0 && getParentServlet().getMethod(pRequest).equalsIgnoreCase("PUT")) {
        throw new RestException(Messages.getString("GenericRestProcessor.ParametersMissing"), pResponse, HttpServletResponse.SC_BAD_REQUEST);    
      }
      
      Collection<String> names = params.keySet();
      
      for (String name : names) {
        // Each name is checked just before it is set. A later non-writable name aborts with 403,
        // but properties already set in this loop stay set on the item.
        if (!isResourceWritable(name,pParsedURI)) {
          throw new RestException(Messages.getString("RepositoryProcessor.PropertyNotWritable") + " " + name, pResponse,HttpServletResponse.SC_FORBIDDEN);
        }
        if (isLoggingDebug()) {
          logDebug("Setting property " + name + " to " + params.get(name));
        }
        setPropertyValueFromString(pItem, name, NameValuePair.create(name, params.get(name)), pParsedURI, pRequest, pResponse);
      }
    }
  }
  
  /**
   * Sets a property on an object from a string input value. Uses introspection to determine the 
   * appropriate data type for the input value.
   * @param pContainer The container instance which holds the bean instance to be updated.
   * @param pName The name of the property to be set.
   * @param pValuePair The name/value pair holding the value of the property to be set.
   * @param pParsedURI The current URI in the URI chain for the servlet request.
   * @param pRequest A DynamoHttpServletRequest instance for the servlet request.
   * @param pResponse A DynamoHttpServletResponse instance for the servlet request.
   * 
   * @exception RestException Thrown if there is a problem processing the servlet request.
   * @exception IOException Thrown if there is a problem processing the servlet request.
   */  
  @SuppressWarnings("unchecked")
  protected void setPropertyValueFromString(Object pContainer, String pName, NameValuePair pValuePair, ParsedURI pParsedURI,
      DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) 
        throws RestException, IOException
  {
    Object obj = null;
    String stringVal = pValuePair.getValueAsString();
    // The ParameterContext.NULL marker lets a client clear a property. It is turned into a real
    // null before any conversion.
    if(stringVal.equals(ParameterContext.NULL))
    {
      stringVal = null;
    }
    boolean appendMultiValues = true;
    boolean setAppendMultiValues = false;
    
    Map<String, Object> controlParams = ParameterContext.getParameterContext().getControlParameters();
    
    // Determine whether to append to or overwrite existing values
    if ((controlParams != null) && (controlParams.get(ParameterContext.APPEND_MULTI_VALUES) != null)) {
      // We have a control param that states how to set multi-valued properties
      Object appendMultiValuesParam = controlParams.get(ParameterContext.APPEND_MULTI_VALUES);
      if (appendMultiValuesParam instanceof String) {
        String appendMultiValuesParamString = (String)appendMultiValuesParam;
        // Boolean.valueOf never returns null and yields TRUE only for "true" in any case, so this
        // test passes for every string. Any string other than "true" (for example "yes" or "")
        // therefore counts as an explicit request to replace, not append.
        if( Boolean.TRUE.equals(Boolean.valueOf(appendMultiValuesParamString)) ||
            Boolean.FALSE.equals(Boolean.valueOf(appendMultiValuesParamString)) )
        {
          appendMultiValues = Boolean.valueOf(appendMultiValuesParamString);
          setAppendMultiValues = true;
        }
      }
    } 
    
    // No usable per-request value was found, so the bean property appendMultiValuesByDefault
    // decides.
    if( setAppendMultiValues == false )
    {
      // didn't get a true/false setting for the current request
      if( isAppendMultiValuesByDefault() )
      {
        appendMultiValues = true;
      } else {
        appendMultiValues = false;
      }
    }
    
    boolean useJSON = true;
    boolean setUseJSON = false;
    
    if ((controlParams != null) && (controlParams.get(ParameterContext.USE_JSON_FOR_INPUT) != null)) {
      // We have a control param that states to use or not use JSON parsing
      Object useJSONParam = controlParams.get(ParameterContext.USE_JSON_FOR_INPUT);
      if (useJSONParam instanceof String) {
        String useJSONParamString = (String)useJSONParam;
        // Unlike the append flag, only "true" or "false" in any case count as an explicit choice
        // here. Any other string leaves setUseJSON false, so the bean's acceptJSONInput default
        // applies.
        if( Boolean.TRUE.equals(Boolean.valueOf(useJSONParamString)) ||
            Boolean.FALSE.toString().equalsIgnoreCase(useJSONParamString) )
        {
          useJSON = Boolean.valueOf(useJSONParamString);
          setUseJSON = true;
        }
      }
    } 
    
    if( setUseJSON == false )
    {
      // didn't get a true/false setting for the current request
      if( isAcceptJSONInput() )
      {
        useJSON = true;
      } else {
        useJSON = false;
      }
    }
    
    try {
      // Plain beans reached through a multi-level path are set by JavaBeans introspection. If no
      // descriptor matches pName exactly, the method returns without setting anything and without
      // an error.
      if (!(pContainer instanceof RepositoryItem)) {
        PropertyDescriptor[] pds = Introspector.getBeanInfo(pContainer.getClass()).getPropertyDescriptors();

        // non-repository item bean
        for (PropertyDescriptor pd : pds) {

          if (pd.getName().equals(pName)) {

            // The test is true when the property type is RepositoryItem or one of its supertypes,
            // so an Object-typed property also receives the value formatted as a repository
            // reference.
            if (pd.getPropertyType().isAssignableFrom(RepositoryItem.class)) {
              String repositoryRef = RepositoryUtils.formatRepositoryReferenceParameter(stringVal, pRequest, pResponse);

              // value is a repository item reference
              DynamicBeans.setPropertyValueFromString(pContainer, pName, repositoryRef);
            } else {
              DynamicBeans.setPropertyValueFromString(pContainer, pName, stringVal);
            }
            // Stops after the first descriptor whose name matches.
            return;
          }
        } 
      } else {
        DynamicPropertyDescriptor dpd =
          ((RepositoryItem)pContainer).getItemDescriptor().getPropertyDescriptor(pName);
        
        // A name the item descriptor does not define is passed over silently; no exception is
        // raised.
        if (dpd != null) {  
          obj = DynamicBeans.getPropertyValue(pContainer, pName);
          if (dpd.isMultiValued()) {
            Class<?> componentClass = null;

            // Collections and maps take their element type from the property descriptor. Arrays
            // take it from the array class itself.
            if ((obj instanceof Collection) || (obj instanceof Map)) {
              componentClass = dpd.getComponentPropertyType();
            } else {
              componentClass = dpd.getPropertyType().getComponentType();
            }
            
            Object convertedValue = BeanUtils.convertDataToType(dpd.getPropertyType(), null, componentClass, stringVal, 
                useJSON, null, pRequest, pResponse);

            // Existing collections are changed in place and then written back through the property
            // setter. For example, [a, b] with input [c] becomes [a, b, c] when appending and [c]
            // when replacing.
            if (obj instanceof Collection) {
              Collection objCollection = ((Collection) obj);
              if( appendMultiValues ) {
                objCollection.addAll((Collection) convertedValue);
              } else {
                // set to just the passed in values
                objCollection.clear();
                objCollection.addAll((Collection) convertedValue);
              }
              DynamicBeans.setPropertyValue(pContainer, pName, objCollection);
            } else if ( (obj != null) && obj.getClass().isArray()) {
              // add to an existing array 
              Object[] array = (Object[]) obj;
              Object[] newArray = null;
              
              if( appendMultiValues ) {
                ArrayList combinedArrays = new ArrayList(Arrays.asList(array));
                ArrayList convertedValuesList = new ArrayList(Arrays.asList((Object[])convertedValue));
                // combine the two lists
                combinedArrays.addAll(convertedValuesList);
                // create a new array with the proper componentClass type
                newArray = combinedArrays.toArray((Object[]) Array.newInstance(componentClass, combinedArrays.size()));
              } else {
                // no need to create a combined array. just take the passed in one
                newArray = (Object[]) convertedValue;
              }
              
              DynamicBeans.setPropertyValue(pContainer, pName, newArray);
            } else if (obj instanceof Map) {
              Map objMap = ((Map) obj);
              if( appendMultiValues ) {
                objMap.putAll((Map) convertedValue);
              } else {
                // value is just the convertedValue
                objMap.clear();
                objMap.putAll((Map) convertedValue);
              }
              DynamicBeans.setPropertyValue(pContainer, pName, objMap);
            } else if (dpd.getPropertyType().isArray()) {
              // property was null, so set the passed in array
              DynamicBeans.setPropertyValue(pContainer, pName, (Object[]) convertedValue);
            }
            if (isLoggingDebug()) {
              logDebug("Converted string " + stringVal + " to multivalue " + convertedValue);
            }
          } else {
            // Single-valued properties are always overwritten. The append and JSON settings apply
            // only to multi-valued properties.
            Object convertedValue = BeanUtils.convertDataToType(dpd.getPropertyType(), stringVal, pRequest, pResponse); 
            DynamicBeans.setPropertyValue(pContainer, pName, convertedValue);
          }
        }
      }
    } catch (PropertyNotFoundException e) {
      // Every conversion and lookup failure in this method is reported as a client error (400).
      throw new RestException(e, pResponse, HttpServletResponse.SC_BAD_REQUEST);
    } catch (RepositoryException e) {
      throw new RestException(e, pResponse, HttpServletResponse.SC_BAD_REQUEST);
    } catch (IntrospectionException e) {
      throw new RestException(e, pResponse, HttpServletResponse.SC_BAD_REQUEST);
    }
  }
  
  /**
   * Process a DELETE request routed to this component.
   * 
   * @param pRequest The DynamoHttpServletRequest for the request.
   * @param pResponse The DynamoHttpServletResponse for the response.
   * 
   * @exception RestException If there is a problem with the servlet processing.
   * @exception IOException If there is a problem with the servlet processing.
   */
  public void doRESTDelete(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) 
    throws RestException, IOException
  {
    if (isLoggingDebug()) {
      logDebug("Received DELETE request for " + pRequest.getPathInfo());
    }
    RepositoryURI parsedURI = (RepositoryURI) pRequest.getAttribute(RestPipelineServlet.PARSED_URI);
    validateResource(pRequest, pResponse);
    
    Object resContainer = getComponentResolver().findComponent(parsedURI.getResourceContainer(), pRequest);
    MutableRepository rep = null;
    if (resContainer instanceof MutableRepository) {
      rep = (MutableRepository) resContainer;
      
      if (isLoggingDebug()) {
        logDebug("Found resource container for DELETE request: " + pRequest.getPathInfo());
      }
      
      if (!StringUtils.isBlank(parsedURI.getItemType()) && !StringUtils.isBlank(parsedURI.getItemId())) {

        if (isLoggingDebug()) {
          logDebug("Deleting item for DELETE request: " + pRequest.getPathInfo());
        }
        
        try {
          
          // Checking existence first turns a missing item into a 400 instead of a silent success.
          RepositoryItem itemToDelete = rep.getItem(parsedURI.getItemId(), parsedURI.getItemType());
          if (itemToDelete == null) {
            throw new RestException(Messages.getString("RepositoryProcessor.ItemDoesNotExist") + " " + parsedURI.getItemType() + ":" + parsedURI.getItemId(), pResponse,HttpServletResponse.SC_BAD_REQUEST);
          }
          rep.removeItem(parsedURI.getItemId(), parsedURI.getItemType());
          // The item is read back after removal. Finding it again means the removal did not take
          // effect, reported as 500.
          GSAItem gsaItemToDelete = (GSAItem) rep.getItem(parsedURI.getItemId(), parsedURI.getItemType());          
          if(gsaItemToDelete != null) {
            throw new RestException(Messages.getString("RepositoryProcessor.ItemWasNotDeleted"), pResponse,HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          }
        } catch (RepositoryException e) {
          throw new RestException(e,pResponse,HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        // Without simple response codes a successful delete answers 410 Gone.
        if (useSimpleResponseCodes()) {
          pResponse.setStatus(HttpServletResponse.SC_OK);
        } else {
          pResponse.setStatus(HttpServletResponse.SC_GONE);
        }
        getOutputCustomizer().outputBeanValue(parsedURI, null, Boolean.TRUE, 0, pRequest, pResponse);
      } else {
        throw new RestException(Messages.getString("RepositoryProcessor.ResourceNotSpecified"), pResponse,HttpServletResponse.SC_BAD_REQUEST);
      }
    } else {
      // Not a repository!
      throw new RestException(Messages.getString("RepositoryProcessor.ResourceNotRepository") + " " + parsedURI.getResourceContainer(), pResponse,HttpServletResponse.SC_BAD_REQUEST);
    }
  }
}
