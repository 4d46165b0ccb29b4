package atg.rest.filtering;

import atg.core.util.StringUtils;
import atg.rest.RestInitializationException;

import java.util.HashMap;
import java.util.Map;

/**
 * Encapsulates the configuration of what is to be filtered for a REST component
 */
public class ComponentConfiguration{
  /**
   * Class version string
   */
  public static String CLASS_VERSION =
      "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/filtering/ComponentConfiguration.java#2 $$Change: 651448 $";

  //-------------------------------------
  /** 
   * FilteredProperties:
   *          Container for the list of properties configured 
   *          for filtering, defined in the filtering configuraton files.
   */
  private Map<String, PropertyConfiguration> mFilteredProperties = new HashMap<String, PropertyConfiguration>();
  /**
   * @return mFilteredProperties
   */
  public Map<String, PropertyConfiguration> getFilteredProperties() {
    // The live map is returned, not a copy, so callers that add or remove entries change this
    // configuration directly. Entries are keyed by property name, and a later entry with the same
    // name replaces an earlier one.
    return mFilteredProperties;
  }
  //-------------------------------------
  /**
   * name:
   *        The configured name of the component to be filtered.
   */
  private String mName = null;
  /**
   * @return name
   */
  public String getName() {
    return mName;
  }
  /**
   * @param pName 
   *           the new value for name
   */
  public void setName(String pName) {
    mName = pName;
  }

  //-------------------------------------
  /**
   * DefaultIncludes:
   *                Denotes if the properties of this component
   *                are included by default or the default is 
   *                to exclude all and only include the 
   *                configured ones. 
   *                True denotes "include" by default.
   */
  private boolean mDefaultIncludes = true;
  /**
   * @return defaultIncludes
   */
  public boolean isDefaultIncludes() {
    return mDefaultIncludes;
  }
  /**
   * @param pDefaultIncludes 
   *      the new value for defaultIncludes
   */
  public void setDefaultIncludes(boolean pDefaultIncludes) {
    mDefaultIncludes = pDefaultIncludes;
  }

  //-------------------------------------
  /**
   * Repository:
   *        Indicates whether or not this is a Repository item descriptor
   *        which dictates whether or not the ItemDescriptorName attribute
   *        needs to be validated.
   */
  private boolean mRepository = false;
  /**
   * @return repository
   */
  public boolean isRepository() {
    return mRepository;
  }
  /**
   * @param pRepository 
   *            the new value for repository
   */
  public void setRepository(boolean pRepository) {
    mRepository = pRepository;
  }

  //-------------------------------------
  /**
   * ItemDescriptorName:
   *                The ItemDescriptor represented by this entry.
   *                This value is not used if the repositoryItemDescriptor
   *                indicator is false. 
   */
  private String mItemDescriptorName = null;
  /**
   * @return ItemDescriptorName
   */
  public String getItemDescriptorName() {
    return mItemDescriptorName;
  }
  /**
   * @param pItemDescriptorName
   *       the new value for ItemDescriptorName
   */
  public void setItemDescriptorName(String pItemDescriptorName) {
    mItemDescriptorName = pItemDescriptorName;
  }

//-------------------------------------
  /**
   * Depth:
   *                The depth for this configuration.
   */
  private int mDepth;
  
  
  /**
   * Setting a depth also raises the depth-set flag, so a depth of 0 can be told apart from a depth
   * that was never configured. The flag stays raised until setDepthSet(false) is called.
   */
  public void setDepth(int pDepth) {
    mDepth = pDepth;
    setDepthSet(true);
  }
  
  /**
   * @return depth
   */
  public int getDepth() {
    // This returns 0 when no depth was configured; check isDepthSet() before treating 0 as a real
    // depth.
    return  this.mDepth;
  }
  
  /**
   * A flag to distinguish whether depth was set before
   */
  private boolean mDepthSet;
  
  /**
   * This changes only the flag, never the stored depth, so clearing it leaves the old depth value
   * in place.
   */
  public void setDepthSet(boolean pDepthSet) {
    this.mDepthSet=pDepthSet;
  }
  
  public boolean isDepthSet() {
    return this.mDepthSet;
  }
//-------------------------------------
  /**
   * Factory method to create a new instance of this object.
   * 
   * @param pRestComponentName
   *             The name of the REST component to filter.
   * @param pDefaultFiltering
   *             Denotes whether the properties of the configured
   *             component are included by default.
   *             
   * @return new ComponentConfiguration
   */
  public static ComponentConfiguration create(String pRestComponentName,
                                              boolean pDefaultFiltering){
    // The result is a plain component configuration. The repository flag stays false and the item
    // descriptor name stays null.
    return new ComponentConfiguration(pRestComponentName,
                                      pDefaultFiltering);
  }
  
  /**
   * Factory method to create a new instance of a repository item descriptor
   * configuration.
   *  
   * @param pRestComponentName
   *            The name of the REST component to filter.
   * @param pItemDescriptorName
   *            The Name of the ItemDescriptor represented by
   *            this entry.
   *            
   * @return new ComponentConfiguration
   */
  public static ComponentConfiguration create(String pRestComponentName,
                                              String pItemDescriptorName,
                                              boolean pDefaultFiltering){
    // The result is always marked as a repository item descriptor configuration, even when the
    // item descriptor name is null or blank.
    return new ComponentConfiguration(pRestComponentName
                                      ,pItemDescriptorName
                                      ,pDefaultFiltering);
  }
  
  //-------------------------------------
  /**
   * Constructs the representation of a configuration for this component
   * 
   * @param pRestComponentName
   *             The REST name of this component
   */
  protected ComponentConfiguration(String pRestComponentName,
                                   boolean pDefaultFiltering){
    setName(pRestComponentName);
    setDefaultIncludes(pDefaultFiltering);
  }
  
  /**
   * Constructs the representation of a configuration for a component
   * which is a repositoryItemDescriptor
   * 
   * @param pRestComponentName
   *             The REST name of this component
   * @param pItemDescriptorName 
   *            The Name of the repository item
   *             descriptor for this filter configuration instance
   */
  protected ComponentConfiguration(String pRestComponentName
                                   ,String pItemDescriptorName
                                   ,boolean pDefaultFiltering){
    // The name, descriptor and default-include values are stored as given, with no blank check.
    // Only the repository flag is forced to true.
    setName(pRestComponentName);
    setItemDescriptorName(pItemDescriptorName);
    setDefaultIncludes(pDefaultFiltering);
    setRepository(true);
  }
    
  //-------------------------------------
  /**
   * Adds a property configured for this component
   * 
   * @param pPropertyName
   *                The name of the property configured for this component
   * @param pIsHidden
   *                Denotes whether the property is hidden for REST
   *                or not
   * @param pIsWritable
   *                Denotes whether the property is writable or not
   *                for REST
   * @param pTarget
   *                The Depth of the object to be filtered. Either its x amount of levels
   *                in and if 0 means this level and otherwise the expanded target
   *                to be filtered at as a dot delimited string for when the depth
   *                is non-zero
   *                
   * @param pComponentName
   *      Configured in case where the component name for the configured
   *      property type is not the componetName that has the filtering
   *      configured. For example if the component is globalConfig, and
   *      one of its properties is profileRequestModifier then the configured
   *      component name would be "/atg/userprofiling/ProfileRequestModifier"
   *
   * @param pPropertyCustomizer Class name that customizes
   *        the value of a property.
   *        
   * @exception RestInitializationException if there is an issue in initializing the RestPropertyCustomizer, if one is configured
   */
  public void addFilteredProperty(String pPropertyName,
                                     boolean pIsHidden,
                                     boolean pIsWritable,
                                     String pTarget,
                                     String pComponentName,
                                     String pPropertyCustomizer)
                                       throws RestInitializationException {
    
    // This overload always passes expand as true, which matches the default used when the XML
    // omits the expand attribute.
    addFilteredProperty(pPropertyName, pIsHidden, pIsWritable, true, pTarget, pComponentName, pPropertyCustomizer);
  }
  
  /**
   * Adds a property configured for this component
   * 
   * @param pPropertyName
   *                The name of the property configured for this component
   * @param pIsHidden
   *                Denotes whether the property is hidden for REST
   *                or not
   * @param pIsWritable
   *                Denotes whether the property is writable or not
   *                for REST
   * @param pIsExpand
   *                Denotes whether the property is expanded or not
   *                for REST
   * @param pTarget
   *                The Depth of the object to be filtered. Either its x amount of levels
   *                in and if 0 means this level and otherwise the expanded target
   *                to be filtered at as a dot delimited string for when the depth
   *                is non-zero
   *                
   * @param pComponentName
   *      Configured in case where the component name for the configured
   *      property type is not the componetName that has the filtering
   *      configured. For example if the component is globalConfig, and
   *      one of its properties is profileRequestModifier then the configured
   *      component name would be "/atg/userprofiling/ProfileRequestModifier"
   *
   * @param pPropertyCustomizer Class name that customizes
   *        the value of a property.
   *        
   * @exception RestInitializationException if there is an issue in initializing the RestPropertyCustomizer, if one is configured
   */
  public void addFilteredProperty(String pPropertyName,
                                  boolean pIsHidden,
                                  boolean pIsWritable,
                                  boolean pIsExpand,
                                  String pTarget,
                                  String pComponentName,
                                  String pPropertyCustomizer)
                                    throws RestInitializationException {

    // Blank target, component and customizer strings are stored as null, so readers can test for
    // null alone. The property name is not checked, so a blank or null name becomes a key like any
    // other. If the customizer class fails to load, the exception propagates before put runs, and
    // the map keeps any earlier entry for that name.
    mFilteredProperties.put(pPropertyName
                            , new PropertyConfiguration(pPropertyName
                                                           , pIsHidden
                                                           , pIsWritable
                                                           , pIsExpand
                                                           , StringUtils.isBlank(pTarget) ? null : pTarget
                                                           , StringUtils.isBlank(pComponentName) ? null : pComponentName
                                                           , StringUtils.isBlank(pPropertyCustomizer) ? null : pPropertyCustomizer));
  }
  
  /**
   * Gets a property configuration object, if one exists.
   * 
   * @param pPropertyName
   *                 The property name for which to return the instance  
   *                 
   * @return propertyConfiguration
   */
  public PropertyConfiguration getFilteredProperty(String pPropertyName){
    // This returns null both when the property was never configured and when it was stored under a
    // different case, because lookup uses exact string keys.
    return getFilteredProperties().get(pPropertyName);
  }
  
}
