package atg.rest.input;

import atg.rest.RestException;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

import java.util.Map;

/**
 * This interface is used by classes that customize the input of the
 * REST client into objects.
 */
public interface RestInputCustomizer {

  public static String CLASS_VERSION =
      "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/input/RestInputCustomizer.java#2 $$Change: 651448 $";

  /**
   * Returns the string representation of the format this class operates on.
   */
  String getFormat();
  
  /**
   * Returns an array of mime-types that this class accepts.
   */
  String[] getAcceptableMimeTypes();
  
  /**
   * Return the class container of this customizer
   */
  Class<?> getContainerClass();

  /**
   * Parses the raw request body into an instance of getContainerClass(); bad input is reported
   * through RestException.
   */
  Object parseString(String pData, DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse) throws RestException;

  /**
   * Values in the returned map are either Strings or objects built by instantiateObjectParameter.
   */
  Map<String, Object> convertToMap(Object pObject, DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse) throws RestException;

  Object instantiateObjectParameter(Object pObject, DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse) throws RestException;
  
  boolean isValidTypeString(String pData);
  
  /**
   * Breaks a body holding several documents into one string per document.
   */
  String[] splitMultipleStringsAtCharacter(String pData, char pChar);
}
