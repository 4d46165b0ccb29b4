package atg.rest.filtering;

import atg.core.util.StringUtils;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;
import atg.rest.Messages;
import atg.rest.RestConfiguration;
import atg.rest.RestInitializationException;
import atg.rest.resolver.ComponentResolver;
import atg.xml.XMLFile;
import atg.xml.XMLFileException;
import atg.xml.tools.LoggingErrorHandler;
import atg.xml.tools.XMLToDOMParser;
import atg.xml.tools.XMLToolsFactory;

import java.io.InputStream;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;

/**
 * <blockquote>
 * <p>Parses property filtering rules from XML configuration files.</p>
 * <p>Each property filter rule accepts the following attributes:</p>
 * <ul>
 * <li>Name: Name of the property being filtered. REQUIRED.</li>
 * <li>hidden: Set this to true to indicate this property will be hidden from all REST clients. OPTIONAL. Default is false.</li>
 * <li>writable: Set this to true to indicate this property may be written by PUT/POST requests from REST clients. OPTIONAL. Default is false.</li>
 * <li>target: If given, specifies the dot-delimited path of the target object to expose as output. OPTIONAL. No default value.</li>
 * <li>component: Name of the component that defines the property.
 *     Use this attribute when the component that defines the property is different from the component which has the filtering configured.
 *     For example, use this attribute when defining the hidden attribute on the profileRequestProcessor property of globalConfig,
 *     which means the PropertyConfiguration for that property is ignored in lieu of the configuration on ProfileRequestProcessor itself.
 * <li>property-customizer: Fully qualified classname of the RestPropertyCustomizer instance that should be used to customize the property value.</li>
 * </ul>
 * <p>
 * Accepts the following properties:
 * <ul>
 * <li>configurationFiles: List of XML files containing filter rules.</li>
 * </ul>
 * </p>
 * </blockquote>
 */
public class FilteringManager
  extends GenericService {

  /**
   * Class version string
   */
  public static String CLASS_VERSION =
      "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/filtering/FilteringManager.java#2 $$Change: 651448 $";

  /**
   * XML Configuration DTD Constants
   */
  private final String COMPONENT = "component";
  /**
   * These element and attribute names must match the filtering XML exactly. Renaming one silently
   * stops the matching entries from being read.
   */
  private final String PROPERTY = "property";
  private final String ITEM_DESCRIPTOR = "item-descriptor";
  private final String NAME = "name";
  private final String DEFAULT_INCLUDE = "default-include";
  private final String HIDDEN = "hidden";
  private final String WRITABLE = "writable";
  private final String TARGET = "target";
  private final String PROPERTY_CUSTOMIZER = "property-customizer";
  private final String DEPTH = "depth";

  private final String EXPAND = "expand";
  /**
   * Map of filtered component configurations
   *      mFilteredComponents
   *      The hashmap holds component configuration entries 
   *      keyed off of the name of the component 
   */
  private HashMap <String, ComponentConfiguration>mFilteredComponents = 
    new HashMap<String, ComponentConfiguration>(11);
  
  /**
   * @return mFilteredComponents
   */
  public HashMap<String, ComponentConfiguration> getFilteredComponents() {
    // The live map is returned, so external changes persist until the next start or stop clears
    // it.
    return mFilteredComponents;
  }
  
  /**
   * List of configuration files to parse
   */
  private XMLFile[] mConfigurationFiles = null;
  /**
   * @return configurationFiles
   */
  public XMLFile[] getConfigurationFiles() {
    return mConfigurationFiles;
  }
  /**
   * @param pConfigurationFiles 
   *          the new value for configurationFiles
   */
  public void setConfigurationFiles(XMLFile[] pConfigurationFiles) {
    mConfigurationFiles = pConfigurationFiles;
  }

  //-------------------------------------
  /** 
   * ignoreExpandableOutputForSpecificClasses:
   *          True indicates that the output for nested object should be expandable.
   *          False indicates expandable output depends on the object's class
   */
  private boolean mIgnoreExpandableOutputForSpecificClasses = false;
   /**
   * @return ignoreExpandableOutputForSpecificClasses
   */
  public boolean getIgnoreExpandableOutputForSpecificClasses() {
    return mIgnoreExpandableOutputForSpecificClasses;
  }
  
  /**
   * @param pIgnoreExpandableOutputForSpecificClasses
   */
  public void setIgnoreExpandableOutputForSpecificClasses(boolean pIgnoreExpandableOutputForSpecificClasses) {
    this.mIgnoreExpandableOutputForSpecificClasses = pIgnoreExpandableOutputForSpecificClasses;
  }
  
  private XMLToolsFactory mXMLToolsFactory;
  
  /**
   * Setter mutator for XMLToolsFactory.
   * @param pXMLToolsFactory the factory used to parse the XML.
   */
  public void setXMLToolsFactory(XMLToolsFactory pXMLToolsFactory) {
    this.mXMLToolsFactory = pXMLToolsFactory;
  }

  public XMLToolsFactory getXMLToolsFactory() {
    return mXMLToolsFactory;
  }

  
  private XMLToDOMParser mXMLToDOMParser = null;
  /**
   * @return XMLToDOMParser
   */
  public XMLToDOMParser getXMLToDOMParser() {
    if(mXMLToDOMParser == null){
      // The parser is created lazily on first use. If no XMLToolsFactory was set, this throws
      // NullPointerException instead of returning null.
      mXMLToDOMParser = mXMLToolsFactory.createXMLToDOMParser();
    }
    return mXMLToDOMParser;
  }
  //-------------------------------------
  /** 
   * NonExpandableClassesList :
   *          A list containing classes that should not be expanded.
   */
  private String[] mNonExpandableClassesList = null;
  
  /**
   * @param pNonExpandableClassesList
   */
  public void setNonExpandableClassesList(String[] pNonExpandableClassesList) {
    this.mNonExpandableClassesList = pNonExpandableClassesList; 
  }
  
  /**
   * @return NonExpandableClassesList
   */
  public String[] getNonExpandableClassesList() {
    return mNonExpandableClassesList;
  }

  public ComponentConfiguration getFilteredComponent(String pComponentName) {
    // Plain configurations are stored under "name" or "name:depth". Repository configurations are
    // stored under "name:descriptor" or "name:descriptor:depth", so callers must build the same
    // key.
    return getFilteredComponents().get(pComponentName);
  }

  /**
   * Create the map of filter configurations
   */
  @Override
public void doStartService()
    throws ServiceException {
    if(isLoggingDebug()){
      logDebug("Starting FilteringManager");
    }
    // The map is cleared before parsing so that a restart does not keep entries from files that
    // were removed. When no files are configured, the service starts with an empty map.
    mFilteredComponents.clear();
    XMLFile[] configurationFiles = getConfigurationFiles();
    if(configurationFiles != null && configurationFiles.length > 0){
      initializeConfiguration(configurationFiles);
    }
  }
    
  /**
   * Clear the configuration
   */
  @Override
public void doStopService() throws ServiceException{
    if(isLoggingDebug()){
      logDebug("Stopping FilteringManager");
    }
    mFilteredComponents.clear();
  }
  
  //-------------------------------------
  /**
   * Parses the configuration XML file(s) and creates the map of
   * ComponentFilterConfiguration(s)
   * @param pXMLFile
   */
  protected void initializeConfiguration(XMLFile[] pXMLFile) throws ServiceException {
    
   // The null check only helps if the factory returns null; a missing factory fails inside
   // getXMLToDOMParser instead.
   XMLToDOMParser p = getXMLToDOMParser();
   if (p == null) {
     // Can't do anything until we get a valid parser
     throw new ServiceException(Messages.getString("FilteringManager.InvalidXMLParser"));
   }
    
   ErrorHandler errHandler = new LoggingErrorHandler(this);
   
   Document document = null;
   
   for (int i = 0 ; i < pXMLFile.length ; i++) {
     try {
       pXMLFile[i].setErrorHandler(errHandler);
        
       InputStream in = pXMLFile[i].getAsStream();
        
       // The stream is closed after parsing, whether it succeeds or fails.
       try (in) {
         // Any parse failure stops startup with a ServiceException, and configurations added from
         // earlier files stay in the map.
         document = p.parse(in, true, errHandler);
         if(isLoggingDebug()){
           logDebug("Filtering configuration document contents:\n" + document.toString());
         }
       } catch (Exception e) {
         if(isLoggingError()){
           logError(e);
         }
         throw new ServiceException(e);
       }
     } catch (XMLFileException fileException) {
       if(isLoggingError()){
         logError(fileException);
       }
       // A file-access failure skips this file after logging; later files are still read and
       // the service start does not fail.
       continue;
     }
     
     // Files are processed in order, so a later file overwrites earlier entries that share the
     // same key.
     addComponentConfiguration(document);
   }
  }

  //-------------------------------------
  /**
   * Parses the individual component elements and populates the getFilteredComponents()
   * @param pDocument
   *        The parsed XML configuration document
   * @throws ServiceException 
   */
  protected void addComponentConfiguration(Document pDocument) throws ServiceException  {
    
    if(pDocument == null){
      return;
    }
    
    /**
     * Locate the appropriate Resolver for the supplied
     * element. DefaultComponentResolver is used if it is defined,
     * otherwise the RestResolver is used as a default.
     */
    ComponentResolver componentResolver = (RestConfiguration.getRestConfiguration().getDefaultComponentResolver());
    
    if(componentResolver == null){
      // If neither resolver is available, componentResolver is null and the first item-descriptor
      // lookup throws NullPointerException.
      componentResolver = (ComponentResolver)resolveName("/atg/rest/resolver/RestResolver");
    }
    
    // This searches descendants at any depth, so nested component elements are picked up as well.
    NodeList components = pDocument.getDocumentElement().getElementsByTagName(COMPONENT);
    
    int size = components.getLength();
    
    for (int j = 0 ; j < size ; j++) {
      
      Element componentElement = (Element)components.item(j);
      
      String componentName = componentElement.getAttribute(NAME);
      
      /**
       * If there exists any item-descriptor elements
       * then resolve the component and look for the
       * item descriptor name
       */
      NodeList itemDescriptors = componentElement.getElementsByTagName(ITEM_DESCRIPTOR);
      
      if(itemDescriptors != null  
          && itemDescriptors.getLength() > 0){
        Object component = componentResolver.findComponent(componentName);
        // A component that cannot be resolved, or that is not a Repository, is skipped without any
        // log entry, and its item-descriptor rules are dropped.
        if(component != null
            && component instanceof Repository){
          if(isLoggingDebug()){
            logDebug("Adding configuration for repository " + componentName);
          }
          addItemDescriptorConfiguration(componentElement, component, itemDescriptors);
        }
      }
      else{
        // An absent or unrecognised value parses as false, so a missing default-include attribute
        // means exclude by default. This is the opposite of ComponentConfiguration's own default.
        boolean defaultInclude = Boolean.parseBoolean(componentElement.getAttribute(DEFAULT_INCLUDE));
        
        String depth = componentElement.getAttribute(DEPTH);

        ComponentConfiguration cfc = ComponentConfiguration.create(componentName, defaultInclude);
        if(!StringUtils.isBlank(depth)){
          // A non-numeric depth throws NumberFormatException, which is not caught here and aborts
          // startup. For example, depth "2" on component "/a/B" gives the key "/a/B:2".
          cfc.setDepth(Integer.valueOf(depth));
          mFilteredComponents.put(componentName+':'+depth ,cfc);
        }
        else {
          mFilteredComponents.put(componentName, cfc);
        }
        
        if(isLoggingDebug()){
          logDebug("Adding configuration for "+ componentName + " default_include: " + defaultInclude);
        }
        
        // This finds property elements at any depth under the component element.
        NodeList properties = componentElement.getElementsByTagName(PROPERTY);
        
        addPropertyConfiguration(properties, cfc);
      }
    }
  }
  
  //-------------------------------------
  /**
   * Parses the properties from the item descriptor element(s) 
   * and adds them to the collection of properties that
   * are to be filtered. 
   *  
   * @param pComponentElement
   *                 The parent component element
   * @param pComponent
   *                 The repository component
   * @param pItemDescriptors
   *                 DOM element for the item descriptors
   *                 that were configured for this repository component
   * @throws ServiceException 
   */
  protected void addItemDescriptorConfiguration(Element pComponentElement
                                                , Object pComponent
                                                , NodeList pItemDescriptors) throws ServiceException{
    ComponentConfiguration cfc;
    String componentName = pComponentElement.getAttribute(NAME);
    boolean defaultInclude = Boolean.parseBoolean(pComponentElement.getAttribute(DEFAULT_INCLUDE));
    
    int iDescSize = pItemDescriptors.getLength();
    
    for(int k = 0; k < iDescSize; k++){
      
      Element itemDescriptor = (Element)pItemDescriptors.item(k);
      String itemDescName = itemDescriptor.getAttribute(NAME);
      
      String depth = itemDescriptor.getAttribute(DEPTH);

      // One configuration is created for each item descriptor. All of them share the component's
      // default-include value.
      cfc = ComponentConfiguration.create(componentName, itemDescName, defaultInclude);
      if(!StringUtils.isBlank(depth)){
        cfc.setDepth(Integer.valueOf(depth));
        mFilteredComponents.put(componentName + ':' + itemDescName + ':' + depth,cfc);
      }
      else {
        mFilteredComponents.put(componentName + ':' + itemDescName,cfc);
      }
      
      if(isLoggingDebug()){
        logDebug("Adding item descriptor configuration for " + itemDescName);
      }
      
      try{
        RepositoryItemDescriptor rid = ((Repository)pComponent).getItemDescriptor(itemDescName);
        // An unknown descriptor name aborts startup, but this happens only after the configuration
        // has already been put into the map.
        if(rid == null){
            throw new ServiceException(Messages.getString("FilteringManager.InvalidItemDescriptorName")+" "+itemDescName );
        }
      }
      catch(RepositoryException repositoryException){
        // A lookup failure aborts startup, as an unknown descriptor name does.
        throw new ServiceException(repositoryException);
      }
      
      // Only the properties under this item descriptor are read, so each descriptor keeps its own
      // separate rule set.
      NodeList properties = itemDescriptor.getElementsByTagName(PROPERTY);
      
      addPropertyConfiguration(properties, cfc);   
    }
  }
  
  //-------------------------------------
  /**
   * Parses the properties and adds them to the collection of
   * properties to be filtered
   *  
   * @param pProperties
   *                 DOM List of property elements
   * @param pComponentFilteringConfiguration
   *                 The configuration to which the properties are to be added.
   *                 This can be for a repository component or for any other component
   * @throws ServiceException 
   */
  protected void addPropertyConfiguration(NodeList pProperties
                                          ,ComponentConfiguration pComponentFilteringConfiguration)
                                              throws ServiceException{
    
    int propSize = pProperties.getLength();

    for(int i = 0 ; i < propSize; i++){
      
      Element property = (Element)pProperties.item(i);
      String propName = property.getAttribute(NAME);
      boolean hidden = Boolean.parseBoolean(property.getAttribute(HIDDEN));
      boolean writable =Boolean.parseBoolean(property.getAttribute(WRITABLE));
      String    target = property.getAttribute(TARGET);
      String componentName = property.getAttribute(COMPONENT);
      String propertyCustomizer = property.getAttribute(PROPERTY_CUSTOMIZER);
      String expandStr= property.getAttribute(EXPAND);
      // A missing expand attribute means true. Any non-blank value other than "true", ignoring
      // case, means false.
      boolean expand = StringUtils.isBlank(expandStr) ? true : Boolean.parseBoolean(expandStr);
      if(isLoggingDebug()){
        logDebug("Adding property configuration for "+ propName
            + " hidden: " + hidden
            + " writable: " + writable
            + " target: " + target
            + " componentName: " + componentName
            + " propertyCustomizer: " + propertyCustomizer);  
        
      } 
      
      try {
        // A customizer class that fails to load is turned into a ServiceException, and
        // configuration loading stops.
        pComponentFilteringConfiguration.addFilteredProperty(propName, hidden, writable, expand, target, componentName, propertyCustomizer);
      } 
      catch (RestInitializationException cee) {
        throw new ServiceException(cee);
      }  
    }

  }
}
