package atg.rest;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up text in the atg.rest.Messages resource bundle. The bundle is loaded once, at class
 * initialization, and a missing bundle makes that initialization fail.
 */
public class Messages
  {
  //-------------------------------------
  // constants
  //-------------------------------------
  /**
   * This property contains class version string
   */
  public static String CLASS_VERSION =
                       "$Id: //product/REST/version/10.0.3/atg-rest/core/"+
                       "src/main/java/atg/rest/Messages.java#2 $"+
                       "$Change: 651448 $";
                       
  //-----------------------------------
  /**
   * Bundle name
   */
  private static final String BUNDLE_NAME = "atg.rest.Messages";

  //-----------------------------------
  private static final ResourceBundle RESOURCE_BUNDLE =
    ResourceBundle.getBundle(BUNDLE_NAME);

  //-----------------------------------
  /**
   * contains a space
   */
  public static final String SPACE = " ";
  
  //-----------------------------------
  // constructor
  //-----------------------------------
  private Messages() {

  }
  
  //-----------------------------------
  /**
   * Method gets messages from the property file by resource key
   * @param pKey resource key
   * @return string value if exists, otherwise ! + key + ! 
   */
  public static String getString(String pKey) {
    try {
      return RESOURCE_BUNDLE.getString(pKey);
    } catch (MissingResourceException e) {
      // A missing key does not throw. The key "Foo" returns "!Foo!", which makes absent texts
      // visible in output.
      return '!' + pKey + '!';
    }

  }
  }
