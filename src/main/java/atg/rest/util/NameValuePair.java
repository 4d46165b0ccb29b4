package atg.rest.util;

import atg.nucleus.GenericService;

/**
 * <p>Class that serves as a container for information about objects nested
 * within a request.
 *
 *
 */
public class NameValuePair {
  //-------------------------------------
  /** Class version string */
  public static String CLASS_VERSION =
      "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/util/NameValuePair.java#2 $$Change: 651448 $";
  
  //-------------------------------------------------------------------------
  
  /** The name of the value. */
  private String mName = null;
  
  /**
   * Returns the name of the value.
   * 
   * @return The name of the value.
   */
  public String getName() {
    return mName;
  }
  
  /**
   * Sets the name of the value.
   * 
   * @param pName The name of the value.
   */
  private void setName(String pName) {
    mName = pName;
  }
  
  /** The value. */
  private Object mValue = null;
  
  /**
   * Returns the object's value.
   * 
   * @return The object's value.
   */
  public Object getValue() {
    return mValue;
  }
  
  /**
   * Returns the object's value.
   * 
   * @return The object's string value.
   */
  public String getValueAsString() {
    // Returns null rather than the text "null", so toString prints "null" only through string
    // concatenation.
    if (mValue == null) return null;
    
    return mValue.toString();
  }
 
  /**
   * Sets the object's value.
   * 
   * @param pValue The object's value.
   */
  private void setValue(Object pValue) {
    mValue = pValue;
  }

  /** The object's container. */
  private Object mContainer = null;
  
  /**
   * Returns the object's container.
   * 
   * @return The object's container.
   */
  public Object getContainer() {
    return mContainer;
  }
  
  /**
   * Sets the object's container.
   * 
   * @param pContainer The object's container.
   */
  private void setContainer(Object pContainer) {
    mContainer = pContainer;
  }
  
  //-------------------------------------------------------------------------
  /**
   * Name-value pair constructor. This constructor sets container to null.
   * 
   * @param pName Name of the value.
   * @param pValue The value.
   */
  private NameValuePair(String pName, 
                        Object pValue) {
    // The container is never set here and keeps its field default of null.
    setName(pName);
    setValue(pValue);
  }
  
  /**
   * Name-value pair constructor.
   * 
   * @param pName Name of the value.
   * @param pValue The value.
   * @param pContainer The object's container.
   */
  private NameValuePair(String pName, 
                        Object pValue,
                        Object pContainer) {
    setName(pName);
    setValue(pValue);
    setContainer(pContainer);
  }

  //-------------------------------------------------------------------------
  
  /**
   * Name-value constructor. This constructor sets container to null.
   * 
   * @param pName Name of the value.
   * @param pValue The value.
   */
  public static NameValuePair create(String pName, 
                                     Object pValue) {
    // Both constructors are private, so these factories are the only way to build a pair, and a
    // pair cannot be changed once built.
    return new NameValuePair(pName, pValue);
  }

  /**
   * Name-value constructor.
   * 
   * @param pName Name of the value.
   * @param pValue The value.
   * @param pContainer The object's container
   */
  public static NameValuePair create(String pName, 
                                     Object pValue,
                                     Object pContainer) {
    return new NameValuePair(pName, pValue, pContainer);
  }

  //-------------------------------------------------------------------------
  
  /**
   * Returns the object as a string.
   * 
   * @return <code>String</code> object.
   */
  @Override
  public String toString() {
    Object container = getContainer();
    // A GenericService container shows its absolute Nucleus name; any other container uses its
    // toString, and a null container gives an empty prefix.
    if (container instanceof GenericService)
      return ((GenericService)container).getAbsoluteName() + ":" + getName() + ":" + getValueAsString();
    else
      return (getContainer() == null ? "" : getContainer().toString()) + ":" + getName() + ":" + getValueAsString();
  }
}
