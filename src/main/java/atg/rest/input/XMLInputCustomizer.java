/*
 * Turns XML request text into a map of named parameters, and builds Java objects for child
 * elements that hold elements rather than text. parseString reads the text through parseXml into a
 * dom4j Document, and convertToMap walks it one level below the root. Each element with element
 * content is moved into its own small document and handed to instantiateObjectParameter. That
 * method takes a class name from a child element, checks it against the inherited allow-list,
 * instantiates it and sets bean properties from the sibling elements.
 * splitMultipleStringsAtCharacter and isValidTypeString work on raw text that may hold several
 * documents joined by a separator, and also parse through parseXml.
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

import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class XMLInputCustomizer extends RestInputCustomizerImpl {

  public static String CLASS_VERSION =
    "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/input/XMLInputCustomizer.java#2 $$Change: 651448 $";
  
  /**
   * Create an instance of this class and configure it for XML input.
   */
  public XMLInputCustomizer() {
    super();
    setFormat("xml"); //$NON-NLS-1$
    // getInputCustomizer(String) matches both mime types registered here, ignoring case.
    setAcceptableMimeTypes(new String[] { ParameterContext.APPLICATION_XML, "text/xml" }); //$NON-NLS-1$
  }

  /**
   * Returns the container class.
   */
  @Override
  public Class<?> getContainerClass() {
    // getInputCustomizer(Class) picks this customizer for any class assignable to dom4j's
    // Document.
    return Document.class;
  }

  /**
   * Parse XML text with external entities and external DTDs disabled.
   */
  private static Document parseXml(String pText) throws DocumentException {
    SAXReader reader = new SAXReader();
    try {
      // The three features turn off expansion of external general and parameter entities and the
      // loading of external DTDs for every parse made through this method.
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
    } catch (SAXException e) {
      // A parser that rejects a feature raises a DocumentException, so callers handle one
      // exception type and no parse goes ahead without these settings.
      throw new DocumentException(e);
    }
    return reader.read(new StringReader(pText));
  }

  /**
   * Parse the XML data into this class' container object.
   */
  @Override
  public Object parseString(String pData, DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws RestException {
    try {
      return parseXml(pData);
    } catch (DocumentException e) {
      // Unlike the JSON customizer, unparsable XML is reported as a 500 rather than a 400.
      throw new RestException(e, pResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Convert the parsed XML data into a map.  This method will scan the parsed data for instantiable objects
   * and attempt to instantiate them with the configured classes.  If a value is not an object it will be
   * included as a String in the resulting map.
   */
  @Override
  public Map<String, Object> convertToMap(Object pObject, DynamoHttpServletRequest pRequest,
                                          DynamoHttpServletResponse pResponse) throws RestException {
    if (!(pObject instanceof Document)) {
      throw new RestException(Messages.getString("XMLInputCustomizer.BadInputType") + ' ' + //$NON-NLS-1$
                              pObject.getClass().getName(), pResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    Document xml = (Document) pObject;
    Map<String, Object> map = new HashMap<String, Object>();
    // Only the root's direct children become entries, keyed by element name; a repeated name keeps
    // the value of the last such element.
    Iterator<?> iter = xml.getRootElement().elements().iterator();
    while (iter.hasNext()) {
      Element element = (Element) iter.next();
      String name = element.getName();
      // dom4j's getText returns only this element's own text. An element holding child elements
      // with just whitespace between them therefore counts as blank and is treated as an object,
      // while <id>7</id> becomes id -> "7".
      String strVal = element.getText();
      if (!StringUtils.isBlank(strVal)) {
        map.put(name, strVal);
      } else {
        // The children are detached and moved under a new root named innerRoot, which changes the
        // parsed input document. A blank element with no children yields an empty innerRoot and so
        // a 400 for the missing class.
        Document innerDoc = DocumentHelper.createDocument();
        Element innerRoot = DocumentHelper.createElement("innerRoot"); //$NON-NLS-1$
        innerDoc.add(innerRoot);
        for (Object node : element.elements()) {
          innerRoot.add(((Element) node).detach());
        }
        map.put(name, instantiateObjectParameter(innerDoc, pRequest, pResponse));
      }
    }
    return map;
  }

  /**
   * Attempt to instantiate an object parameter using the XML data
   */
  @Override
  public Object instantiateObjectParameter(Object pDocument, DynamoHttpServletRequest pRequest, 
                                           DynamoHttpServletResponse pResponse) throws RestException {
    if (!(pDocument instanceof Document)) {
      throw new RestException(Messages.getString("XMLInputCustomizer.ExpectedDocumentObject") + ' ' + //$NON-NLS-1$
                              pDocument.getClass().getName(), pResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    Document document = (Document) pDocument;
    String classString = "class "; //$NON-NLS-1$
    String className = null;
    Element root = document.getRootElement();
    // A CLASS_TYPE child element wins and its text is used unchanged. Only a class element is
    // checked for blank text and has a leading "class " stripped, so "class a.b.Foo" becomes
    // "a.b.Foo".
    Element classTypeElement = root.element(ParameterContext.CLASS_TYPE);
    if (classTypeElement != null) {
      className = classTypeElement.getText();
    } else {
      Element classElement = root.element("class"); //$NON-NLS-1$
      if (classElement != null) {
        className = classElement.getText();
        if (StringUtils.isBlank(className)) {
          throw new RestException(Messages.getString("JSONInputCustomizer.NoClassSpecified") + ' ' + //$NON-NLS-1$
                                  document.asXML(), pResponse, HttpServletResponse.SC_BAD_REQUEST);
        } else if (className.startsWith(classString)) {
          className = className.substring(classString.length());
        }
      }
    }
    // With neither element present the request is refused with a 400 that quotes the document as
    // XML.
    if (className == null) {
      throw new RestException(Messages.getString("JSONInputCustomizer.NoClassSpecified") + ' ' + //$NON-NLS-1$
                              document.asXML(), pResponse, HttpServletResponse.SC_BAD_REQUEST);
    }
    // The allow-list is checked against the full name, so a nested class must be listed as
    // "Outer$Inner"; the empty default list refuses every name.
    checkObjectClassAllowed(className, pResponse);
    String innerClassName = null;
    // For "a.Outer$Inner" the outer class a.Outer is loaded and Inner is looked up among its
    // declared classes by simple name.
    if (className.indexOf('$') != -1) {
      String[] classes = StringUtils.splitStringAtCharacter(className, '$');
      className = classes[0];
      if (classes.length > 1) {
        innerClassName = classes[1];
      }
    }
    try {
      Class<?> objectClass = Class.forName(className);
      // The outer class needs an accessible no-argument constructor; that instance is the result
      // when no declared class matches.
      Object objectParam = objectClass.newInstance();
      if (!StringUtils.isBlank(innerClassName)) {
        for (Class<?> innerClass : objectClass.getDeclaredClasses()) {
          if (innerClass.getSimpleName().equals(innerClassName)) {
            // An inner class's constructor takes its enclosing instance, so a fresh outer object
            // is created to pass in. Without a public constructor of that shape the lookup throws
            // NoSuchMethodException, reported as a 400.
            Constructor<?> cons = innerClass.getConstructor(objectClass);
            objectParam = cons.newInstance(objectClass.newInstance());
            break;
          }
        }
      }
      Iterator<?> iter = root.elementIterator();
      while (iter.hasNext()) {
        Element element = (Element) iter.next();
        String name = element.getName();
        // The elements that named the class are skipped; every other child of the root is treated
        // as a bean property.
        if (name.equals("class") || name.equals(ParameterContext.CLASS_TYPE)) { //$NON-NLS-1$
          continue;
        }
        // Each property stands alone: a missing property, a bad value or a failed setter is only
        // logged at debug level, and the rest are still set.
        try {
          String value = element.getText();
          if (isLoggingDebug()) {
            logDebug("Setting property " + name + " to value " + value); //$NON-NLS-1$//$NON-NLS-2$
          }
          DynamicPropertyDescriptor dpd = DynamicBeans.getPropertyDescriptor(objectParam, name);
          Class<?> propType = dpd.getPropertyType();
          // Class properties drop a "class " prefix. Time and java.sql.Date properties are parsed
          // with valueOf, which expects hh:mm:ss and yyyy-mm-dd, and every other property is
          // converted from its text.
          if (propType == Class.class && value.startsWith(classString)) {
            value = value.substring(classString.length());
            DynamicBeans.setPropertyValueFromString(objectParam, name, value);
          } else if (propType == Time.class) {
            DynamicBeans.setPropertyValue(objectParam, name, Time.valueOf(value));
          } else if (propType == Date.class) {
            DynamicBeans.setPropertyValue(objectParam, name, Date.valueOf(value));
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
      // Every failure to load, construct or reach the class is answered with a 400.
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
   * Split multiple concatenated XML strings into an array of strings.
   */
  @Override
  public String[] splitMultipleStringsAtCharacter(String pData, char pChar) {
    List<String> strings = new ArrayList<String>();
    int curr = 0;
    int index = 0;
    do {
      // Pieces are cut where a '>' is directly followed by the separator, and only the separator
      // is dropped. For "<a>1</a>,<b>2</b>" with ',' index is 7, the first piece is "<a>1</a>" and
      // curr moves to 9, after which no match remains. A '>' followed by the separator inside
      // element text also splits.
      index = pData.indexOf(">" + pChar, curr); //$NON-NLS-1$
      if (index == -1) {
        // The remainder is always added, so the result has at least one piece; that piece is empty
        // when the input is empty or ends with '>' and the separator.
        strings.add(pData.substring(curr, pData.length()));
        break;
      }
      strings.add(pData.substring(curr, index + 1));
      curr = index + 2;
    } while (index != -1);
    return strings.toArray(new String[strings.size()]);
  }
  
  /**
   * Check if the first of the provided strings, or its value after '=', contains valid XML.
   */
  @Override
  public boolean isValidTypeString(String pData) {
    // Only the first piece is tested: first as a whole document, then, for "param=<a/>", as the
    // text after '='.
    String[] strings = splitMultipleStringsAtCharacter(pData, ',');
    if (strings == null || strings.length == 0) {
      return false;
    }
    try {
      parseXml(strings[0]);
      return true;
    } catch (DocumentException e) {
    }
    try {
      String[] keyValue = StringUtils.splitStringAtCharacter(strings[0], '=');
      // A first piece without '=' that failed to parse is not XML.
      if (keyValue == null || keyValue.length <= 1) {
        return false;
      }
      parseXml(keyValue[1]);
      return true;
    } catch (DocumentException e) {
      return false;
    }
  }
  
}
