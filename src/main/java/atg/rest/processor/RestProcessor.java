package atg.rest.processor;

import atg.rest.RestException;
import atg.rest.servlet.RestPipelineServlet;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

import java.io.IOException;

/**
 * Interface defining required methods for a REST processor implementation.
 *
 * @beaninfo
 *    description: Defines required methods for a REST processor implementation.
 */

public interface RestProcessor {
  //--------------------------------------------------
  // Class version string
  /** Class version string */
  public static String CLASS_VERSION = "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/processor/RestProcessor.java#2 $$Change: 651448 $";
  
  //--------------------------------------------------
  // Public methods
  
  /**
   * Set the parent pipeline servlet component.
   * @param pParentServlet The parent pipeline servlet instance.
   */
  public abstract void setParentServlet(RestPipelineServlet pParentServlet);
  
  /**
   * Process a GET request.
   * 
   * @param pRequest The DynamoHttpServletRequest for the request.
   * @param pResponse The DynamoHttpServletResponse for the response.
   * 
   * @exception IOException If there is a problem with the servlet processing.
   * @exception RestException If there is a problem with the servlet processing.
   */
  public abstract void doRESTGet(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws IOException, RestException;

  /**
   * Process a POST request.
   * 
   * @param pRequest The DynamoHttpServletRequest for the request.
   * @param pResponse The DynamoHttpServletResponse for the response.
   * 
   * @exception IOException If there is a problem with the servlet processing.
   * @exception RestException If there is a problem with the servlet processing.
   */  
  public abstract void doRESTPost(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws IOException, RestException;
  
  /**
   * Process a PUT request.
   * 
   * @param pRequest The DynamoHttpServletRequest for the request.
   * @param pResponse The DynamoHttpServletResponse for the response.
   * 
   * @exception IOException If there is a problem with the servlet processing.
   * @exception RestException If there is a problem with the servlet processing.
   */  
  public abstract void doRESTPut(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws IOException, RestException;
  
  /**
   * Process a DELETE request.
   * 
   * @param pRequest The DynamoHttpServletRequest for the request.
   * @param pResponse The DynamoHttpServletResponse for the response.
   * 
   * @exception IOException If there is a problem with the servlet processing.
   * @exception RestException If there is a problem with the servlet processing.
   */  
  public abstract void doRESTDelete(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws IOException, RestException;  
}
