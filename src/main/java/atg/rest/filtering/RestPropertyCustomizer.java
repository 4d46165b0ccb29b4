package atg.rest.filtering;

/**
 * <p>Interface that customizes the getter and setter for a property.
 * A use case may be where the filtering framework needs to get a value and the actual property on the component does not exist.
 * The property can be synthesized in this class and returned for the getter, and then the setter functionality can be configured to persist the value of the property.</p>
 */
public interface RestPropertyCustomizer {
  /**
   * <p>Class version string</p>
   */
  public static String CLASS_VERSION =
      "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/filtering/RestPropertyCustomizer.java#2 $$Change: 651448 $";
  
  /**
   * <p>Gets the value to return for the property.  Returns null if the property should determine the value.</p>
   * 
   * @param pPropertyName the name of the property; cannot be null or empty
   * @param pComponent the component to which the property belongs; cannot be null
   * @return the value of the property
   */
  Object getPropertyValue(String pPropertyName, Object pComponent);
  
  /**
   * <p>Sets the value for the property.</p>
   * 
   * @param pPropertyName the name of the property; cannot be null or empty
   * @param pComponent the component to which the property belongs; cannot be null
   * @param pValue the value of the property
   */
  void setPropertyValue(String pPropertyName, Object pComponent, Object pValue);
}
