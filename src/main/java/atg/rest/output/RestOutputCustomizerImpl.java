package atg.rest.output;

import atg.adapter.gsa.GSAItemDescriptor;
import atg.beans.DynamicBeans;
import atg.beans.DynamicPropertyDescriptor;
import atg.beans.PropertyNotFoundException;
import atg.core.util.StringUtils;
import atg.nucleus.GenericService;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.rest.Messages;
import atg.rest.RestConfiguration;
import atg.rest.RestException;
import atg.rest.RestFormExceptions;
import atg.rest.RestInitializationException;
import atg.rest.filtering.ComponentConfiguration;
import atg.rest.filtering.FilteringManager;
import atg.rest.filtering.PropertyConfiguration;
import atg.rest.processor.BeanProcessor;
import atg.rest.resolver.ComponentResolver;
import atg.rest.servlet.RestPipelineServlet;
import atg.rest.util.BeanURI;
import atg.rest.util.BeanUtils;
import atg.rest.util.NameValuePair;
import atg.rest.util.ParameterContext;
import atg.rest.util.ParsedURI;
import atg.rest.util.RepositoryURI;
import atg.service.perfmonitor.PerformanceMonitor;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the base class for implementing the RestOutputCustomizer interface. This class provides much of the 
 * functionality needed to support the outputting of Dynamo beans. It can be subclassed to provide an implementation
 * of the other methods specified in the RestOutputCustomizer interface.
 * 
 *
 */
public abstract class RestOutputCustomizerImpl
  extends GenericService
  implements RestOutputCustomizer
{

  /**
   * class version string
   */
  public static String CLASS_VERSION = "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/output/RestOutputCustomizerImpl.java#2 $$Change: 651448 $";

  protected static final char SPACE = ' ';

  /**
   * Absolute-name prefixes of request- and session-scoped components, removed before filter lookup
   * so scoped instances share the global component's configuration.
   */
  protected static final String REQUEST_SCOPE_PATH = "/atg/dynamo/servlet/pipeline/RequestScopeManager";
  protected static final String SESSION_SCOPE_PATH = "/atg/dynamo/servlet/sessiontracking/GenericSessionManager";

  
  /**
   * Output format.
   */
  private String mFormat = null;
  public String getFormat() { return mFormat; }
  public void setFormat(String pFormat) { mFormat = pFormat; }
  
  /**
   * Number of spaces to indent each level of json or xml. 
   */
  private int mIndentSize = 2;
  public int getIndentSize() { return mIndentSize; }
  public void setIndentSize(int pIndentSize) { mIndentSize = pIndentSize; }
  
  /**
   * Encoding to use when writing output. default is UTF-8
   */
  private String mEncoding = "UTF-8";
  public String getEncoding() { return mEncoding; }
  public void setEncoding(String pEncoding) { mEncoding = pEncoding; }

  /**
   * HTTP content type to use when writing output. 
   * default is text/plain
   */
  private String mContentType = "text/plain";
  public String getContentType() { return mContentType; }
  public void setContentType(String pContentType) { mContentType = pContentType; }

  /**
   * Name of the root element in any response.
   */
  private String mRootElementString = "atgResponse";
  public String getRootElementString() { return mRootElementString; }
  public void setRootElementString(String pRootElementString) { mRootElementString = pRootElementString; }

  /**
   * Name of the array element in any response
   */
  private String mArrayElementString = "element";
  public String getArrayElementString() { return mArrayElementString; }
  public void setArrayElementString(String pArrayElementString) { mArrayElementString = pArrayElementString; }

  /**
   * Name of the collection element in any response
   */
  private String mCollectionElementString = "element";
  public String getCollectionElementString() { return mCollectionElementString; }
  public void setCollectionElementString(String pCollectionElementString) { mCollectionElementString = pCollectionElementString; }

  /**
   * Name of the map element in any response
   */
  private String mMapElementString = "element";
  public String getMapElementString() { return mMapElementString; }
  public void setMapElementString(String pMapElementString) { mMapElementString = pMapElementString; }

  /**
   * Name of the map key element in any response
   */
  private String mMapKeyElementString = "key";
  public String getMapKeyElementString() { return mMapKeyElementString; }
  public void setMapKeyElementString(String pMapKeyElementString) { mMapKeyElementString = pMapKeyElementString; }

  /**
   * Name of the map value element in any response
   */
  private String mMapValueElementString = "value";
  public String getMapValueElementString() { return mMapValueElementString; }
  public void setMapValueElementString(String pMapValueElementString) { mMapValueElementString = pMapValueElementString; }

  
  /**
   * This property is used to enable debug logging for properties as they
   * are each output to the response.
   * Setting this property to true will cause the customizer to output
   * a logging message for every property it is outputting to the response.
   */
  private boolean mLoggingPropertyDebug = false;
  public boolean isLoggingPropertyDebug() { return mLoggingPropertyDebug; }
  public void setLoggingPropertyDebug(boolean pLoggingPropertyDebug) { mLoggingPropertyDebug = pLoggingPropertyDebug; }
  
  
  /**
   * Used to get a ComponentResolver that will be used to resolve repository or Nucleus components
   * if the URI that is being parsed specifies components.
   */
  private ComponentResolver mComponentResolver = null;
  public ComponentResolver getComponentResolver() {
    if (mComponentResolver != null) {
      return mComponentResolver;
    }
    
    // Resolved lazily from the global REST configuration on first use and cached afterwards.
    mComponentResolver = RestConfiguration.getRestConfiguration().getDefaultComponentResolver();
    return mComponentResolver;
  }


  private FilteringManager mFilteringManager = null;
  public FilteringManager getFilteringManager() {
    if (mFilteringManager != null) {
      return mFilteringManager;
    }
    
    // Resolved lazily from the global REST configuration on first use and cached afterwards.
    mFilteringManager = RestConfiguration.getRestConfiguration().getFilteringManager();
    return mFilteringManager;
  }
  
  /**
   * Used to support turning on/off showing repository item and 
   * Nucleus component references with their restful paths instead
   * of their simple value.
   * 
   * Defaults to true
   */
  private boolean mShowRESTPaths = true;
  public void setShowRESTPaths(boolean pShowRESTPaths) { mShowRESTPaths = pShowRESTPaths; }
  public boolean isShowRESTPaths() { return mShowRESTPaths; }

  
  /**
   * Used to check if the class of the value is in the non-expandable classes list.
   * If it is in there, then return the value's string form instead of the value itself.
   * @param pValue, value whose class is checked against the list
   * @return the value's string form if its class is in the non-expandable classes list, otherwise the value
   */
  public Object checkAgainstNonExpandableList(Object pValue) {
    // pValue must not be null. Class names must match in full, ignoring case, and subclasses of a
    // listed class do not match.
    String[] cList = getFilteringManager().getNonExpandableClassesList();
    String classToCheck = pValue.getClass().getName();
    for (int i=0; i<cList.length; i++) {
      if (classToCheck.equalsIgnoreCase(cList[i])) {
        // Listed classes are reduced to their string form so their properties are not expanded.
        return String.valueOf(pValue);
      }
    }
    return pValue;
  }
  
  /**
   * This method is called to create an output object (either JSONObject or Document)
   * that can then be used to output the beans
   * described in the specified ParsedURI to a Writer. 
   * 
   * @param pParsedURI
   * @param pResContainer
   * @param pNestingDepth
   * @param pRequest
   * @param pResponse
   * @return
   * @throws RestException
   * @throws IOException
   */
  public Object createBeanOutput(ParsedURI pParsedURI, Object pResContainer, 
      int pNestingDepth, DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse)
  throws RestException, IOException {
    // The container type comes from the subclass's createOutputContainer and is filled in place.
    Object outputContainer = createOutputContainer();
    createOutputObject(pParsedURI, pResContainer, outputContainer, pNestingDepth, pRequest, pResponse);
    return outputContainer;
  }
  
  /**
   * This method is called to create an output object (either JSONObject or Document)
   * that can then be used to output the specified resource value to the response.
   * 
   * @param pParsedURI
   * @param pResourceName
   * @param pValue
   * @param pNestingDepth
   * @param pRequest
   * @param pResponse
   * @return
   * @throws RestException
   * @throws IOException
   */
  public Object createBeanValueOutput(ParsedURI pParsedURI, String pResourceName, 
      Object pValue, int pNestingDepth, DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse)
  throws RestException, IOException {
    Object outputContainer = createOutputContainer();
    // No parent resource container is passed for a standalone value.
    addValueToOutputObject(pResourceName, pValue, pParsedURI, null, outputContainer, pNestingDepth, pRequest, pResponse);
    return outputContainer;
  }
  
  /**
   * This method is called to output the bean(s) specified in the ParsedURI to 
   * the specified Writer given the nesting depth requested.
   * 
   * @param pParsedURI
   * @param pResContainer
   * @param pNestingDepth
   * @param pRequest
   * @param pResponse
   * @throws RestException
   * @throws IOException
   */
  public void outputBean(ParsedURI pParsedURI, Object pResContainer, 
      int pNestingDepth, DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse)
  throws RestException, IOException {
    
    try {
      // The matching endOperation in finally keeps the monitor's start/end pair balanced even when
      // output throws.
      PerformanceMonitor.startOperation("Output Bean", pParsedURI.getURI());
      
      // first set content type
      pResponse.setContentType(getContentType());
    
      Object output = createBeanOutput(
          pParsedURI, pResContainer, pNestingDepth, pRequest, pResponse);
      sendToOutputStream(output, pResponse);
    }
    finally {
      PerformanceMonitor.endOperation("Output Bean", pParsedURI.getURI());
    } 
  }
  
  /**
   * This method is called to output the bean value specified in the ParsedURI to 
   * the specified Writer.
   * 
   * @param pParsedURI
   * @param pResourceName
   * @param pValue
   * @param pNestingDepth
   * @param pRequest
   * @param pResponse
   * @throws RestException
   * @throws IOException
   */
  public void outputBeanValue(ParsedURI pParsedURI, String pResourceName,
      Object pValue, int pNestingDepth, DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse)
  throws RestException, IOException {
    
    try {
      // Same pairing as outputBean, under its own operation name.
      PerformanceMonitor.startOperation("Output Bean Value", pParsedURI.getURI());

      // first set content type
      pResponse.setContentType(getContentType());
      
      Object output = createBeanValueOutput(pParsedURI, pResourceName, pValue, pNestingDepth, 
          pRequest, pResponse);
      sendToOutputStream(output, pResponse);
    }
    finally {
      PerformanceMonitor.endOperation("Output Bean Value", pParsedURI.getURI());
    }
  }

  /**
   * This method is responsible for outputting the value of the bean property specified
   * in the ParsedURI.
   * 
   * @param pParsedURI
   * @param pResContainer
   * @param pRequest
   * @param pResponse
   * @throws IOException
   * @throws RestException
   */
  public void outputBeanProperty(ParsedURI pParsedURI, Object pResContainer, 
      DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse)
      throws IOException, RestException
  {

    // first set content type
    pResponse.setContentType(getContentType());

    // get the filtering configuration if it exists
    ComponentConfiguration cfc = getComponentConfiguration(pParsedURI, pResContainer, pRequest, pResponse);

    // The configuration is fetched without a depth, so only FilteringManager configuration applies
    // to single-property output.
    PropertyConfiguration pc = null;
    Object value = null;
    try {
      // Dispatches on the container kind (repository item or not) and the URI kind (repository or
      // bean). Plain values are output at depth 0, while a repository item reached through a
      // property path is output as a bean at the maximum nesting depth.
      if (pResContainer instanceof RepositoryItem && pParsedURI instanceof RepositoryURI) {
        
        RepositoryItem item = (RepositoryItem) pResContainer;
        RepositoryURI repositoryURI = (RepositoryURI) pParsedURI;

        String[] itemProperty = repositoryURI.getResourceProperty();
        // a single element means a single property on a repository item
        if (itemProperty != null && 
            itemProperty.length == 1) {
          
          if (cfc == null) {
            value = item.getPropertyValue(itemProperty[0]);
          }
          else {
            pc = cfc.getFilteredProperty(itemProperty[0]);
            if (pc != null) {
              value = BeanUtils.getFilteredPropertyValue(pc, pResContainer, pRequest, pResponse);
            }
            else {
              value = item.getPropertyValue(itemProperty[0]);
            }
          }
          outputBeanValue(repositoryURI, itemProperty[0], value, 0, pRequest, pResponse);
        }
        else {
          // would be nice to eventually support paths to other properties that get their
          // value from the node chain we just landed on.
          NameValuePair pair = null;
          if (cfc == null) {
            pair = BeanUtils.getPropertyNameAndValue(
                repositoryURI.getResourceProperty(), pResContainer);
          }
          else {
            pair = BeanUtils.getPropertyNameAndValue(
                repositoryURI.getResourceProperty(), pResContainer, cfc, pRequest, pResponse);
          }
          
          if (pair.getValue() instanceof RepositoryItem) {
            outputBean(repositoryURI, pair.getValue(), ParameterContext.getParameterContext().getMaxNestingDepth(), pRequest, pResponse);
          }
          else {
            outputBeanValue(repositoryURI, pair.getName(), pair.getValue(), 0, pRequest, pResponse);
          }
        }
      }
      else if (pResContainer instanceof RepositoryItem && pParsedURI instanceof BeanURI) {
        
        RepositoryItem item = (RepositoryItem) pResContainer;
        BeanURI beanURI = (BeanURI) pParsedURI;
        
        String[] resourceProperty = beanURI.getResourceProperty();
        if (resourceProperty != null && resourceProperty.length == 1) {
          if (cfc == null) {
            value = item.getPropertyValue(resourceProperty[0]);
          }
          else {
            pc = cfc.getFilteredProperty(resourceProperty[0]);
            if (pc != null) {
              value = BeanUtils.getFilteredPropertyValue(pc, pResContainer, pRequest, pResponse);
            }
            else {
              value = item.getPropertyValue(resourceProperty[0]);
            }
          }
          outputBeanValue(beanURI, resourceProperty[0], value, 0, pRequest, pResponse);
        }
        else if(resourceProperty != null && resourceProperty.length > 1) {
          NameValuePair pair = null;
          if (cfc == null) {
            pair = BeanUtils.getPropertyNameAndValue(
                beanURI.getResourceProperty(), pResContainer);
          }
          else {
            pair = BeanUtils.getPropertyNameAndValue(
                beanURI.getResourceProperty(), pResContainer, cfc, pRequest, pResponse);
          }
          
          if (pair.getValue() instanceof RepositoryItem) {
            outputBean(beanURI, pair.getValue(), ParameterContext.getParameterContext().getMaxNestingDepth(), pRequest, pResponse);
          }
          else {
            outputBeanValue(beanURI, pair.getName(), pair.getValue(), 0, pRequest, pResponse);
          }
        }
        else {
          // if there is no resource property on the BeanURI
          // then use the resource instead.
          NameValuePair pair = null;
          // Without a resource property, the resource name itself is treated as the property path
          // on the item.
          if (cfc == null) {
            pair = BeanUtils.getPropertyNameAndValue(
                beanURI.getResource(), pResContainer);
          }
          else {
            pair = BeanUtils.getPropertyNameAndValue(
                beanURI.getResource(), pResContainer, cfc, pRequest, pResponse);
          }
          if (pair.getValue() instanceof RepositoryItem) {
            outputBean(beanURI, pair.getValue(), ParameterContext.getParameterContext().getMaxNestingDepth(), pRequest, pResponse);
          }
          else {
            outputBeanValue(beanURI, pair.getName(), pair.getValue(), 0, pRequest, pResponse);
          }
        }
      }
      else if (!(pResContainer instanceof RepositoryItem) && pParsedURI instanceof BeanURI) {
        
        BeanURI beanURI = (BeanURI) pParsedURI;
        
        if (beanURI.getResourceProperty() == null) {
          if (cfc == null) {
            value = DynamicBeans.getPropertyValue(pResContainer, beanURI.getResource());
          }
          else {
            pc = cfc.getFilteredProperty(beanURI.getResource());
            if (pc != null) {
              value = BeanUtils.getFilteredPropertyValue(pc, pResContainer, pRequest, pResponse);
            }
            else {
              value = DynamicBeans.getPropertyValue(pResContainer, beanURI.getResource());
            }
          }
          outputBeanValue(beanURI, beanURI.getResource(), value, 0, pRequest, pResponse);
        }
        else {
          // would be nice to eventually support paths to other properties that get their
          // value from the node chain we just landed on.
          Object container = DynamicBeans.getPropertyValue(pResContainer, beanURI.getResource());
          
          NameValuePair pair = null;
          if (cfc == null) {
            pair = BeanUtils.getPropertyNameAndValue(
                beanURI.getResourceProperty(), container); 
          }
          else {
            pair = BeanUtils.getPropertyNameAndValue(
                beanURI.getResourceProperty(), container, cfc, pRequest, pResponse);
          }
          
          outputBeanValue(beanURI, pair.getName(), pair.getValue(), 0, pRequest, pResponse);
        }
      }
      else if (!(pResContainer instanceof RepositoryItem) && pParsedURI instanceof RepositoryURI) {
        
        RepositoryURI repositoryURI = (RepositoryURI) pParsedURI;

        String[] itemProperty = repositoryURI.getResourceProperty();
        // a single element means a single property on the container
        if (itemProperty != null && 
            itemProperty.length == 1) {
          
          if (cfc == null) {
            value = DynamicBeans.getPropertyValue(pResContainer, itemProperty[0]);
          }
          else {
            pc = cfc.getFilteredProperty(itemProperty[0]);
            if (pc != null) {
              value = BeanUtils.getFilteredPropertyValue(pc, pResContainer, pRequest, pResponse);
            }
            else {
              value = DynamicBeans.getPropertyValue(pResContainer, itemProperty[0]);
            }
          }
          outputBeanValue(repositoryURI, itemProperty[0], value, 0, pRequest, pResponse);
        }
        else {
          // would be nice to eventually support paths to other properties that get their
          // value from the node chain we just landed on.
          NameValuePair pair = null;
          if (cfc == null) {
            pair = BeanUtils.getPropertyNameAndValue(
                    repositoryURI.getResourceProperty(), pResContainer);
          }
          else {
            pair = BeanUtils.getPropertyNameAndValue(
                    repositoryURI.getResourceProperty(), pResContainer, cfc, pRequest, pResponse);
          }
          if (pair.getValue() instanceof RepositoryItem) {
            outputBean(repositoryURI, pair.getValue(), ParameterContext.getParameterContext().getMaxNestingDepth(), pRequest, pResponse);
          }
          else {
            outputBeanValue(repositoryURI, pair.getName(), pair.getValue(), 0, pRequest, pResponse);
          }        
        }
      }
      else {
        // Any other container/URI combination is a server-side error (500), and the message
        // includes the URI class name.
        throw new RestException(
            Messages.getString("RestOutputCustomizerImpl.UnexpectedURIType") + 
            SPACE + pParsedURI.getClass().getName(), pResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);  //$NON-NLS-1$
      }
    }
    catch(PropertyNotFoundException e) {
      throw new RestException(e, pResponse, HttpServletResponse.SC_BAD_REQUEST);
    } 
    catch(NullPointerException e) {
      throw new RestException(e, pResponse, HttpServletResponse.SC_BAD_REQUEST);
    }
  }


  /**
   * Get any filtering configuration information requested
   * @param pParsedURI
   * @param pResContainer
   * @param pRequest
   * @param pResponse
   * @return
   * @throws RestException
   */
  protected ComponentConfiguration getComponentConfiguration(ParsedURI pParsedURI, 
      Object pResContainer, 
      DynamoHttpServletRequest pRequest, 
      DynamoHttpServletResponse pResponse)
      throws RestException
  {
    // -1 marks "no depth", which skips request-parameter filters and yields depth keys ending in
    // ":-1".
    return getComponentConfiguration(pParsedURI, pResContainer, -1, pRequest, pResponse);
  }
  
  /**
   * Get any filtering configuration information requested for the specified item at the
   * specified nesting depth.
   * 
   * First see if the request parameters contain a value for "atg-rest-property-filters".
   * Next, determine the Nucleus path and item descriptor name of the item to be output.
   * Then examine the configuration JSON to determine if there are any filters/filtering configuration
   * specifically for item descriptor and component.
   * If not, then see if the Filtering Manager knows of any filtering configuration
   * for that component and item descriptor.
   * 
   *                              {componentPath:[
   *                                                {item-descriptor:'type',
   *                                                 properties:{
   *                                                               javaName0{hidden:true, writable:false, expand:false, target:'name', component:'componentPath', property-customizer:'className'},
   *                                                               javaName1{hidden:true},
   *                                                               javaName2{writable:false},
   *                                                               javaName3{expand:false},
   *                                                               javaName4{target:'name'},
   *                                                               javaName2{component:'componentPath'},
   *                                                               javaName4{property-customizer:'className'},
   *                                                             }
   *                                                },
   *                                                {item-descriptor:'type',
   *                                                 ...
   *                                                }
   *                                              ],
   *                               componentPath:[
   *                                                {item-descriptor:'type',
   *                                                 ...
   *                                                 depth:x
   *                                                },
   *                                                {item-descriptor:'type',
   *                                                 depth:x,
   *                                                 ...
   *                                                },
   *                                                {depth:y,
   *                                                 ...
   *                                                },
   *                                                ...
   *                                               ],
   *                                
   * @param pParsedURI
   * @param pResContainer
   * @param pNestingDepth
   * @param pRequest
   * @param pResponse
   * @return
   * @throws RestException
   */
  protected ComponentConfiguration getComponentConfiguration(ParsedURI pParsedURI, 
      Object pResContainer, 
      int pNestingDepth,
      DynamoHttpServletRequest pRequest, 
      DynamoHttpServletResponse pResponse)
      throws RestException
  {
    // check request parameters for a value for 'atg-rest-property-filters'
    ComponentConfiguration cfc = null;
    // Request-supplied filters are only consulted for a real nesting depth. The depthless overload
    // passes -1, so single-property output only uses FilteringManager configuration.
    if (pNestingDepth > -1) {
      
      Map<String, Object> controlParams = ParameterContext.getParameterContext().getControlParameters();
      if (controlParams != null && 
          controlParams.get(ParameterContext.PROPERTY_FILTERS) != null) {
        
        Object propertyFiltersObj = controlParams.get(ParameterContext.PROPERTY_FILTERS);
        if (propertyFiltersObj instanceof String) {
          String propertyFiltersString = (String) propertyFiltersObj;
          
          if (isLoggingDebug()) {
            logDebug("propertyFiltersString: " + propertyFiltersString); //$NON-NLS-1$
          }

          try {
            JSONObject jObj = new JSONObject(propertyFiltersString);
              
            String componentName = null;
            String itemDescriptorName = null;
            
            RepositoryItem item = null;
            if (pResContainer instanceof RepositoryItem && 
                ((RepositoryItem) pResContainer).getRepository() != null) {
              
              item = (RepositoryItem) pResContainer;
              itemDescriptorName = item.getItemDescriptor().getItemDescriptorName();
              if (item.getRepository() instanceof GenericService) {
                componentName = ((GenericService) item.getRepository()).getAbsoluteName();
              }
            }
            else if (pResContainer instanceof GenericService) {
              componentName = ((GenericService) pResContainer).getAbsoluteName();
            }
            
            if (isLoggingDebug()) {
              logDebug("depth: " + pNestingDepth + //$NON-NLS-1$
                  ", componentName: " + componentName +    //$NON-NLS-1$
                  ", itemDescriptorName: " + itemDescriptorName);  //$NON-NLS-1$
            }
            
            if (componentName != null) {
              if (componentName.startsWith(REQUEST_SCOPE_PATH) &&
                 (componentName.length() > REQUEST_SCOPE_PATH.length())) {

                // Removes the scope manager prefix and the per-scope segment after it, leaving the
                // global component path. Example:
                // "/atg/dynamo/servlet/pipeline/RequestScopeManager/abc/my/Comp" becomes
                // "abc/my/Comp" and then "/my/Comp". The length check keeps a bare prefix
                // unchanged. If no further slash exists, the remaining segment is kept as the
                // name.
                componentName = componentName.substring(REQUEST_SCOPE_PATH.length() + 1);
                int nextSlash = componentName.indexOf("/");
                if (nextSlash > -1) {
                  componentName = componentName.substring(nextSlash);
                }
              }
              else if (componentName.startsWith(SESSION_SCOPE_PATH) &&
                 (componentName.length() > SESSION_SCOPE_PATH.length())) {
                
                componentName = componentName.substring(SESSION_SCOPE_PATH.length() + 1);
                int nextSlash = componentName.indexOf("/");
                if (nextSlash > -1) {
                  componentName = componentName.substring(nextSlash);
                }
              }
            }

            JSONArray componentArray = null;
            if (componentName != null && 
                jObj.has(componentName)) {
              
              componentArray = jObj.getJSONArray(componentName);
              JSONObject componentConfig = null;
                  
              // get configuration for pResContainer item descriptor and depth
              componentConfig = findComponentConfigJSON(componentArray, pNestingDepth, itemDescriptorName);
              // When nothing matches the item's own descriptor, GSA parent descriptors are tried
              // from nearest to farthest, and the first match wins.
              if (componentConfig == null && item != null) {
                // get configuration settings for parent item descriptors
                RepositoryItemDescriptor itemDescriptor = item.getItemDescriptor();
                if (itemDescriptor instanceof GSAItemDescriptor) {
                  GSAItemDescriptor parentDesc = ((GSAItemDescriptor) itemDescriptor).getParentDescriptor();
                  while (parentDesc != null && componentConfig == null) {
                    componentConfig = findComponentConfigJSON(componentArray, pNestingDepth, parentDesc.getItemDescriptorName());
                    parentDesc = parentDesc.getParentDescriptor();
                  }
                }
              }
                  
              if (componentConfig != null) {
                // Filters supplied in the request are built with default includes off, so only the
                // properties listed in the JSON are output for that component.
                cfc = createComponentConfiguration(componentName, false, componentConfig);
              }
            }
            // When the JSON has no entry for this component, item descriptor or depth, the lookup
            // falls through to FilteringManager rather than returning null.
            if (cfc != null) {
              return cfc;
            }
          }
          catch (RestInitializationException e) {
            if (isLoggingError()) {
              logError(e);
            }
          }
          catch (JSONException e) {
            if (isLoggingError()) {
              logError(e);
            }
          }
          catch (RepositoryException e) {
            if (isLoggingError()) {
              logError(e);
            }
          }
        }
      }
    }
    
    // if we get here, then no property filters were found or applicable so go to FilteringManager
    String key   = null;
    String keyWithDepth = null;
    try {
      if (pResContainer instanceof RepositoryItem) {
        RepositoryItem item = (RepositoryItem) pResContainer;
        Repository rep = item.getRepository();
        if (rep instanceof GenericService) {
          key = ((GenericService) rep).getAbsoluteName() + ":" + 
                item.getItemDescriptor().getItemDescriptorName(); //$NON-NLS-1$
          // Lookup keys have the form "<repository path>:<item descriptor>", for example
          // "/my/Repository:product". A depth-specific key such as "/my/Repository:product:2" is
          // tried before the depthless one.
          keyWithDepth = key + ":" + pNestingDepth; //$NON-NLS-1$
          cfc = getFilteringManager().getFilteredComponent(keyWithDepth);
          if (cfc ==  null) {
            cfc = getFilteringManager().getFilteredComponent(key);
          }
          
          if (cfc == null && item != null) {
            // get configuration settings for parent item descriptors
            RepositoryItemDescriptor itemDescriptor = item.getItemDescriptor();
            if (itemDescriptor instanceof GSAItemDescriptor) {
              GSAItemDescriptor parentDesc = ((GSAItemDescriptor) itemDescriptor).getParentDescriptor();
              while (parentDesc != null && cfc == null) {
                // Each parent level tries its depth-specific key and then its depthless key. A
                // depthless entry on the child descriptor therefore beats a depth-specific entry
                // on a parent.
                key = ((GenericService) rep).getAbsoluteName() + ":" + parentDesc.getItemDescriptorName(); //$NON-NLS-1$
                keyWithDepth = key + ":" + pNestingDepth; //$NON-NLS-1$
                cfc = getFilteringManager().getFilteredComponent(keyWithDepth);
                if (cfc ==  null) {
                  cfc = getFilteringManager().getFilteredComponent(key);
                }
                parentDesc = parentDesc.getParentDescriptor();
              }
            }
          }
        }
      }
      else if (pResContainer instanceof GenericService) {
        key = ((GenericService)  pResContainer).getAbsoluteName();
        if (key != null) {
          if (key.startsWith(REQUEST_SCOPE_PATH) &&
             (key.length() > REQUEST_SCOPE_PATH.length())) {

            key = key.substring(REQUEST_SCOPE_PATH.length() + 1);
            int nextSlash = key.indexOf("/");
            if (nextSlash > -1) {
              key = key.substring(nextSlash);
            }
          }
          else if (key.startsWith(SESSION_SCOPE_PATH) &&
             (key.length() > SESSION_SCOPE_PATH.length())) {
            
            key = key.substring(SESSION_SCOPE_PATH.length() + 1);
            int nextSlash = key.indexOf("/");
            if (nextSlash > -1) {
              key = key.substring(nextSlash);
            }
          }
        }
        // If the absolute name is null, the keys become "null:<depth>" and "null".
        keyWithDepth = key + ":" + pNestingDepth;
        cfc = getFilteringManager().getFilteredComponent(keyWithDepth);
        if (cfc == null) {
          cfc = getFilteringManager().getFilteredComponent(key);
        }
      }
      else if (pResContainer instanceof ComponentConfiguration) {
        // A ComponentConfiguration being output is filtered by itself.
        cfc = (ComponentConfiguration)pResContainer;
      }
      else if (pResContainer instanceof NucleusComponentReferenceObject ||
          pResContainer instanceof RepositoryItemReferenceObject) {
        cfc = null;   // don't filter these
      }
      else if (pResContainer instanceof BeanProcessor.FormHandlerOutputObject) {
        cfc = null;   // don't filter these
      }
      else if (pResContainer instanceof RestFormExceptions) {
        cfc = null;
      }
      else {
        // Other beans are looked up by the URI's resource container path, again depth-specific
        // first.
        key = pParsedURI.getResourceContainer();
        keyWithDepth = key + ":" + pNestingDepth;
        // get configuration settings
        cfc = getFilteringManager().getFilteredComponent(keyWithDepth);
        if (cfc ==  null) {
          cfc = getFilteringManager().getFilteredComponent(key);
        }
      }
      return cfc;
    }
    catch (RepositoryException e) {
      throw new RestException(e, pResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }
  
  protected JSONObject findComponentConfigJSON(JSONArray pArray, int pNestingDepth, String pItemDescriptorName) throws JSONException {
    if (pArray == null) {
      return null;
    }
    JSONObject componentValue = null;
    
    boolean depthMatch = false;
    boolean itemDescMatch = false;
    JSONObject currentValue = null;
        
    int i=0;
    // Returns the last entry that passes both tests, unless the scan stops early. An entry passes
    // when it has no "depth" or its depth equals pNestingDepth. It must also have an
    // "item-descriptor" equal to pItemDescriptorName, or have none when pItemDescriptorName is
    // null. The two flags are set independently and possibly by different entries, so the loop
    // stops once one entry has matched the depth and one has matched the item descriptor. Example
    // at depth 1 for "sku" with [{item-descriptor:'sku'}, {item-descriptor:'sku', depth:1}]: the
    // first entry passes, then the second passes and ends the scan, so the depth-specific entry
    // wins. At depth 2 the second entry fails and the first is returned.
    while (i < pArray.length() && (!depthMatch || !itemDescMatch)) {
      currentValue = pArray.getJSONObject(i);
      if (currentValue != null) {
        // An entry without "item-descriptor" only matches when the caller has no item descriptor
        // name, which happens for non-repository containers.
        String jItemDescriptorName = currentValue.optString("item-descriptor", null);
        // A missing depth is read as -1, which is treated as "any depth". It never sets
        // depthMatch, so a later entry can still replace it.
        int depth = currentValue.optInt("depth", -1);
        
        boolean pass = true;
        if (depth != -1 && depth == pNestingDepth) {
          depthMatch = true;
        }
        else if (depth != -1 && depth != pNestingDepth) {
          pass = false;
        }
        
        if (pass && 
            ((jItemDescriptorName != null && 
              jItemDescriptorName.equals(pItemDescriptorName)) || 
             (jItemDescriptorName == null && pItemDescriptorName == null))) {
          itemDescMatch = true;
        }
        else if ((jItemDescriptorName != null && 
                  !jItemDescriptorName.equals(pItemDescriptorName)) || 
                  (jItemDescriptorName == null && pItemDescriptorName != null)) {
          pass = false;
        }
        
        if (pass) {
          componentValue = currentValue;
        }
      }
      i++;
    }
    
    return componentValue;
  }
  
  protected ComponentConfiguration createComponentConfiguration(String pComponentName, boolean pDefaultIncludes, JSONObject pObject) throws JSONException, RestInitializationException {
    // Returns null when there is no component name or no JSON to build from.
    if (pComponentName == null || 
        pObject == null) {
      return null;
    }
    // Without "item-descriptor" the configuration applies to the component as a whole.
    String itemDescriptorName = pObject.optString("item-descriptor", null);
    ComponentConfiguration comconf = null;
    if (itemDescriptorName == null) {
      comconf = ComponentConfiguration.create(pComponentName, pDefaultIncludes);
    }
    else {
      comconf = ComponentConfiguration.create(pComponentName, itemDescriptorName, pDefaultIncludes);
    }
    JSONObject properties = pObject.optJSONObject("properties");
    if (properties != null) {
      Iterator propKeys = properties.keys();
      String key = null;
      while (propKeys.hasNext()) {
        key = (String)propKeys.next();
        // Each entry under "properties" must be a JSON object; any other value makes getJSONObject
        // throw JSONException.
        JSONObject prop = properties.getJSONObject(key);
        boolean hidden=false;
        boolean writable=true;
        boolean expand=true;
        String target = null;
        String component = null;
        String propertyCustomizer = null;
        if (prop != null) {
          // Unspecified flags default to visible, writable and expandable, with no target,
          // component or property customizer.
          hidden = prop.optBoolean("hidden", false);
          writable = prop.optBoolean("writable", true);
          expand = prop.optBoolean("expand", true);
          target = prop.optString("target", null);
          component = prop.optString("component", null);
          propertyCustomizer = prop.optString("property-customizer", null);
        }
        comconf.addFilteredProperty(key, hidden, writable, expand, target, component, propertyCustomizer);
      }
    }
    return comconf;
  }
  
  /**
   * This method does the work of actually interrogating the specified repository item and
   * populating the specified parent object with whatever values have been requested.
   * 
   * @param pParsedURI
   * @param pResContainer
   * @param pParent
   * @param pNestingDepth
   * @param pRequest
   * @param pResponse
   * @throws RestException
   * @throws IOException
   */
  protected void createOutputObject(ParsedURI pParsedURI, 
      Object pResContainer, Object pParent, int pNestingDepth,
      DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws RestException, IOException {
    
    // A null container adds nothing, leaving the output container empty.
    if (pResContainer == null) {
      return;
    }
    
    ComponentConfiguration cfc = getComponentConfiguration(pParsedURI, pResContainer, pNestingDepth, pRequest, pResponse);

    // add repositoryId first for repository items
    if (pResContainer instanceof RepositoryItem) {
      // repositoryId is written before, and independently of, the filtering configuration, so no
      // filter can drop or hide it.
      addValueToOutputObject("repositoryId", ((RepositoryItem) pResContainer).getRepositoryId(), pParsedURI, pResContainer, pParent, pNestingDepth, pRequest, pResponse); //$NON-NLS-1$
    }

    // Without configuration every bean property is output. With default includes, configured
    // properties are adjusted and the rest pass unchanged. Otherwise only configured properties
    // are output.
    if (cfc == null) {
      // We do not have a filtering configuration.
      // Here we should just output all of the properties
      // on the object.
      if (isLoggingDebug()) {
        logDebug("No filtering configuration found. Outputting all properties."); //$NON-NLS-1$
      }
      createOutputObjectNoFiltering(pParsedURI, pResContainer, pParent, pNestingDepth, pRequest, pResponse);
    }
    else {
      // if we have filtering configuration and it wants to use it's default behavior,
      // then iterate over all of the properties for the object and determine if they
      // are being affected in anyway by the filtering configurations.
      if (cfc.isDefaultIncludes() && !(pResContainer instanceof ComponentConfiguration)) {
        if (isLoggingDebug()) {
          logDebug("Filtering configuration found. Outputting all properties with filtering applied."); //$NON-NLS-1$
        }
        createOutputObjectWithDefaultIncludes(cfc, pParsedURI, pResContainer, pParent, pNestingDepth, pRequest, pResponse);
      }
      else {
        // if we have filtering configuration but it wants to use it's non-default behavior,
        // we only want to output the properties listed in the filtering configuration.
        if (isLoggingDebug()) {
          logDebug("Filtering configuration found. Outputting only properties specified in filtering configuration."); //$NON-NLS-1$
        }
        createOutputObjectWithoutDefaultIncludes(cfc, pParsedURI, pResContainer, pParent, pNestingDepth, pRequest, pResponse);
      }
    }
  }
  
  /**
   * This is the default action for outputting RepositoryItems
   * where all properties are included and none of them are
   * filtered in any way.  
   * 
   * Iterate over all of the properties for the 
   * specified RepositoryItem without any filtering applied. For each property, add a name-value
   * pair to the root object within the output Object.
   * 
   * Note that when we need to access the properties on a bean, we use the 
   * DynamicPropertyDescriptor.getName() method and NOT the DynamicPropertyDescriptor.getGetterName()
   * method.
   * 
   * @param pParsedURI
   * @param pResContainer
   * @param pParent
   * @param pNestingDepth
   * @param pRequest
   * @param pResponse
   * @throws RestException
   */
  protected void createOutputObjectNoFiltering(ParsedURI pParsedURI, 
      Object pResContainer, Object pParent, int pNestingDepth,
      DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws RestException, IOException
  {
    
    DynamicPropertyDescriptor[] pds = null;
    try {
      // Any introspection failure aborts the whole object with a 500.
      pds = DynamicBeans.getBeanInfo(pResContainer).getPropertyDescriptors();
    }
    catch (IntrospectionException e) {
      throw new RestException(e, pResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    for (int i=0; i<pds.length; i++) {
      try {
        // skip these bad boys
        if ((pResContainer instanceof RepositoryItemReferenceObject || 
             pResContainer instanceof NucleusComponentReferenceObject) &&
            pds[i] != null && pds[i].getName().equals("class")) {
          continue;
        }
        
        if (isLoggingPropertyDebug()) {
          logDebug("Adding property to output: " + pds[i].getName()); //$NON-NLS-1$
        }
        
        NameValuePair pair = BeanUtils.getPropertyNameAndValue(
            pds[i].getName(), pResContainer);
        
        addValueToOutputObject(pair.getName(), pair.getValue(), pParsedURI, 
            pResContainer, pParent, pNestingDepth, pRequest, pResponse);
      }
      catch(PropertyNotFoundException e) {
        if (isLoggingWarning()) {
          logWarning(e.getMessage());
        }
      }
      catch(IllegalArgumentException e) {
        String msg = e.getMessage();
        if (isLoggingWarning()) {
          logWarning("Caught exception trying to access " + pds[i].getName() + 
              " property in " + pResContainer.getClass().getName() + " object. " +
              ((msg == null) ? "" : msg)); //$NON-NLS-1$ //$NON-NLS-2$
        }
      } 
      catch(RuntimeException e) {
        if (isLoggingDebug()) {
          String msg = e.getMessage();
          logDebug("Caught exception trying to access " + pds[i].getName() +  //$NON-NLS-1$
              " property in " + pResContainer.getClass().getName() + " object. " + //$NON-NLS-1$ //$NON-NLS-2$
              ((msg == null) ? "" : msg));    //$NON-NLS-1$
        }
      }  
    }

  }
  
  
  protected void createOutputObjectWithDefaultIncludes(ComponentConfiguration pComponentConfig, ParsedURI pParsedURI, 
      Object pResContainer, Object pParent, int pNestingDepth, 
      DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse)
  throws RestException, IOException {
    
    DynamicPropertyDescriptor[] pds = null; 
    
    try {
      pds = DynamicBeans.getBeanInfo(pResContainer).getPropertyDescriptors();
    }
    catch (IntrospectionException e) {
      throw new RestException(e, pResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }

    // Copies the configured names so removing them does not change the configuration. The names
    // left after the loop are configured properties that the bean does not expose, and they are
    // output afterwards through their configuration.
    HashSet<String> filteredPropertyNames = new HashSet<String>(pComponentConfig.getFilteredProperties().keySet());
    for(DynamicPropertyDescriptor pd : pds) {
      
      filteredPropertyNames.remove(pd.getName());
      PropertyConfiguration pc = pComponentConfig.getFilteredProperty(pd.getName());
      if (pc != null) {
        if (isLoggingPropertyDebug()) {
          logDebug("Adding filtered property to output: " + pd.getName());
        }
        // Hidden properties are dropped even though the bean exposes them.
        if (!pc.isHidden()) {
          outputFilteredProperty(pc, pParsedURI, pResContainer, pParent, pNestingDepth, pRequest, pResponse);
        }
      }
      else {
        if (isLoggingPropertyDebug()) {
          logDebug("Adding non-filtered property to output: " + pd.getName());
        }
        outputNonFilteredProperty(
            pd.getName(), pParsedURI, pResContainer, pParent, pNestingDepth, pRequest, pResponse);
      }
    }
    
    // There may be filtered properties that have not been processed
    // against the properties of the object.
    // Spin through this filtered properties set that remain and handle the filtering
    // accordingly.
    for (String s: filteredPropertyNames) {
      PropertyConfiguration propConfig = pComponentConfig.getFilteredProperty(s);
      
      // Hidden configured properties that the bean lacks are also dropped.
      if (!propConfig.isHidden()) {
        if (isLoggingPropertyDebug()) {
          logDebug("Adding custom filtered property to output: " + s);
        }
        outputFilteredProperty(propConfig, pParsedURI, pResContainer, pParent, pNestingDepth, pRequest, pResponse);
      }
    }
  }
  
  
  protected void createOutputObjectWithoutDefaultIncludes(ComponentConfiguration pComponentConfig, ParsedURI pParsedURI, 
                                                          Object pResContainer, Object pParent, int pNestingDepth,
                                                          DynamoHttpServletRequest pRequest,
                                                          DynamoHttpServletResponse pResponse)
      throws RestException, IOException {

    // Iterate over the filtered properties set and handle the output.
    for (PropertyConfiguration pc : pComponentConfig.getFilteredProperties().values()) {
      // Only configured, non-hidden properties are output; bean properties that are not listed are
      // never read.
      if (!pc.isHidden()) {
        if (isLoggingPropertyDebug()) {
          logDebug("Adding filtered property to output: " + pc.getName());
        }
        outputFilteredProperty(pc, pParsedURI, pResContainer, pParent, pNestingDepth, pRequest, pResponse);
      }
    }
  }


  /**
   * Outputs a property that does not have any filtering applied to it.
   * The method will be to output it without any additional action.
   * 
   * Important Note: the pPropertyName param should be the attribute name of the property
   * and NOT the getter method name of the property. 
   * 
   * @param pPropertyName
   * @param pParsedURI
   * @param pResContainer
   * @param pParent
   * @param pNestingDepth
   * @param pRequest
   * @param pResponse
   * @throws RestException
   * @throws IOException
   */
  protected void outputNonFilteredProperty(String pPropertyName, ParsedURI pParsedURI, 
      Object pResContainer, Object pParent, int pNestingDepth,
      DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) 
  throws RestException, IOException {

    try {
      NameValuePair pair = BeanUtils.getPropertyNameAndValue(pPropertyName, pResContainer);
      addValueToOutputObject(pair.getName(), pair.getValue(), pParsedURI, pResContainer, pParent, pNestingDepth, pRequest, pResponse);
    }
    catch(PropertyNotFoundException e) {
      if (isLoggingWarning()) {
        logWarning(e.getMessage());
      }
    }
  }
  
  /**
   * Outputs a property that does have filtering applied to it.
   * The method will be to look at the PropertyConfiguration and
   * do what it says.
   * 
   * @param pPropertyConfig
   * @param pParsedURI
   * @param pResContainer
   * @param pParent
   * @param pNestingDepth
   * @param pRequest
   * @param pResponse
   * @throws RestException
   * @throws IOException
   */
  protected void outputFilteredProperty(PropertyConfiguration pPropertyConfig, ParsedURI pParsedURI, 
      Object pResContainer, Object pParent, int pNestingDepth,
      DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) 
  throws RestException, IOException {
    
    // The configuration decides how the value is obtained, so the property name written out is the
    // configured name.
    Object value = BeanUtils.getFilteredPropertyValue(pPropertyConfig, pResContainer, pRequest, pResponse);
    addValueToOutputObject(pPropertyConfig.getName(), value, pParsedURI, pResContainer, pParent, pNestingDepth, pRequest, pResponse);
  }
  
  /**
   * Return the root portion of a URI that will be used on all Dynamo REST URIs.
   * @param pRequest
   * @return
   */
  protected String getReferenceStringRoot(DynamoHttpServletRequest pRequest) {
    StringBuffer buf = new StringBuffer(getHostAndPortString(pRequest));
    String contextPath = pRequest.getContextPath();
    if (StringUtils.isBlank(contextPath)) {
      contextPath = RestPipelineServlet.REST_CONTEXT_ROOT;
    }
    buf.append(contextPath);
    return buf.toString();
  }
  
  /**
   * If we have access to the REST-specific information for the DynamoRepository
   * this item was retrieved from, generate a URI that can be used to reference
   * this RepositoryItem in a subsequent REST request.
   * 
   * This method is responsible for returning a string representing the portion
   * of that URI that defines the DynamoRepository and Item that this RepositoryItem
   * comes from *** as well as the URI that needs to be accessed to retrieve
   * the such an object from the repository ***.
   * 
   * @param pItem
   * @return a String to be added to a JSON representation
   */
  protected String getRepositoryItemReferenceString(RepositoryItem pItem,
                                                    DynamoHttpServletRequest pRequest,
                                                    DynamoHttpServletResponse pResponse)
   throws RestException {
    
    StringBuffer buf = new StringBuffer();
    
    try {
      buf.append(getReferenceStringRoot(pRequest));
      buf.append(RestPipelineServlet.REPOSITORY_SERVLET_PATH);
      
      // Builds root + repository servlet path + "<repository path>/<item descriptor>/<repository
      // id>".
      buf.append(((GenericService)pItem.getRepository()).getAbsoluteName()).
      append("/");
      buf.append(pItem.getItemDescriptor().getItemDescriptorName()).
      append("/");
      buf.append(pItem.getRepositoryId());
    }
    catch (RepositoryException e) {
      throw new RestException(e, pResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    return buf.toString();
  }

  /**
   * If we have access to the REST-specific information for the ComponentResolver
   * this item was retrieved from, generate a URI that can be used to reference
   * this Component in a subsequent REST request.
   * 
   * This method is responsible for returning a string representing the portion
   * of that URI that defines the ComponentResolver and Component that this GenericService
   * comes from *** as well as the URI that needs to be accessed to retrieve
   * the such an object from the ComponentResolver ***.
   * 
   * @param pService
   * @return a String to be added to a JSON representation
   */
  protected String getNucleusComponentReferenceString(GenericService pService,
                                                      DynamoHttpServletRequest pRequest,
                                                      DynamoHttpServletResponse pResponse) {
    
    StringBuffer buf = new StringBuffer(getReferenceStringRoot(pRequest));
    
    // Builds root + bean servlet path + the component's absolute name, for example root + servlet
    // path + "/my/Comp".
    buf.append(RestPipelineServlet.BEAN_SERVLET_PATH);
    buf.append(pService.getAbsoluteName());
    
    return buf.toString();
  }
  
  /**
   * If we have access to the REST-specific information for the DynamoRepository
   * this RepositoryItem that owns this property was retrieved from, generate a URI that can be used to reference
   * this RepositoryItem in a subsequent REST request.
   * 
   * This method is responsible for returning a string representing the portion
   * of that URI that defines the DynamoRepository and item property that this 
   * RepositoryItem property comes from *** as well as the URI that needs to be accessed to retrieve
   * the such an object from the repository ***.
   * 
   * @param pItem
   * @param pPropertyName
   * @return a String to be added to a JSON representation
   */
  protected String getRepositoryItemPropertyReferenceString(RepositoryItem pItem,
                                                            String pPropertyName,
                                                            DynamoHttpServletRequest pRequest,
                                                            DynamoHttpServletResponse pResponse)
   throws RestException {
    
    // Extends the item reference by "/<property name>".
    StringBuffer buf = new StringBuffer(getRepositoryItemReferenceString(pItem, pRequest, pResponse));
    buf.append("/").append(pPropertyName);
    
    return buf.toString();
  }

  /**
   * If we have access to the REST-specific information for the ComponentResolver
   * this GenericService that owns this property was retrieved from, generate a URI that can be used to reference
   * this Component in a subsequent REST request.
   * 
   * This method is responsible for returning a string representing the portion
   * of that URI that defines the ComponentResolver and item property that this 
   * Component property comes from *** as well as the URI that needs to be accessed to retrieve
   * the such an object from the ComponentResolver ***.
   * 
   * @param pService
   * @param pPropertyName
   * @return a String to be added to a JSON representation
   */
  protected String getNucleusComponentPropertyReferenceString(GenericService pService,
                                                              String pPropertyName,
                                                              DynamoHttpServletRequest pRequest,
                                                              DynamoHttpServletResponse pResponse) {
    
    // Extends the component reference by "/<property name>".
    StringBuffer buf = new StringBuffer(getNucleusComponentReferenceString(pService, pRequest, pResponse));
    buf.append("/").append(pPropertyName);
    
    return buf.toString();
  }

  protected String getHostAndPortString(DynamoHttpServletRequest pRequest) {
    StringBuffer buf = new StringBuffer();
    
    // A null request yields an empty string.
    if (pRequest != null) {
      String serverName = pRequest.getServerName();
      
      int serverPort = pRequest.getServerPort();
      
      String scheme = pRequest.getScheme();
      if (!StringUtils.isBlank(scheme) && !StringUtils.isBlank(serverName)) {
        buf.append(scheme).append("://").append(serverName);
        // The port is appended for any positive value, including a scheme's usual port.
        // Non-positive values are left out.
        if (serverPort > 0) {
          buf.append(":").append(serverPort);
        }
      }
    }
    return buf.toString();
  }
  
  protected boolean enableShowRESTPaths() {
    // A request control parameter overrides the configured showRESTPaths value for this request.
    return getBooleanControlParam(ParameterContext.SHOW_PROPERTY_PATHS, isShowRESTPaths());
  }
  
  protected boolean getBooleanControlParam(String pName, boolean pDefault) {
    
    boolean value = pDefault;
    if (pName == null) {
      return value;
    }
    Map<String, Object> controlParams = ParameterContext.getParameterContext().getControlParameters();
    if (controlParams != null && controlParams.get(pName) != null) {
      Object obj = controlParams.get(pName);           
      if (obj instanceof String) {
        // Only the string "true" (any case) yields true. Any other string yields false rather than
        // the default, and non-String values leave the default in place.
        value = Boolean.valueOf((String)obj).booleanValue();
      }
    }
    
    return value;
  }
  
  protected String getStringControlParam(String pName) {
    
    String value = null;
    if (pName == null) {
      return value;
    }
    Map<String, Object> controlParams = ParameterContext.getParameterContext().getControlParameters();
    if (controlParams != null && controlParams.get(pName) != null) {
      Object obj = controlParams.get(pName);           
      // Non-String parameter values are ignored and give null.
      if (obj instanceof String) {
        value = (String)obj;
      }
    }
    
    return value;
  }
  
  /**
   * This class is used as a wrapper around RepositoryItems when adding them
   * to an output object.
   */
  public class RepositoryItemReferenceObject {
    
    /**
     * Instances need an enclosing customizer because this is an inner, non-static class. Its
     * getters are the properties output for a referenced item when no filter applies.
     */
    private String mAtgRestComponentPath;
    private String mAtgRestItemDescriptor;
    private String mAtgRestRepositoryId;

    public void setAtgRestComponentPath(String pAtgRestComponentPath) {
      mAtgRestComponentPath = pAtgRestComponentPath;
    }

    public String getAtgRestComponentPath() {
      return mAtgRestComponentPath;
    }

    public void setAtgRestItemDescriptor(String pAtgRestItemDescriptor) {
      mAtgRestItemDescriptor = pAtgRestItemDescriptor;
    }

    public String getAtgRestItemDescriptor() {
      return mAtgRestItemDescriptor;
    }

    public void setAtgRestRepositoryId(String pAtgRestRepositoryId) {
      mAtgRestRepositoryId = pAtgRestRepositoryId;
    }

    public String getAtgRestRepositoryId() {
      return mAtgRestRepositoryId;
    }
  }
  
  /**
   * This class is used as a wrapper around GenericServices when adding them
   * to an output object.
   */
  public class NucleusComponentReferenceObject {
    /**
     * Instances need an enclosing customizer because this is an inner, non-static class. Its
     * single path property is what gets output for a referenced component.
     */
    private String mAtgRestComponentPath;
    
    public void setAtgRestComponentPath(String pAtgRestComponentPath) {
      mAtgRestComponentPath = pAtgRestComponentPath;
    }
    
    public String getAtgRestComponentPath() {
      return mAtgRestComponentPath;
    }
  }
}
