package atg.rest.filtering;

import atg.core.util.StringUtils;
import atg.rest.Messages;
import atg.rest.RestInitializationException;

/**
 * Encapsulates the configuration of what is to be filtered for a REST Property.
 */
public class PropertyConfiguration {
  /**
   * Class version string
   */
  public static String CLASS_VERSION =
      "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/filtering/PropertyConfiguration.java#2 $$Change: 651448 $";

  //-------------------------------------
  /**
   * name:
   *        Name of the property to be filtered out. This name
   *        is case specific.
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
   *            the new value for name
   */
  public void setName(String pName) {
    // Property lookup uses this name exactly as given, with case kept, and the value is not
    // validated.
    mName = pName;
  }
//-------------------------------------
  /**
   * expand:
   *        Denotes whether the value should be returned 
   *        wrapped as expandable="true" when it is multiple levels deep.
   *        Defaults to true.
   */
  private boolean mExpand = true;
  /**
   * @return mExpand
   */
  public boolean isExpand() {
    return mExpand;
  }
  
  /**
   * @param pExpand
   *            the new value for expand
   */
  public void setExpand(boolean pExpand) {
    mExpand = pExpand;
  }
  //-------------------------------------
  /**
   * hidden:
   *        Indicates if the property is hidden for REST 
   */
  private boolean mHidden = false;
  /**
   * @return hidden
   */
  public boolean isHidden() {
    return mHidden;
  }
  /**
   * @param pHidden 
   *            the new value for hidden
   */
  public void setHidden(boolean pHidden) {
    mHidden = pHidden;
  }
  //-------------------------------------
  /**
   * writable:
   *        Indicates if the property is writable for REST 
   *        or not.
   */
  private boolean mWritable = false;
  /**
   * @return writable
   */
  public boolean isWritable() {
    return mWritable;
  }
  /**
   * @param pWritable 
   *            the new value for writable
   */
  public void setWritable(boolean pWritable) {
    mWritable = pWritable;
  }
 
  //-------------------------------------
  /**
   * target:
   *        The Target level that defaults to no filtering 
   *        unless os specified. Default will be no-filtering
   *        indicated if a target is not identified.
   */
  private String mTarget = null;
  /**
   * @return target
   */
  public String getTarget() {
    return mTarget;
  }
  /**
   * @param pTarget 
   *            the new value for target
   */
  public void setTarget(String pTarget) {
    mTarget = pTarget;
  }
  //-------------------------------------
  /**
   * component:
   *        Component Name which is used to indicate filtering 
   *        for a level of a component. 
   *        This is used when the propName is not part
   *        of the parent component.
   */
  private String mComponent = null;
  /**
   * @return component
   */
  public String getComponent() {
    return mComponent;
  }
  /**
   * @param pComponent 
   *            the new value for component
   */
  public void setComponent(String pComponent) {
    mComponent = pComponent;
  }
  //-------------------------------------
  /**
   * propertyCustomizer:
   *        Fully qualified classname of the RestPropertyCustomizer instance that should be used to customize the property value.
   */
  private String mPropertyCustomizer = null;
  /**
   * @return propertyCustomizer
   */
  public String getPropertyCustomizer() {
    return mPropertyCustomizer;
  }
  /**
   * @param pPropertyCustomizer
   *            the new value for property customizer class name; may be null or empty
   */
  public void setPropertyCustomizer(String pPropertyCustomizer) throws RestInitializationException {
    // The class name is stored before the class is loaded, so if loading fails, this object still
    // holds the name but no instance.
    mPropertyCustomizer = pPropertyCustomizer;
    // A blank or null name leaves any previous customizer instance in place; it is not cleared.
    if (!StringUtils.isBlank(pPropertyCustomizer)) {
      try {
        // The customizer class needs an accessible no-argument constructor. A new instance is made
        // for every property configuration, and exceptions thrown by the constructor itself are
        // not wrapped here.
        Object customizer = Class.forName(pPropertyCustomizer).newInstance();
        // A class that loads but does not implement RestPropertyCustomizer is rejected, so
        // configuration cannot end up holding a customizer of the wrong type.
        if (customizer instanceof RestPropertyCustomizer) {
          setPropertyCustomizerInstance((RestPropertyCustomizer) customizer);
        } else {
          throw new RestInitializationException(Messages.getString("ComponentConfiguration.ClassNotRestPropertyCustomizer") + " " + pPropertyCustomizer);
        }
      } catch (ClassNotFoundException classLoadingException) {
        throw new RestInitializationException(classLoadingException);
      } catch (InstantiationException instantiationException) {
        throw new RestInitializationException(instantiationException);
      } catch (IllegalAccessException illegalAccessException) {
        throw new RestInitializationException(illegalAccessException);
      }
    }
  }
  
  private RestPropertyCustomizer mPropertyCustomizerInstance = null;
  
  public RestPropertyCustomizer getPropertyCustomizerInstance() {
    return mPropertyCustomizerInstance;
  }
  
  private void setPropertyCustomizerInstance(RestPropertyCustomizer pPropertyCustomizerInstance) {
    mPropertyCustomizerInstance = pPropertyCustomizerInstance;
  }
  
  //-------------------------------------
  /** 
   * Constructs the configuration instance
   * @param pName
   * @param pHidden
   * @param pWritable
   * @param pTarget
   * @param pComponentName
   * @param pPropertyCustomizer
   * @throws RestInitializationException
   */
  PropertyConfiguration(String pName, 
                        boolean pHidden,
                        boolean pWritable,
                        String pTarget,
                        String pComponentName,
                        String pPropertyCustomizer) throws RestInitializationException{

    // The customizer is set last, so if it fails, every other field has already been assigned
    // before the exception leaves the constructor.
    setName(pName);
    setHidden(pHidden);
    setWritable(pWritable);
    setTarget(pTarget);
    setComponent(pComponentName);
    setPropertyCustomizer(pPropertyCustomizer);
  }
  
  /** 
   * Constructs the configuration instance
   * @param pName
   * @param pHidden
   * @param pWritable
   * @param pExpand
   * @param pTarget
   * @param pComponentName
   * @param pPropertyCustomizer
   * @throws RestInitializationException
   */
  PropertyConfiguration(String pName,  
                               boolean pHidden,
                               boolean pWritable,
                               boolean pExpand,
                               String pTarget,
                               String pComponentName,
                               String pPropertyCustomizer) throws RestInitializationException{

    setName(pName);
    setHidden(pHidden);
    setWritable(pWritable);
    setExpand(pExpand);
    setTarget(pTarget);
    setComponent(pComponentName);
    // This runs last for the same reason: a failure loading the customizer is the only exception
    // this constructor can throw.
    setPropertyCustomizer(pPropertyCustomizer);
  }    
  
}
