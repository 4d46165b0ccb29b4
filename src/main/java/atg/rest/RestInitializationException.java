/*
 * Checked exception for REST initialization failures, with three constructors that hand a message,
 * a cause, or both straight to Exception.
 */
package atg.rest;

public class RestInitializationException
  extends java.lang.Exception
  {
  //-------------------------------------
  // constants
  //-------------------------------------
  /**
   * This property contains class version string
   */
  public static String CLASS_VERSION =
    "$Id: //product/REST/version/10.0.3/atg-rest/core/src/"+
    "main/java/atg/rest/RestInitializationException.java#2 $$Change: 651448 $";
    
  //-------------------------------------
  // Constructors
  //-------------------------------------

  //-------------------------------------
  public RestInitializationException(String pMessage)
    {
    // No cause is recorded here, so getCause returns null unless initCause is called later.
    super(pMessage);
    }

  //-------------------------------------
  public RestInitializationException(Throwable pCause)
    {
    // Exception then takes the cause's toString as the message, or null when the cause is null.
    super(pCause);
    }

  //-------------------------------------
  public RestInitializationException(String pMessage, Throwable pCause)
      {
      // The given message is kept as is and is not built from the cause.
      super(pMessage, pCause);
      }
  }
