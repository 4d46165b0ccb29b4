package atg.rest;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Unchecked counterpart of RestException. Constructors that take an HttpServletResponse set the
 * error code as its status.
 */
public class RestRuntimeException 
  extends RuntimeException
  {
  //-------------------------------------
  // constants
  //-------------------------------------
  /**
   * This property contains class version string
   */
  public static String CLASS_VERSION =
    "$Id: //product/REST/version/10.0.3/atg-rest/core/src/"+
    "main/java/atg/rest/RestRuntimeException.java#2 $$Change: 651448 $";
  
  //-------------------------------------
 // private properties
 //-------------------------------------

 //-------------------------------------
 /**
  * Error code
  */
 private int mErrorCode;

 //-------------------------------------
 /**
  * Return the value of the errorCode property.
  *
  * @return value of errorCode.
  */
 public int getErrorCode()
   {
   return mErrorCode;
   }

 //-------------------------------------
 /**
  * Set the ErrorCode.
  *
  * @param pErrorCode Value for property errorCode.
  */
 public void setErrorCode(int pErrorCode)
   {
   mErrorCode = pErrorCode;
   }
   
 //-------------------------------------
 // Constructors
 //-------------------------------------

 //-------------------------------------
 public RestRuntimeException
   (String pMessage, HttpServletResponse pResponse, int pErrorCode)
   {
   super(pMessage);
   setErrorCode(pErrorCode);
   pResponse.setStatus(pErrorCode);
   }

 //-------------------------------------
 // a plain ServletResponse has no status, so only the error code is kept
 public RestRuntimeException
   (String pMessage, ServletResponse pResponse, int pErrorCode)
   {
   // Java picks the most specific overload, so this constructor runs only when the argument's
   // static type is ServletResponse and not HttpServletResponse.
   super(pMessage);
   setErrorCode(pErrorCode);
   }

 //-------------------------------------
 public RestRuntimeException
   (Throwable pCause, HttpServletResponse pResponse, int pErrorCode)
   {
   super(pCause);
   setErrorCode(pErrorCode);
   pResponse.setStatus(pErrorCode);
   }

 //-------------------------------------
 public RestRuntimeException
   (String pMessage, Throwable pCause, HttpServletResponse pResponse,
    int pErrorCode)
   {
   super(pMessage, pCause);
   setErrorCode(pErrorCode);
   pResponse.setStatus(pErrorCode);
   }
              
  }
