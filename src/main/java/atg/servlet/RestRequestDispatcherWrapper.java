package atg.servlet;

import atg.rest.RestRuntimeException;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Lets includes through to the wrapped dispatcher but refuses forwards with a 501
 * RestRuntimeException.
 */
public class RestRequestDispatcherWrapper implements RequestDispatcher
{
  public static String CLASS_VERSION = "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/servlet/RestRequestDispatcherWrapper.java#2 $$Change: 651448 $";

  //--------------------------------------------------
  
  /** The path to the resource the request was meant for */
  private String mRequestedPath=null;
  
  /**
   * gets the path to the resource the request was meant for 
   * @return the mRequestedPath
   */
  public String getRequestedPath() {
    return mRequestedPath;
  }

  /**
   * sets the path to the resource the request was meant for 
   * @param pRequestedPath the mRequestedPath to set
   */
  public void setRequestedPath(String pRequestedPath) {
    mRequestedPath = pRequestedPath;
  }
  
  //--------------------------------------------------
  
  /** The request dispatcher to get wrapped */
  private RequestDispatcher mOriginalRequestDispatcher=null;
  
  /**
   * gets the requestDispatcher  to get wrapped
   * @return the mOriginalRequestDispatcher
   */
  public RequestDispatcher getOriginalRequestDispatcher() {
    return mOriginalRequestDispatcher;
  }

  /**
   * sets the requestDispatcher  to get wrapped
   * @param pOriginalRequestDispatcher the mOriginalRequestDispatcher to set
   */
  public void setOriginalRequestDispatcher(RequestDispatcher pOriginalRequestDispatcher) {
    mOriginalRequestDispatcher = pOriginalRequestDispatcher;
  }
  
  //--------------------------------------------------
  /**
   * Constructor
   * @param pRequestedPath the path for the resource this would have been dispatched to
   * @param pRequestDispatcher The wrapped request dispatcher
   */
  public RestRequestDispatcherWrapper(String pRequestedPath, RequestDispatcher pRequestDispatcher)
  {
    // The requested path is used here only to name the target in the forward error message.
    setRequestedPath(pRequestedPath);
    setOriginalRequestDispatcher(pRequestDispatcher);
  }

  
  //--------------------------------------------------
  /**
   * Forwarding is not supported within the REST API; always throws a
   * RestRuntimeException so that an error is returned to the REST client.
   */
  public void forward(ServletRequest pRequest, ServletResponse pResponse) throws ServletException, IOException
  {
    // The HttpServletResponse case uses the exception constructor typed for HTTP responses. Both
    // branches report 501 and never call the wrapped dispatcher.
    if (pResponse instanceof HttpServletResponse) { 
      throw new RestRuntimeException(Messages.getString("RestHttpServletResponseWrapper.forwardAttempted") + " " + getRequestedPath(), (HttpServletResponse)pResponse, HttpServletResponse.SC_NOT_IMPLEMENTED);
    }
    else
    {
      throw new RestRuntimeException(Messages.getString("RestHttpServletResponseWrapper.forwardAttempted") + " " + getRequestedPath(), pResponse, HttpServletResponse.SC_NOT_IMPLEMENTED);
    }
  }

  /**
   * This does the original include
   */
  public void include(ServletRequest pRequest, ServletResponse pResponse) throws ServletException, IOException
  {
    // Includes go to the wrapped dispatcher unchanged; if none was set, this throws
    // NullPointerException.
    mOriginalRequestDispatcher.include(pRequest, pResponse);
  }
  
}
