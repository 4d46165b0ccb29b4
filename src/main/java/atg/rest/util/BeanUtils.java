package atg.rest.util;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.core.util.StringUtils;
import atg.nucleus.GenericService;
import atg.repository.RepositoryItem;
import atg.rest.Messages;
import atg.rest.RestConfiguration;
import atg.rest.RestException;
import atg.rest.filtering.ComponentConfiguration;
import atg.rest.filtering.FilteringManager;
import atg.rest.filtering.PropertyConfiguration;
import atg.rest.filtering.RestPropertyCustomizer;
import atg.rest.input.RestInputCustomizer;
import atg.rest.resolver.ComponentResolver;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Array;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BeanUtils provides utility methods for bean property name resolution and value retrieval.
 */
public class BeanUtils {
  public static String CLASS_VERSION =
    "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/util/BeanUtils.java#2 $" + 
    "$Change: 651448 $";

  
  //-------------------------------------
  // CONSTANTS
  //-------------------------------------
  
  private static final Pattern sNumericPattern = Pattern.compile("[0-9]+");
  
  // SimpleDateFormat is not thread-safe, so each conversion makes its own from this pattern.
  private static final String DATE_FORMAT = "MM/dd/yyyy HH:mm:ss z";

  /**
   * Defaults are loaded by name through loadClass, like class names given in request values.
   */
  private static final String DEFAULT_LIST_CLASS_NAME = "java.util.ArrayList";
  private static final String DEFAULT_SET_CLASS_NAME = "java.util.HashSet";
  private static final String DEFAULT_MAP_CLASS_NAME = "java.util.HashMap";     
  private static final String DEFAULT_MAP_KEY_CLASS_NAME = "java.lang.String";
    
  /**
   * These are the keys read from pControlParamsForJSON in standard JSON mode.
   */
  private static final String CONTAINER_CLASS = "container-class";
  private static final String KEY_CLASS = "key-class";
  private static final String ELEMENT_CLASS = "element-class"; 
  
  // -------------------------------------
  //  STATIC METHODS
  // -------------------------------------

  /**
   * Returns true of the given String is a String representation of an integral number. 
   * @param pString
   * @return true if numeric string
   */
  public static boolean isIntegerString(String pString) {
    if (StringUtils.isBlank(pString)) {
      return false;
    }
    // Only unsigned decimal digits match: "007" does, "-1" and "+1" do not. There is no range
    // check, so a match can exceed int.
    return sNumericPattern.matcher(pString).matches();
  }

  /**
   * Given a resource container object, attempts to resolve the property returning a NameValuePair with the 
   * name and value of that property.
   * @param pPropertyNames Array of property names. If the property names array has more than one
   * element, then property names denote the individual property name elements of a path. For example, if  
   * we are trying to access the property address.street.number, then the property names array should  
   * have three elements, {"address", "street", "number"}. 
   * @param pResContainer the resource container object for the property
   * @return NameValuePair of resolved name, value
   * @throws PropertyNotFoundException if the property cannot be resolved.
   */
  public static NameValuePair getPropertyNameAndValue(String[] pPropertyNames, 
      Object pResContainer)
      throws PropertyNotFoundException {
    Object result = pResContainer;
    Object container = null;
    String property = null;
    // Each name is resolved against the previous result: {"address","street"} reads address from
    // the container, then street from that. A numeric name indexes into a List or array. On any
    // other container, including a Map, it is read as a property named by the digits.
    for (int i = 0; i < pPropertyNames.length; i++) {
      container = result;
      property = pPropertyNames[i];

      // A null intermediate value throws NullPointerException naming the segment, not
      // PropertyNotFoundException. Only the final value may be null.
      if (container == null) {
        throw new NullPointerException(Messages.getString("BeanUtils.ContainerIsNull") + " " + property);
      }

      if (BeanUtils.isIntegerString(property) && container != null &&
          (container instanceof List || container.getClass().isArray()))
        result = getMultivaluedElement(container, property);
      else
        result = DynamicBeans.getPropertyValue(container, property);
    }

    // The pair holds the last name, the final value and the object that value was read from; for a
    // single name that object is pResContainer. pPropertyNames must hold at least one name.
    return NameValuePair.create(pPropertyNames[pPropertyNames.length - 1], result, container);
  }

  /**
   * Given a resource container object, attempts to resolve the property returning a NameValuePair with the 
   * name and value of that property.
   * @param pPropertyName property to resolve. 
   * @param pResContainer the resource container object for the property
   * @return NameValuePair of resolved name, value
   * @throws PropertyNotFoundException if the property cannot be resolved.
   */
  public static NameValuePair getPropertyNameAndValue(String pPropertyName, 
     Object pResContainer)
     throws PropertyNotFoundException {
     return getPropertyNameAndValue(new String[] {pPropertyName}, pResContainer);
  }

  /**
   * Given a resource container object, this method resolves the property and returns a NameValuePair with the name and value for 
   * that property. The name is the rest property name that is used in the REST URI.
   * @param pPropertyNames Array of property names. If the property names array has more than one
   * element, then property names denotes the individual property name elements of a path. For example, if  
   * we are trying to access the property address.street.number, then the property names array should  
   * have three elements, {"address", "street", "number"}. 
   * @param pResContainer the resource container object for the property
   * @param pCFC the component filter configuration object
   * @param pRequest the DynamoHttpServletRequest object
   * @param pResponse the DynamoHttpServletResponse object
   * @return NameValuePair of resolved name, value
   * @throws RestException if the property cannot be resolved.
   */
  public static NameValuePair getPropertyNameAndValue(String[] pPropertyNames, 
      Object pResContainer,
      ComponentConfiguration pCFC,
      DynamoHttpServletRequest pRequest, 
      DynamoHttpServletResponse pResponse) 
      throws RestException {
    Object result = pResContainer;
    Object container = null;
    Matcher matcher = null; 
    String property = null;      
    for (int i = 0; i < pPropertyNames.length; i++) {
      container = result;
      property = pPropertyNames[i];

      if (container == null) 
        throw new NullPointerException(Messages.getString("BeanUtils.ContainerIsNull") + " " + property);

      try {
        matcher = sNumericPattern.matcher(property);
        if (matcher.matches() && container != null &&
            (container instanceof List || container.getClass().isArray())) {
          result = getMultivaluedElement(container, property);
        }
        else {
          // Only the first segment is matched against the filter configuration; deeper segments
          // are plain bean reads. At i == 0, pResContainer is the current container.
          if (pCFC != null && i == 0) {
            PropertyConfiguration pc = pCFC.getFilteredProperty(property);
            if (pc != null) {
              result = getFilteredPropertyValue(pc, pResContainer, pRequest, pResponse);
            }
            else
              result = DynamicBeans.getPropertyValue(container, property);
          }
          else
            result = DynamicBeans.getPropertyValue(container, property);      
        }

      } catch (PropertyNotFoundException e) {
        // Both lookup failures become 500 responses. The NullPointerException for a null container
        // is not converted.
        throw new RestException(e, pResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      } catch (IOException e) {      
        throw new RestException(e, pResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }    
    }

    return NameValuePair.create(pPropertyNames[pPropertyNames.length - 1], result, container);
  }

  /**
   * Given a resource container object, this method resolves the property and returns a NameValuePair with the name and value for 
   * that property. The name is the rest property name that is used in the REST URI.
   * @param pPropertyName property to resolve
   * @param pResContainer the resource container object for the property
   * @param pCFC the component filter configuration object
   * @param pRequest the DynamoHttpServletRequest object
   * @param pResponse the DynamoHttpServletResponse object
   * @return NameValuePair of resolved name, value
   * @throws RestException if the property cannot be resolved.
   */
  public static NameValuePair getPropertyNameAndValue(String pPropertyName, 
      Object pResContainer,
      ComponentConfiguration pCFC,
      DynamoHttpServletRequest pRequest, 
      DynamoHttpServletResponse pResponse) 
      throws RestException {
    return getPropertyNameAndValue(new String[] {pPropertyName}, pResContainer, pCFC, pRequest, pResponse);
  }

  /**
   * Get the given property value from the given container object. 
   * @param pPropertyConfig the property configuration object.
   * @param pResContainer resource container
   * @param pRequest DynamoHttpServletRequest object used to resolve components, could be null
   * @param pResponse DynamoHttpServletResponse object used if any errors are encountered, could be null
   * @return the filtered property value 
   * @throws RestException is thrown if any filtering errors occur
   * @throws IOException
   */
  public static Object getFilteredPropertyValue(PropertyConfiguration pPropertyConfig, 
      Object pResContainer, DynamoHttpServletRequest pRequest, 
      DynamoHttpServletResponse pResponse) 
      throws RestException, IOException {
    String propertyName = pPropertyConfig.getName();

    // The hidden check comes first, so a hidden property is refused with 400 even when it has a
    // customizer.
    if (pPropertyConfig.isHidden()) {
      throw new RestException(Messages.getString("RestOutputCustomizerImpl.FilteredPropertyIsHidden") + 
          " " + propertyName, pResponse, HttpServletResponse.SC_BAD_REQUEST);
    }

    RestPropertyCustomizer rpc = pPropertyConfig.getPropertyCustomizerInstance();
    // A customizer replaces all component and target handling.
    if (rpc != null) {
      return rpc.getPropertyValue(propertyName, pResContainer);
    }

    Object component = null;
    String componentName = pPropertyConfig.getComponent();
    // A blank component means the resource container itself. Otherwise the component is resolved
    // by name for this request, and an unresolved name gives a 500 response.
    if (StringUtils.isBlank(componentName)) {
      component = pResContainer;
    }
    else {
      component = RestConfiguration.getRestConfiguration().
          getDefaultComponentResolver().findComponent(componentName, pRequest);
    }

    if (component == null)
      throw new RestException(Messages.getString("RestOutputCustomizerImpl.InvalidComponentConfiguration") + 
          " " + componentName, pResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

    String target = pPropertyConfig.getTarget();
    // A blank target falls back to the property's own name. A dotted target is walked as a path:
    // "address.street" becomes {"address","street"}.
    if (StringUtils.isBlank(target))
      target = propertyName;

    try {
      String[] propertyNames = StringUtils.splitStringAtCharacter(target, '.');
      NameValuePair pair = getPropertyNameAndValue(propertyNames, component);

      //if expand is false and the value is not null, return it as a String.
      if (!pPropertyConfig.isExpand() && pair.getValue() != null) {
        return pair.getValueAsString();
      }

      // check whether use toString() method or return as original
      FilteringManager fm = (FilteringManager)
          RestConfiguration.getRestConfiguration().getDefaultComponentResolver().
          findComponent("/atg/rest/filtering/FilteringManager",pRequest);
      // Even for expandable output, the FilteringManager can force string output for listed
      // classes. The match is against the value's fully qualified runtime class name, ignoring
      // case, and Strings are never checked.
      if ((fm != null) && 
          (fm.getIgnoreExpandableOutputForSpecificClasses()) &&
          (pair.getValue() != null) && 
          (!(pair.getValue() instanceof String))) {
        String[] cList = fm.getNonExpandableClassesList();
        String classToCheck = pair.getValue().getClass().getName();
        for (int i=0; i<cList.length; i++) {
          if (classToCheck.equalsIgnoreCase(cList[i])) {
            return pair.getValueAsString();
          }
        }
      }
      // A null value reaches this line and is returned as null, whatever the expand setting.
      return pair.getValue();
    } catch (PropertyNotFoundException e) {
      throw new RestException(Messages.getString("RestOutputCustomizerImpl.BadPropertyInFilterConfig") +                 
          " " + componentName + ":" + target, e, pResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }  
  }

  /**
   * Retrieve the object (integer index) or value (string index) for multivalued (List, array, Map) properties. 
   * @param pContainer resource container object
   * @param pProperty property to resolve
   * @return the element object
   * @throws PropertyNotFoundException if the property value cannot be resolved
   */
  protected static Object getMultivaluedElement(Object pContainer, String pProperty) 
        throws PropertyNotFoundException {
    Object result = null;
    int element = -1;

    try {
      element = Integer.parseInt(pProperty);
    }
    catch (NumberFormatException e) {
      result = DynamicBeans.getPropertyValue(pContainer, pProperty);
    }

    // An empty list gives null instead of an index error. An index past the end of a non-empty
    // list or array throws an IndexOutOfBoundsException.
    if (pContainer instanceof List) {
      List<?> list = (List<?>)pContainer;
      if (list == null || list.isEmpty()) return null;
      result = list.get(element);
    }
    else if (pContainer.getClass().isArray()) {
      Class<?> c = pContainer.getClass().getComponentType();
      // This is true for any reference component type, and array covariance lets the Object[] cast
      // read e.g. a String[]. Primitive elements are boxed.
      if (Object.class.isAssignableFrom(c))
        result = ((Object[])pContainer)[element];
      else if (int.class.isAssignableFrom(c))
        result = ((int[])pContainer)[element];
      else if (long.class.isAssignableFrom(c))
        result = ((long[])pContainer)[element];
      else if (double.class.isAssignableFrom(c))
        result = ((double[])pContainer)[element];
      else if (byte.class.isAssignableFrom(c))
        result = ((byte[])pContainer)[element];
      else if (char.class.isAssignableFrom(c))
        result = ((char[])pContainer)[element];
      else if (short.class.isAssignableFrom(c))
        result = ((short[])pContainer)[element];
      else if (float.class.isAssignableFrom(c))
        result = ((float[])pContainer)[element];
      else if (boolean.class.isAssignableFrom(c))
        result = ((boolean[])pContainer)[element];
      else
        result = DynamicBeans.getPropertyValue(pContainer, pProperty);
    }

    return result;
  }

  /**
   * Set the array value to the specified pValue. 
   * @param pArray the array to set the value in
   * @param pIndex the index to set the value at
   * @param pValue the value to set at the specified index
   * @param pRequest the DynamoHttpServletRequest object
   * @param pResponse the DynamoHttpServletResponse object
   * @throws RestException if the value cannot be placed in the array
   */
  public static void setArrayEntryValue(Object pArray, String pIndex, String pValue,
      DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws RestException {
    if (pArray != null && (pArray.getClass().isArray() || pArray instanceof List)) {
      // The index must be digits that fit an int, else NumberFormatException. The entry must
      // already exist: List.get and set and array stores throw for out-of-range indexes, so this
      // never grows the target.
      int element = Integer.parseInt(pIndex);
      Object current = pArray instanceof List ? ((List)pArray).get(element) : null;
      // A List's element type is inferred from the current element's runtime class, and a null
      // slot converts as String. For example, with [1, 2] and value "5" at index 0, Integer 5 is
      // stored.
      Class<?> type = pArray instanceof List ? (current == null ? String.class : current.getClass()) : pArray.getClass().getComponentType();
      Object typedValue = convertDataToType(type, pValue, pRequest, pResponse);

      if (pArray instanceof List) {
        ((List)pArray).set(element, typedValue);
      }
      else {
        Class<?> c = pArray.getClass().getComponentType();
        // Null can go only into reference arrays; for primitive arrays a null or mismatched value
        // ends in the IllegalArgumentException. char slots need a Character, which
        // convertDataToType makes from the first character.
        if (typedValue == null && Object.class.isAssignableFrom(c))
          ((Object[])pArray)[element] = null;
        else if (Object.class.isAssignableFrom(c))
          ((Object[])pArray)[element] = typedValue;
        else if (int.class.isAssignableFrom(c) && typedValue instanceof Number)
          ((int[])pArray)[element] = ((Number) typedValue).intValue();
        else if (long.class.isAssignableFrom(c) && typedValue instanceof Number)
          ((long[])pArray)[element] = ((Number) typedValue).longValue();
        else if (double.class.isAssignableFrom(c) && typedValue instanceof Number)
          ((double[])pArray)[element] = ((Number) typedValue).doubleValue();
        else if (byte.class.isAssignableFrom(c) && typedValue instanceof Number)
          ((byte[])pArray)[element] = ((Number) typedValue).byteValue();
        else if (char.class.isAssignableFrom(c) && typedValue instanceof Character)
          ((char[])pArray)[element] = ((Character) typedValue).charValue();
        else if (short.class.isAssignableFrom(c) && typedValue instanceof Number)
          ((short[])pArray)[element] = ((Number) typedValue).shortValue();
        else if (float.class.isAssignableFrom(c) && typedValue instanceof Number)
          ((float[])pArray)[element] = ((Number) typedValue).floatValue();
        else if (boolean.class.isAssignableFrom(c) && typedValue instanceof Boolean)
          ((boolean[])pArray)[element] = ((Boolean) typedValue).booleanValue();
        else {
          throw new IllegalArgumentException(Messages.getString("BeanUtils.ValueCannotBeSetToArrayType") + 
              " " + pValue + ":" + c.getName());
        }
      }
    }
    else {
      throw new IllegalArgumentException(Messages.getString("BeanUtils.ParameterIsNotArray"));
    }
  }

  /**
   * Given the specified class type converts string representation of the value to required type.
   * @param pClass the object class
   * @param pValue the string representation of the value
   * @param pRequest the DynamoHttpServletRequest object
   * @param pResponse the DynamoHttpServletResponse object
   * @return the converted object
   * @throws RestException if the value cannot be converted to the given type
   */
  public static Object convertDataToType(Class<?> pClass, 
                                         String pValue,
                                         DynamoHttpServletRequest pRequest,
                                         DynamoHttpServletResponse pResponse)
      throws RestException {
    return convertDataToType(pClass, null, null, 
        pValue, 
        false, null, 
        pRequest, 
        pResponse);
  }

  /**
   * Given the specified class type converts string representation of the value to required type.
   * @param pClass the object class
   * @param pKeyClass the key class if specified
   * @param pComponentClass the component class if specified 
   * @param pValue the string representation of the value
   * @param pUseStandardJSON if true, use standard JSON string representation for collections and maps
   * @param pControlParamsForJSON the map containing control parameters for standard JSON
   * @param pRequest the DynamoHttpServletRequest object
   * @param pResponse the DynamoHttpServletResponse object
   * @return the converted object
   * @throws RestException if the value cannot be converted to the given type
   */
  public static Object convertDataToType(Class<?> pClass, Class<?> pKeyClass, Class<?> pComponentClass, 
                                         String pValue, 
                                         boolean pUseStandardJSON,
                                         JSONObject pControlParamsForJSON,
                                         DynamoHttpServletRequest pRequest,
                                         DynamoHttpServletResponse pResponse)
      throws RestException {    
    
    // The ParameterContext.NULL marker converts to null for every target type before pClass is
    // examined. pClass may be null only in that case.
    if (pValue == null || pValue.equals(ParameterContext.NULL))
      return null;

    if (pClass == String.class)
      return pValue;

    Object value = null;

    // Primitive and wrapper types are tried first. A null result falls through to the later checks
    // rather than failing here.
    if (pClass.isPrimitive() || Number.class.isAssignableFrom(pClass) 
        || Boolean.class.isAssignableFrom(pClass) 
        || Character.class.isAssignableFrom(pClass)) {
      value = convertPrimitiveType(pClass, pValue);
      if (value != null)
        return value;
    }

    // This matches RepositoryItem exactly, not subtypes; other reference types reach the later
    // checks.
    if (pClass == RepositoryItem.class) {
      ComponentResolver resolver = RestConfiguration.getRestConfiguration().getDefaultComponentResolver();
      value = RepositoryUtils.convertRepositoryReferenceParameter(pValue, resolver, pRequest, pResponse);
      if (value != null)
        return value;
    }

    if (pClass == RepositoryItem[].class) {
      ComponentResolver resolver = RestConfiguration.getRestConfiguration().getDefaultComponentResolver();
      value = RepositoryUtils.convertRepositoryReferenceArrayParameter(pValue, resolver, pRequest, pResponse);
      if (value != null)
        return value;
    }    

    // The value is a bracketed, comma-separated list of component names, each trimmed and
    // unquoted: ["A", "B"] looks up A and B. An entry is null when the resolver finds nothing. A
    // found component that is not a GenericService throws ClassCastException.
    if (GenericService[].class.isAssignableFrom(pClass)) {
      ComponentResolver resolver = RestConfiguration.getRestConfiguration().getDefaultComponentResolver();
      
      String[] parts = StringUtils.splitStringAtCharacter(BeanUtils.removeBrackets(pValue), ',');
      GenericService[] array = new GenericService[parts.length];

      for (int i = 0; i < parts.length; i++) {
        array[i] = (GenericService)resolver.findComponent(BeanUtils.removeQuotes(parts[i].trim()), pRequest);
      }
      return array;           
    }

    if (Collection.class.isAssignableFrom(pClass)) {
      value = convertCollectionType(pClass, pComponentClass, pValue, pUseStandardJSON, pControlParamsForJSON, pRequest, pResponse);
      if (value != null)
        return value;      
    }

    if (Map.class.isAssignableFrom(pClass)) {
      value = convertMapType(pClass, pKeyClass, pComponentClass, pValue, pUseStandardJSON, pControlParamsForJSON, pRequest, pResponse);
      if (value != null)
        return value;
    }
        
    if (pClass.isArray() && pClass.getComponentType().isPrimitive()) {
      value = convertPrimitiveArrayType(pClass, pValue);
      if (value != null)
        return value;
    }

    if (pClass.isArray() && !pClass.getComponentType().isPrimitive()) {
      value = convertObjectArrayType(pClass, pValue, pUseStandardJSON, pRequest, pResponse);
      if (value != null)
        return value;
    }

    if (pClass == Date.class || pClass == java.sql.Date.class 
        || pClass == Timestamp.class || pClass == java.sql.Time.class) {
      value = convertDateTimeType(pClass, pValue);
      if (value != null)
        return value;
    }

    // Class values are loaded without initialization. A missing class is rethrown unchecked.
    if (Class.class.isAssignableFrom(pClass)) {
      try {
        value = loadClass(pValue);
        if (value != null)
          return value;
      }
      catch (ClassNotFoundException e) {
        throw new IllegalArgumentException(e);
      }
    }

    // handle as given value being a component name
    ComponentResolver resolver = RestConfiguration.getRestConfiguration().getDefaultComponentResolver();
    value = resolver.findComponent(pValue, pRequest);
    if (value != null)
      return value;
    
    throw new IllegalArgumentException(Messages.getString("BeanProcessor.UnhandledDataTypeConversion") + " " + 
        pClass.getName() + "(" + pValue + ")");
  }

  /**
   * Convert given type and string representation of that value to primitive data type.
   * @param pClass the object class
   * @param pValue the string representation of the value
   * @return the converted object
   */
  protected static Object convertPrimitiveType(Class<?> pClass, String pValue) {
    // The value is trimmed, one pair of quotes is stripped, and it is trimmed again, so  " 42 "
    // gives 42. Number parse errors propagate as NumberFormatException.
    pValue = BeanUtils.removeQuotes(pValue.trim()).trim();

    if (pClass == Integer.class || pClass == int.class) {
      return Integer.parseInt(pValue);
    }
    if (pClass == Long.class || pClass == long.class) {
      return Long.parseLong(pValue);
    }
    if (pClass == Double.class || pClass == double.class) {
      return Double.parseDouble(pValue);
    }    
    if (pClass == Byte.class || pClass == byte.class) {
      return Byte.parseByte(pValue);
    }    
    // Only the first character is kept. An empty value throws StringIndexOutOfBoundsException.
    if (pClass == Character.class || pClass == char.class) {
      return pValue.charAt(0);
    }    
    if (pClass == Short.class || pClass == short.class) {
      return Short.parseShort(pValue);
    }    
    if (pClass == Float.class || pClass == float.class) {
      return Float.parseFloat(pValue);
    }    
    // parseBoolean never fails: only "true", ignoring case, gives true and anything else gives
    // false.
    if (pClass == Boolean.class || pClass == boolean.class) {
      return Boolean.parseBoolean(pValue);
    }
    // A null result means an unhandled numeric class such as BigDecimal. convertDataToType then
    // continues with its later checks and ends at the component lookup.
    return null;
  }
  
  /**
   * Convert given collection type and string representation of that type to collection.
   * @param pClass the object class 
   * @param pValue the string representation of the collection
   * @param pRequest the DynamoHttpServletRequest object
   * @param pResponse the DynamoHttpServletResponse object
   * @return the converted collection
   * @throws RestException if the value cannot be converted to the given type
   */
  protected static Collection<?> convertCollectionType(Class<?> pClass, String pValue, 
      DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse)
      throws RestException {
    return convertCollectionType(pClass, null, pValue, false, null, pRequest, pResponse);
  }

  /**
   * Convert given collection type and string representation of that type to collection.
   * @param pClass the object class
   * @param pComponentClass the component class
   * @param pValue the string representation of the collection
   * @param pUseStandardJSON if true, use standard JSON string representation for collections and maps
   * @param pControlParamsForJSON the map containing control parameters for standard JSON
   * @param pRequest the DynamoHttpServletRequest object
   * @param pResponse the DynamoHttpServletResponse object
   * @return the converted collection
   * @throws RestException if the value cannot be converted to the given type
   */
  protected static Collection<?> convertCollectionType(Class<?> pClass,
                                                       Class<?> pComponentClass, 
                                                       String pValue, 
                                                       boolean pUseStandardJSON,
                                                       JSONObject pControlParamsForJSON,
                                                       DynamoHttpServletRequest pRequest,
                                                       DynamoHttpServletResponse pResponse)
      throws RestException {

    String className = null; 
    String elementClassName = null;
    String data = null;
    JSONArray jArray = null;       
    
    if (pUseStandardJSON) {
      // Standard JSON representation for collection is an array
      try {
        jArray = new JSONArray(pValue);
        // In org.json, JSONObject.get throws JSONException for a missing key. So when control
        // parameters are supplied, both container-class and element-class must be present, or the
        // request fails with a 500 response.
        if (pControlParamsForJSON != null) {
          elementClassName = String.valueOf(pControlParamsForJSON.get(ELEMENT_CLASS));
          className = String.valueOf(pControlParamsForJSON.get(CONTAINER_CLASS));
        }        
      }
      catch (JSONException e) {
        throw new RestException(e, pResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
    }
    else {
      // The plain format is "containerClass:elementClass:[data]". For example,
      // "java.util.LinkedList:java.lang.Integer:[1,2,3]" gives className "java.util.LinkedList",
      // elementClassName "java.lang.Integer" and data "1,2,3". Without both a ':' and a later
      // ":[", the whole value is data and both names stay null.
      int index = pValue.indexOf(':');
      int index2 = pValue.indexOf(":[", index + 1);
      if (index != -1 && index2 != -1) {
        className = pValue.substring(0, index);
        elementClassName = pValue.substring(index + 1, index2);
        data = BeanUtils.removeBrackets(pValue.substring(index2 + 2));
      }
      else {
        data = BeanUtils.removeBrackets(pValue);
      }
    }    

    // Only List subtypes, Collection itself and Set subtypes get a default here. A concrete
    // parameter type such as LinkedList gets ArrayList, which then fails the compatibility check
    // below unless the value names a class. Other collection types need the container class named
    // in the value or in the control parameters.
    if (className == null) {
      if (List.class.isAssignableFrom(pClass) || pClass == Collection.class) {
        className = DEFAULT_LIST_CLASS_NAME;
      }
      else if (Set.class.isAssignableFrom(pClass)) {
        className = DEFAULT_SET_CLASS_NAME;
      }        
    }
    
    Class<?> collectionClass = null;
    Object obj = null;
    Collection<Object> coll = null;
    Class<?> elementClass = null;
  
    try {
      collectionClass = loadClass(className);
      // Assignability is checked before newInstance, so a named class that is not a subtype of the
      // requested parameter type is refused without being instantiated.
      if (!pClass.isAssignableFrom(collectionClass))
        throw new IllegalArgumentException(Messages.getString("BeanUtils.IncompatibleMethodParameterType") + 
            " " + pClass.getName() + " but given " + className);
      obj = collectionClass.newInstance();
      if (obj instanceof Collection<?>) {
        coll = (Collection<Object>)obj;      
      }
      // An explicit pComponentClass always wins over a class named in the value. With neither,
      // elementClass stays null and the conversion is refused just below.
      if (pComponentClass != null || (pComponentClass == null && StringUtils.isBlank(elementClassName))) {
        elementClass = pComponentClass;
      }
      else {
        elementClass = loadClass(elementClassName);
      }
      if (elementClass == null)
        throw new IllegalArgumentException(Messages.getString("BeanUtils.CannotCreateCollection") + 
            " " + pValue);             
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException(e);
    } catch (IllegalAccessException e) {
      throw new IllegalArgumentException(e);
    } catch (InstantiationException e) {
      throw new IllegalArgumentException(e);
    }

    if (!pUseStandardJSON) {
      Collection<RestInputCustomizer> ics = RestConfiguration.getRestConfiguration().getInputCustomizers().values();
      Iterator<RestInputCustomizer> iter = ics.iterator();
      RestInputCustomizer ric = null;
      
      // The first customizer whose isValidTypeString accepts the whole data string handles every
      // element. ric is reset each round, so it is null when none matches. Which customizer wins
      // follows the iteration order of the configured customizers.
      while (iter.hasNext()) {         
        ric = iter.next();         
        if (ric.isValidTypeString(data))
          break;         
        ric = null;
      }
      
      String[] elements = null;
      if (ric == null) {
        // Elements are split at every comma and not trimmed, so "a, b" for String elements gives
        // "a" and " b". Numeric and boolean elements are trimmed later by convertPrimitiveType.
        elements = StringUtils.splitStringAtCharacter(data, ',');        
        for (String element: elements) {
          coll.add(convertDataToType(elementClass, element, pRequest, pResponse));
        }
      }
      else {
        elements = ric.splitMultipleStringsAtCharacter(data, ',');        
        for (String element: elements) {
          Object o = ric.parseString(element, pRequest, pResponse);
          coll.add(ric.instantiateObjectParameter(o, pRequest, pResponse));
        }      
      }
    }
    else {
      // data is standard JSON string array
      if (jArray != null) {
        
        String element = null;
        for (int i = 0; i < jArray.length(); i++) {
          // treat missing values explicitly. if a missing value is found then
          // do not attempt to convert the data from the JSON array since
          // this will result in a string conversion error.
          if (jArray.isNull(i))
            coll.add(null);
          else {
            try {
              element = jArray.getString(i);
              coll.add(convertDataToType(elementClass, element, pRequest, pResponse));
            } catch (JSONException e) {
              throw new RestException(e, pResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
          }
        }
      }  
    }

    return coll;
  }

  /**
   * Convert given map type and string representation of that type to Map.
   * @param pClass the object class 
   * @param pValue the string representation of the map
   * @param pRequest the DynamoHttpServletRequest object
   * @param pResponse the DynamoHttpServletResponse object
   * @return the converted map
   * @throws RestException if the value cannot be converted to the given type
   */
  protected static Map<?, ?> convertMapType(Class<?> pClass, 
      String pValue, 
      DynamoHttpServletRequest pRequest, 
      DynamoHttpServletResponse pResponse) 
      throws RestException {
  return convertMapType(pClass, null, null, pValue, false, null, pRequest, pResponse);
  }

  /**
   * Convert given map type and string representation of that type to Map.
   * @param pClass the object class
   * @param pKeyClass the key class if specified
   * @param pValueClass the value class if specified
   * @param pValue the string representation of the collection
   * @param pUseStandardJSON if true, use standard JSON string representation for collections and maps
   * @param pControlParamsForJSON the map containing control parameters for standard JSON
   * @param pRequest the DynamoHttpServletRequest object
   * @param pResponse the DynamoHttpServletResponse object
   * @return the converted collection
   * @throws RestException if the value cannot be converted to the given type
   */
  protected static Map<?, ?> convertMapType(Class<?> pClass, 
                                            Class<?> pKeyClass,
                                            Class<?> pValueClass, 
                                            String pValue, 
                                            boolean pUseStandardJSON,
                                            JSONObject pControlParamsForJSON,                                            
                                            DynamoHttpServletRequest pRequest, 
                                            DynamoHttpServletResponse pResponse) 
      throws RestException {
    String mapClassName = null;
    String keyClassName = null;
    String valueClassName = null; 
    String data = null;
    JSONObject jObject = null;        
        
    if (pUseStandardJSON) {
      try {        
        // When control parameters are supplied, all three keys must be present. A missing key
        // throws JSONException, which becomes a 500 response.
        if (pControlParamsForJSON != null) {
          mapClassName = String.valueOf(pControlParamsForJSON.get(CONTAINER_CLASS));
          keyClassName = String.valueOf(pControlParamsForJSON.get(KEY_CLASS));
          valueClassName = String.valueOf(pControlParamsForJSON.get(ELEMENT_CLASS));          
        }        
        jObject = new JSONObject(pValue);        
      }
      catch (JSONException e) {
        throw new RestException(e, pResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }      
    }
    else {
      // The plain map format needs all three separators: "mapClass:keyClass:valueClass:[data]".
      // For example, "java.util.TreeMap:java.lang.String:java.lang.Integer:[a=1,b=2]" yields data
      // "a=1,b=2". Otherwise the whole value is data, keys default to String unless pKeyClass is
      // given, and the value class must come from pValueClass.
      int index = pValue.indexOf(':');    
      int index2 = pValue.indexOf(':', index + 1);
      int index3 = pValue.indexOf(":[", index2 + 1);

      if (index != -1 && index2 != -1 && index3 != -1) {
        mapClassName = pValue.substring(0, index);
        keyClassName = pValue.substring(index + 1, index2);
        valueClassName = pValue.substring(index2 + 1, index3);
        data = BeanUtils.removeBrackets(pValue.substring(index3 + 2));
      }
      else {
        if (pKeyClass == null) {
          keyClassName = DEFAULT_MAP_KEY_CLASS_NAME;
        }
        data = BeanUtils.removeBrackets(pValue);
      }
    }    
    
    if (mapClassName == null) {
      mapClassName = DEFAULT_MAP_CLASS_NAME;
    }
    
    Class<?> mapClass = null;
    Object obj = null;
    Map<Object, Object> map = null;
    Class<?> keyClass = null;
    Class<?> valueClass = null;

    try {
      mapClass = loadClass(mapClassName);   
      // As for collections, the map class is checked against the parameter type before any
      // instance is created.
      if (!pClass.isAssignableFrom(mapClass))
        throw new IllegalArgumentException(Messages.getString("BeanUtils.IncompatibleMethodParameterType") + 
            " " + pClass.getName() + " but given " + mapClassName);
      
      obj = mapClass.newInstance();
      if (obj instanceof Map<?, ?>) {
        map = (Map<Object, Object>)obj;
      }      
      
      // An explicit pKeyClass wins over a name in the value. In plain mode without a header, the
      // key class name already defaults to String.
      if (pKeyClass != null || (pKeyClass == null && StringUtils.isBlank(keyClassName))) {
        keyClass = pKeyClass;
      }
      else {
        keyClass = loadClass(keyClassName);
      }      
      if (keyClass == null) 
        throw new IllegalArgumentException(Messages.getString("BeanUtils.CannotCreateMapKey") + " " + pValue);
            
      // The value class has no default. It must come from pValueClass or from the value's header
      // or control parameters.
      if (pValueClass != null || (pValueClass == null && StringUtils.isBlank(valueClassName))) {
        valueClass = pValueClass;        
      }
      else {
        valueClass = loadClass(valueClassName);
      }
      if (valueClass == null)
        throw new IllegalArgumentException(Messages.getString("BeanUtils.CannotCreateMapValue") + " " + pValue);        
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException(e);
    } catch (IllegalAccessException e) {
      throw new IllegalArgumentException(e);
    } catch (InstantiationException e) {
      throw new IllegalArgumentException(e);
    }

    if (!pUseStandardJSON) {

      Collection<RestInputCustomizer> ics = RestConfiguration.getRestConfiguration().getInputCustomizers().values();
      Iterator<RestInputCustomizer> iter = ics.iterator();
      RestInputCustomizer ric = null;
      while (iter.hasNext()) {         
        ric = iter.next();         
        if (ric.isValidTypeString(data))
          break;         
        ric = null;
      }      

      String[] elements = null;
      if (ric == null) {
        elements = StringUtils.splitStringAtCharacter(data, ',');
        for (int i = 0; i < elements.length; i++) {        
          // Each entry is split at its first '=', so values may contain '=' but keys cannot:
          // "k=a=b" gives key "k" and value "a=b". A later duplicate key replaces the earlier
          // entry.
          int eindex = elements[i].indexOf('=');
          if (eindex == -1) {
            throw new RestException(Messages.getString("BeanUtils.ImproperFormatForMap") + 
                " " + elements[i], pResponse, HttpServletResponse.SC_BAD_REQUEST);
          }
          Object key = convertDataToType(keyClass, elements[i].substring(0, eindex), pRequest, pResponse);
          Object value = convertDataToType(valueClass, elements[i].substring(eindex + 1), pRequest, pResponse);
          map.put(key, value);
        }
      }
      else {
        elements = ric.splitMultipleStringsAtCharacter(data, ',');
        for (int i = 0; i < elements.length; i++) {        
          int eindex = elements[i].indexOf('=');
          if (eindex > -1) {
            // Some input customizers may not have been explicitly listed, so check whether key value is
            // a string that can be parsed to a proper object.
            String keyString = elements[i].substring(0, eindex);
            Object key = null;
            // Keys the customizer does not accept go to convertKeyToType. That method handles only
            // String and boxed primitive key classes; any other key class yields a 500 response.
            if (ric.isValidTypeString(keyString)) {
              key = ric.parseString(keyString, pRequest, pResponse);
              key = ric.instantiateObjectParameter(key, pRequest, pResponse);
            }
            else
              key = convertKeyToType(keyString, keyClass, pResponse);          
            Object value = ric.parseString(elements[i].substring(eindex + 1), pRequest, pResponse);
            map.put(key, ric.instantiateObjectParameter(value, pRequest, pResponse));
          }
          else {
            throw new RestException(Messages.getString("BeanUtils.ImproperFormatForMap") + 
                " " + elements[i], pResponse, HttpServletResponse.SC_BAD_REQUEST);
          }
        }
      }
    }
    else {
      // Standard JSON representation for map is an object
      if (jObject != null) {
        try {
          Iterator keys = jObject.keys();        
          Object key = null;
          Object value = null;
          while (keys.hasNext()) {
            key = keys.next();
            if ((key instanceof String)) {              
              String stringKey = (String)key;
              value = jObject.get(stringKey);
              // Only scalar JSON values are converted. Nested objects, arrays and JSON null are
              // skipped without error, so those entries are absent from the map. Numbers are
              // re-read from their string form, e.g. 1 becomes "1" and then the value class.
              if ((value instanceof String) || (value instanceof Number) || (value instanceof Boolean)) {              
                String stringValue = String.valueOf(value);                
                Object keyObj = convertDataToType(keyClass, stringKey, pRequest, pResponse);
                Object valueObj = convertDataToType(valueClass, stringValue, pRequest, pResponse);
                map.put(keyObj, valueObj);
              }
            }
          }
        } catch (JSONException e) {
          throw new RestException(e, pResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
      }
    }

    return map;
  }
  
  /**
   * Convert given key type to the key type specified for the map.
   * @param pKey the key to convert
   * @param pClass the object class
   * @param pResponse the DynamoHttpServletResponse object
   * @return the converted map key
   * @throws RestException if the key cannot be converted to the given type
   */
  private static Object convertKeyToType(String pKey, Class<?> pClass, DynamoHttpServletResponse pResponse) 
      throws RestException {
    // Parse errors surface as NumberFormatException rather than RestException, and an empty key
    // makes charAt(0) throw.
    if (String.class.isAssignableFrom(pClass))
      return pKey;
    else if (Integer.class.isAssignableFrom(pClass))
      return Integer.valueOf(pKey);
    else if (Long.class.isAssignableFrom(pClass))
      return Long.valueOf(pKey);
    else if (Short.class.isAssignableFrom(pClass))
      return Short.valueOf(pKey);
    else if (Float.class.isAssignableFrom(pClass))
      return Float.valueOf(pKey);
    else if (Double.class.isAssignableFrom(pClass))
      return Double.valueOf(pKey);
    else if (Byte.class.isAssignableFrom(pClass))
      return Byte.valueOf(pKey);
    else if (Character.class.isAssignableFrom(pClass))
      return Character.valueOf(pKey.charAt(0));
    else if (Boolean.class.isAssignableFrom(pClass))
      return Boolean.valueOf(pKey);
    else 
      throw new RestException(Messages.getString("BeanUtils.UnableToConvertMapKeyType"), pResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);      
  }

  /**
   * Converts given data string to a primitive array.
   * @param pClass the object class
   * @param pValue the string representation of the array value
   * @return the converted primitive array
   */
  protected static Object convertPrimitiveArrayType(Class<?> pClass, String pValue) {
    // Parts are trimmed but not unquoted: "[1, 2,3]" gives {1,2,3}. Boolean parts other than
    // "true" become false.
    String value = removeBrackets(pValue);
    String[] parts = StringUtils.splitStringAtCharacter(value, ',');

    if (pClass == int[].class) {
      int[] array = new int[parts.length];
      for (int i = 0; i < parts.length; i++) {
        array[i] = Integer.parseInt(parts[i].trim());
      }
      return array;
    }
    if (pClass == long[].class) {
      long[] array = new long[parts.length];
      for (int i = 0; i < parts.length; i++) {
        array[i] = Long.parseLong(parts[i].trim());
      }
      return array;
    }
    if (pClass == double[].class) {
      double[] array = new double[parts.length];
      for (int i = 0; i < parts.length; i++) {
        array[i] = Double.parseDouble(parts[i].trim());
      }
      return array;
    }

    if (pClass == byte[].class) {
      byte[] array = new byte[parts.length];
      for (int i = 0; i < parts.length; i++) {
        array[i] = Byte.parseByte(parts[i].trim());
      }
      return array;
    }    

    if (pClass == char[].class) {
      char[] array = new char[parts.length];
      for (int i = 0; i < parts.length; i++) {
        array[i] = parts[i].trim().charAt(0);
      }
      return array;
    }    

    if (pClass == short[].class) {
      short[] array = new short[parts.length];
      for (int i = 0; i < parts.length; i++) {
        array[i] = Short.parseShort(parts[i].trim());
      }
      return array;
    }    

    if (pClass == float[].class) {
      float[] array = new float[parts.length];
      for (int i = 0; i < parts.length; i++) {
        array[i] = Float.parseFloat(parts[i].trim());
      }
      return array;
    }    

    if (pClass == boolean[].class) {
      boolean[] array = new boolean[parts.length];
      for (int i = 0; i < parts.length; i++) {
        array[i] = Boolean.parseBoolean(parts[i].trim());
      }
      return array;
    }    
    return null;
  }    

  /**
   * Converts given data string to an object array.
   * @param pClass the object class
   * @param pValue the string representation of the array value
   * @param pRequest the DynamoHttpServletRequest object
   * @param pResponse the DynamoHttpServletResponse object
   * @return the converted object array
   * @throws RestException if the value cannot be converted to the given type
   */
  protected static Object convertObjectArrayType(Class<?> pClass, String pValue,
      DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse) 
      throws RestException {
    return convertObjectArrayType(pClass, pValue, false, pRequest, pResponse);
  }
  
  /**
   * Converts given data string to an object array.
   * @param pClass the object class
   * @param pValue the string representation of the array value
   * @param pUseStandardJSON flag for using standard JSON array parsing
   * @param pRequest the DynamoHttpServletRequest object
   * @param pResponse the DynamoHttpServletResponse object
   * @return the converted object array
   * @throws RestException if the value cannot be converted to the given type
   */
  protected static Object convertObjectArrayType(Class<?> pClass, String pValue, boolean pUseStandardJSON,
      DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse) 
      throws RestException {
    Class<?> componentClass = pClass.getComponentType();

    String data = null;
    List<Object> coll = null;
    String[] elements = null;

    if (!pUseStandardJSON) {
      data = removeBrackets(pValue);
      RestInputCustomizer ric = null;

      Collection<RestInputCustomizer> ics = RestConfiguration.getRestConfiguration().getInputCustomizers().values();
      Iterator<RestInputCustomizer> iter = ics.iterator();
      while (iter.hasNext()) {         
        // As in convertCollectionType, one matching customizer handles all elements, and ric ends
        // null when none accepts the data.
        ric = iter.next();         
        if (ric.isValidTypeString(data))
          break;         
        ric = null;
      }

      coll = new ArrayList<Object>();

      if (ric == null) {
        elements = StringUtils.splitStringAtCharacter(data, ',');
        for (String element: elements) {
          // the enclosed double quotes must be stripped out for specific data types 
          if (Number.class.isAssignableFrom(componentClass) || Character.class.isAssignableFrom(componentClass) ||
              Byte.class.isAssignableFrom(componentClass)   || Boolean.class.isAssignableFrom(componentClass)  ||
              String.class.isAssignableFrom(componentClass)) 
            element = BeanUtils.removeQuotes(element);
          // String elements come back unchanged from convertDataToType, so only the quote
          // stripping above turns "\"a\"" into a.
          coll.add(convertDataToType(componentClass, element, pRequest, pResponse));
        }    
      }
      else {
        elements = ric.splitMultipleStringsAtCharacter(data, ',');
        for (String element: elements) {
          Object o = ric.parseString(element, pRequest, pResponse);
          coll.add(ric.instantiateObjectParameter(o, pRequest, pResponse));
        }      
      }
    }
    else {
      // data is standard JSON string array
      data = pValue;
      coll = new ArrayList<Object>();
      JSONArray jArray = null;      
      
      try {
        jArray = new JSONArray(pValue);
      }
      catch (JSONException e) {
        throw new RestException(e, pResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      } 

      if (jArray != null) {
        String element = null;
        for (int i = 0; i < jArray.length(); i++) {
          // treat missing values explicitly. if a missing value is found then
          // do not attempt to convert the data from the JSON array since
          // this will result in a string conversion error.
          if (jArray.isNull(i))
            coll.add(null);
          else {
            try {
              element = jArray.getString(i);
              coll.add(convertDataToType(componentClass, element, pRequest, pResponse));
            } catch (JSONException e) {
              throw new RestException(e, pResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
          }
        }
      }  
    }

    // Array.newInstance creates an array of the real component type, e.g. Integer[] rather than
    // Object[], so the result fits the parameter's array type. A converted element of another type
    // makes toArray throw ArrayStoreException.
    return coll.toArray((Object[]) Array.newInstance(componentClass, coll.size()));
  }
  
  /**
   * Converts given data string to a date value.
   * @param pClass the object class
   * @param pValue the string representation of the date
   * @return the converted date value
   */
  protected static Date convertDateTimeType(Class<?> pClass, String pValue) {
    Date date = null;
    
    try {
      // The value needs month/day/year, 24-hour time and a zone name, laid out as in DATE_FORMAT.
      // SimpleDateFormat is lenient by default, so out-of-range fields roll over, and parse
      // ignores trailing text. A parse failure becomes IllegalArgumentException.
      date = new SimpleDateFormat(DATE_FORMAT).parse(pValue);
    } catch (ParseException e) {
      throw new IllegalArgumentException(Messages.getString("BeanProcessor.DateParseException") + " " + pValue, e);
    }

    // The java.sql types are built from the parsed instant in milliseconds.
    if (pClass == Date.class)
      return date;
    if (pClass == java.sql.Date.class)
      return new java.sql.Date(date.getTime());
    if (pClass == Timestamp.class)
      return new Timestamp(date.getTime());
    if (pClass == java.sql.Time.class)
      return new java.sql.Time(date.getTime());
    
    return null;
  }

  /**
   * Remove the enclosing square brackets from the given data if any.
   * @param pValue the String value to remove brackets from
   * @return the string with the brackets removed
   */
  public static String removeBrackets(String pValue) {
    if (pValue == null)
      return null;

    // Only "[]" is checked after trimming. Other values are not trimmed, so a leading space keeps
    // the '[' in place. One bracket per end is removed independently: "[[1],[2]]" gives "[1],[2]",
    // and a lone "[" stays as is.
    if (pValue.trim().equals("[]"))
      return "";

    String value = pValue;

    if (value.startsWith("[") && value.length() > 1)
      value = value.substring(1);
    if (value.endsWith("]") && value.length() > 1)
      value = value.substring(0, value.length() - 1);

    return value;
  }

  /**
   * Remove the enclosing quotes from the given data if any.
   * @param pValue the String value to remove quotes from
   * @return the string with the quotes removed
   */
  public static String removeQuotes(String pValue) {
    if (pValue == null)
      return null;

    String value = pValue;

    // Leading and trailing quotes are removed independently and need not match: 'a" gives a. Only
    // one quote per end is removed, and the length guard leaves a lone quote unchanged.
    if ((value.startsWith("\"") || value.startsWith("\'")) && value.length() > 1)
      value = value.substring(1);
    if ((value.endsWith("\"") || value.endsWith("\'")) && value.length() > 1)
      value = value.substring(0, value.length() - 1);

    return value;
  }

  /**
   * Load the named class without initializing it. The class is initialized
   * only once it is actually used, after its type has been checked.
   * @param pClassName the fully qualified class name
   * @return the loaded class
   * @throws ClassNotFoundException if the class cannot be found
   */
  private static Class<?> loadClass(String pClassName) throws ClassNotFoundException {
    // Passing false defers static initialization, so a class named in request data is rejected by
    // the type checks below before any of its static code runs. The class loader of BeanUtils, not
    // the thread context loader, decides which classes can be named.
    return Class.forName(pClassName, false, BeanUtils.class.getClassLoader());
  }
}
