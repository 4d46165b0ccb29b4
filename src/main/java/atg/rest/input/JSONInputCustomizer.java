/*
 * Turns JSON request text into a map of named parameters, and builds Java objects for values that
 * are themselves JSON objects naming a class. parseString builds the JSONObject that convertToMap
 * takes. convertToMap reads each top-level value as a string and reparses it, then passes any that
 * parse as an object to instantiateObjectParameter. That method resolves a class name, checks it
 * against the inherited allow-list, instantiates it and sets its bean properties from the
 * remaining keys. splitMultipleStringsAtCharacter and isValidTypeString work on raw text that may
 * hold several objects joined by a separator.
 */
package atg.rest.input;

import atg.beans.DynamicBeans;
import atg.beans.DynamicPropertyDescriptor;
import atg.core.util.StringUtils;
import atg.rest.Messages;
import atg.rest.RestException;
import atg.rest.util.ParameterContext;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Time;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONInputCustomizer extends RestInputCustomizerImpl {

  public static String CLASS_VERSION =
    "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/input/JSONInputCustomizer.java#2 $$Change: 651448 $";
  
  /**
   * JSONInputCustomizer constructor 
   */
  public JSONInputCustomizer() {
    super();
    setFormat("json"); //$NON-NLS-1$
    // getInputCustomizer(String) compares the mime type registered here, ignoring case, to pick
    // this customizer.
    setAcceptableMimeTypes(new String[] { ParameterContext.APPLICATION_JSON });
  }

  /**
   * Returns the container class.
   */
  @Override
  public Class<?> getContainerClass() {
    // getInputCustomizer(Class) picks this customizer for any class assignable to JSONObject.
    return JSONObject.class;
  }

  /**
   * Parse the JSON data into this class' container object.
   */
  @Override
  public Object parseString(String pData, DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws RestException {
    try {
      // Malformed text is a client error and becomes a 400, unlike the 500 that convertToMap uses
      // for failures reading an already parsed object.
      return new JSONObject(pData);
    } catch (JSONException e) {
      throw new RestException(e, pResponse, HttpServletResponse.SC_BAD_REQUEST);
    }
  }

  /**
   * Convert the parsed JSON data into a map.  This method will scan the parsed data for instantiable objects
   * and attempt to instantiate them with the configured classes.  If a value is not an object it will be
   * included as a String in the resulting map.
   */
  @Override
  public Map<String, Object> convertToMap(Object pObject, DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws RestException {
    // Only an object produced by parseString is accepted; anything else is reported as a 500
    // naming its runtime class.
    if (!(pObject instanceof JSONObject)) {
      throw new RestException(Messages.getString("JSONInputCustomizer.BadInputType") + ' ' + //$NON-NLS-1$
                              pObject.getClass().getName(), pResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    JSONObject json = (JSONObject) pObject;
    Map<String, Object> map = new HashMap<String, Object>();
    try {
      Iterator<?> iter = json.keys();
      while (iter.hasNext()) {
        String name = (String) iter.next();
        // Values are taken as strings and then reparsed. A value whose text parses as a JSON
        // object goes to instantiateObjectParameter, and the rest are stored as that text:
        // {"id":"7","item":"{\"class\":\"a.B\"}"} gives id -> "7" and item -> a built a.B, if a.B
        // is allowed.
        String strVal = json.getString(name);
        JSONObject jsonArg = isValidJSONString(strVal);
        if (jsonArg == null) {
          map.put(name, strVal);
        } else {
          // A JSON object without a class name comes back as its own JSON text, so the map then
          // holds a string rather than a bean.
          map.put(name, instantiateObjectParameter(jsonArg, pRequest, pResponse));
        }
      }
      return map;
    } catch (JSONException e) {
      throw new RestException(e, pResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Attempt to instantiate an object parameter using the JSON data
   */
  @Override
  public Object instantiateObjectParameter(Object pJSON, DynamoHttpServletRequest pRequest, 
                                           DynamoHttpServletResponse pResponse) throws RestException {
    if (!(pJSON instanceof JSONObject)) {
      throw new RestException(Messages.getString("JSONInputCustomizer.ExpectedJSONObject") + ' ' + //$NON-NLS-1$
                              pJSON.getClass().getName(), pResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    JSONObject json = (JSONObject) pJSON;
    String classString = "class "; //$NON-NLS-1$
    String className = null;
    try {
      // CLASS_TYPE wins over the plain "class" key and its value is used as read. Only a value
      // taken from "class" has a leading "class " stripped, so "class a.b.Foo", the
      // Class.toString() form, becomes "a.b.Foo".
      if (json.has(ParameterContext.CLASS_TYPE)) {
        className = json.getString(ParameterContext.CLASS_TYPE);
      } 
      if (StringUtils.isBlank(className)) {
        if (json.has("class")) { //$NON-NLS-1$
          className = json.getString("class"); //$NON-NLS-1$
        }
        if (StringUtils.isBlank(className)) {
          // No class found, just return the string representation of the JSON.
          return json.toString();
        } else if (className.startsWith(classString)) {
          className = className.substring(classString.length());
        }
      }
    } catch (JSONException e) {
      throw new RestException(e, pResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    // The allow-list check runs on the full name before any '$' split, so a nested class must be
    // listed in its "Outer$Inner" form; with the default empty list every name is refused with a
    // 400.
    checkObjectClassAllowed(className, pResponse);
    String innerClassName = null;
    // For "a.Outer$Inner" the outer class a.Outer is loaded and Inner is searched for by simple
    // name among its declared classes.
    if (className.indexOf('$') != -1) {
      String[] classes = StringUtils.splitStringAtCharacter(className, '$');
      className = classes[0];
      if (classes.length > 1) {
        innerClassName = classes[1];
      }
    }
    try {
      Class<?> objectClass = Class.forName(className);
      // The outer class needs an accessible no-argument constructor; that instance stays the
      // result when no declared class matches the inner name.
      Object objectParam = objectClass.newInstance();
      if (!StringUtils.isBlank(innerClassName)) {
        for (Class<?> innerClass : objectClass.getDeclaredClasses()) {
          if (innerClass.getSimpleName().equals(innerClassName)) {
            // An inner class's constructor takes its enclosing instance, so a fresh outer instance
            // is built to pass in. A class without a public constructor of that shape ends in
            // NoSuchMethodException, reported as a 400.
            Constructor<?> cons = innerClass.getConstructor(objectClass);
            objectParam = cons.newInstance(objectClass.newInstance());
            break;
          }
        }
      }
      Iterator<?> iter = json.keys();
      while (iter.hasNext()) {
        String name = (String) iter.next();
        // The keys that named the class are not bean properties and are skipped.
        if (name.equals("class") || name.equals(ParameterContext.CLASS_TYPE)) { //$NON-NLS-1$
          continue;
        }
        // Each property is set on its own: a missing property, a bad value or a failed setter is
        // only logged at debug level, and the remaining keys are still applied.
        try {
          String value = json.getString(name);
          if (isLoggingDebug()) {
            logDebug("Setting property " + name + " to value " + value); //$NON-NLS-1$//$NON-NLS-2$
          }
          DynamicPropertyDescriptor dpd = DynamicBeans.getPropertyDescriptor(objectParam, name);
          Class<?> propType = dpd.getPropertyType();
          // A Class-typed property given in Class.toString() form loses its "class " prefix first;
          // Time properties are parsed with Time.valueOf, which expects hh:mm:ss.
          if (propType == Class.class && value.startsWith(classString)) {
            value = value.substring(classString.length());
            DynamicBeans.setPropertyValueFromString(objectParam, name, value);
          } else if (propType == Time.class) {
            DynamicBeans.setPropertyValue(objectParam, name, Time.valueOf(value));
          } else {
            DynamicBeans.setPropertyValueFromString(objectParam, name, value);
          }
        } catch (Exception e) {
          if (isLoggingDebug()) {
            logDebug("Failed to set property " + name, e); //$NON-NLS-1$
          }
        }
      }
      return objectParam;
    } catch (ClassNotFoundException e) {
      // Failures to load, construct or reach the class are all answered with a 400.
      throw new RestException(e, pResponse, HttpServletResponse.SC_BAD_REQUEST);
    } catch (IllegalAccessException e) {
      throw new RestException(e, pResponse, HttpServletResponse.SC_BAD_REQUEST);
    } catch (InstantiationException e) {
      throw new RestException(e, pResponse, HttpServletResponse.SC_BAD_REQUEST);
    } catch (NoSuchMethodException e) {
      throw new RestException(e, pResponse, HttpServletResponse.SC_BAD_REQUEST);
    } catch (InvocationTargetException e) {
      throw new RestException(e, pResponse, HttpServletResponse.SC_BAD_REQUEST);
    }
  }

  /**
   * Split multiple concatenated JSON strings into an array of strings.
   */
  @Override
  public String[] splitMultipleStringsAtCharacter(String pData, char pChar) {
    List<String> strings = new ArrayList<String>();
    StringBuffer buf = new StringBuffer();
    // count is the current brace depth and start marks that an object has opened at depth zero;
    // braces inside string literals are counted too.
    int count = 0;
    
    boolean start = false;
    for (char c : pData.trim().toCharArray()) {
      switch (c) {
        case '}':
          count--;
          break;
        case '{':
          if (count == 0) {
            start = true;
          }
          count++;
          break;
      }
      // A separator at depth zero is dropped, so "{"a":1},{"b":2}" with ',' yields the two
      // objects, while a comma inside an object, at depth one, is kept.
      if (c == pChar && count == 0) {
        continue;
      } else {
        buf.append(c);
        // A piece is emitted when a brace closes back to depth zero. Text before the first '{',
        // such as "p=" in "p={...}", stays at the front of that piece. Text after the last closing
        // brace is never emitted, so input without braces gives an empty array.
        if (count == 0 && start) {
          strings.add(buf.toString());
          buf = new StringBuffer();
          start = false;
        }
      }
    }
    return strings.toArray(new String[strings.size()]);
  }
  
  /**
   * Parse the given string as JSON, returning null if it is not valid JSON.
   */
  public static JSONObject isValidJSONString(String pString) {
    try {
      // Returns the parsed object, or null instead of throwing when the text is not a JSON object.
      return new JSONObject(pString);
    } catch (JSONException e) {
      return null;
    }
  }
  
  /**
   * Check if the first of the provided strings, or its value after '=', contains valid JSON.
   */
  @Override
  public boolean isValidTypeString(String pData) {
    // Only the first piece is tested: first as a whole object, then, for "param={"a":1}", as the
    // text after '='.
    String[] strings = splitMultipleStringsAtCharacter(pData, ',');
    if (strings == null || strings.length == 0) {
      return false;
    }
    try {
      new JSONObject(strings[0]);
      return true;
    } catch (JSONException e) {
    }
    try {
      String[] keyValue = StringUtils.splitStringAtCharacter(strings[0], '=');
      // A first piece without '=' that failed to parse is not JSON.
      if (keyValue == null || keyValue.length <= 1) {
        return false;
      }
      new JSONObject(keyValue[1]);
      return true;
    } catch (JSONException e) {
      return false;
    }
  }
}
