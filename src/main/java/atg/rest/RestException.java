package atg.rest;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * Checked exception carrying an HTTP status. Every constructor also sets that status on the given
 * response, so merely creating one changes the response. The response must not be null.
 */
public class RestException
  extends Exception
  {
  //-------------------------------------
  // constants
  //-------------------------------------
  /**
   * This property contains class version string
   */
  public static String CLASS_VERSION =
    "$Id: //product/REST/version/10.0.3/atg-rest/core/src/"+
    "main/java/atg/rest/RestException.java#2 $$Change: 651448 $";
    
  //-------------------------------------
  // private properties
  //-------------------------------------

  //-------------------------------------
  /**
   * Error code, also set as the response status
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
  /**
   * Further causes after the first one
   */
  private List<Throwable> mCauses = null;

  //-------------------------------------
  /**
   * Return the value of the causes property.
   *
   * @return value of causes.
   */
  public List<Throwable> getCauses()
    {
    return mCauses;
    }

  //-------------------------------------
  /**
   * Set the Causes.
   *
   * @param pCauses Value for property causes.
   */
  public void setCauses(List<Throwable> pCauses)
    {
    mCauses = pCauses;
    }

  //-------------------------------------
  // Constructors
  //-------------------------------------

  //-------------------------------------
  public RestException
    (String pMessage, HttpServletResponse pResponse, int pErrorCode)
    {
    super(pMessage);
    setErrorCode(pErrorCode);
    pResponse.setStatus(pErrorCode);
    }

  //-------------------------------------
  public RestException
    (Throwable pCause, HttpServletResponse pResponse, int pErrorCode)
    {
    super(pCause);
    setErrorCode(pErrorCode);
    pResponse.setStatus(pErrorCode);
    }

  //-------------------------------------
  public RestException
    (String pMessage, Throwable pCause, HttpServletResponse pResponse,
     int pErrorCode)
    {
    super(pMessage, pCause);
    setErrorCode(pErrorCode);
    pResponse.setStatus(pErrorCode);
    }
        
  //-------------------------------------
  // the first cause is taken out of the list and used as the cause
  public RestException
    (List<Throwable> pCauses, HttpServletResponse pResponse, int pErrorCode)
    {
    // Removes the first element from the caller's list, so the list must be modifiable and
    // non-empty. The shortened list is kept as causes. For example, [a, b, c] gives cause a and
    // causes [b, c].
    super(pCauses.remove(0));
    setCauses(pCauses);
    setErrorCode(pErrorCode);
    pResponse.setStatus(pErrorCode);
    }
        
  //-------------------------------------
  public RestException
    (String pMessage, List<Throwable> pCauses,
     HttpServletResponse pResponse, int pErrorCode)
    {
    // Removes the first element from the caller's list, as the list-only constructor does.
    super(pMessage, pCauses.remove(0));
    setCauses(pCauses);
    setErrorCode(pErrorCode);
    pResponse.setStatus(pErrorCode);
    }
        
  }
