package atg.droplet;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.core.util.StringUtils;
import atg.rest.RestException;
import atg.rest.RestFormExceptions;
import atg.rest.SessionConfirmation;
import atg.rest.util.BeanURI;
import atg.rest.util.ParameterContext;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.RestHttpServletRequestWrapper;
import atg.servlet.RestHttpServletResponseWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  <p>
 *  Submits a form to a resource container on behalf of a REST request. A
 *  {@link FormTag} is built with a hidden input for each functional
 *  parameter and a submit input for the requested resource, the form events
 *  are sent, and the container's <code>formExceptions</code> and
 *  <code>uncheckedFormExceptions</code> are copied into a
 *  {@link RestFormExceptions}.
 *  </p>
 */
public class RestFormSubmissionHandler
  {
  //-------------------------------------
  // constants
  //-------------------------------------
  /**
   * This property contains class version string
   */
  public static String CLASS_VERSION =
    "$Id: //product/REST/version/10.0.3/atg-rest/core/src/"+
    "main/java/atg/droplet/RestFormSubmissionHandler.java#2 $"+
    "$Change: 651448 $";
                                          
  //-------------------------------------
  // properties
  //-------------------------------------
  
  //-------------------------------------
  /**
   * ResourceContainer
   */
   private Object mResourceContainer = null;

  //-------------------------------------
  /**
   * Return the value of the resourceContainer property.
   *
   * @return value of resourceContainer.
   */
  public Object getResourceContainer()
    {
    return mResourceContainer;
    }

  //-------------------------------------
  /**
   * Set the ResourceContainer.
   *
   * @param pResourceContainer Value for property resourceContainer.
   */
  public void setResourceContainer
    (Object pResourceContainer)
    {
    mResourceContainer = pResourceContainer;
    }

  //-------------------------------------
  /**
   * ParsedURI
   */
   private BeanURI mParsedURI = null;

  //-------------------------------------
  /**
   * Return the value of the parsedURI property.
   *
   * @return value of parsedURI.
   */
  public BeanURI getParsedURI()
    {
    return mParsedURI;
    }

  //-------------------------------------
  /**
   * Set the ParsedURI.
   *
   * @param pParsedURI Value for property parsedURI.
   */
  public void setParsedURI
    (BeanURI pParsedURI)
    {
    mParsedURI = pParsedURI;
    }

  //-------------------------------------
  /**
   * Request (request received by you)
   */
   private DynamoHttpServletRequest mRequest = null;

  //-------------------------------------
  /**
   * Return the value of the request property.
   *
   * @return value of request.
   */
  public DynamoHttpServletRequest getRequest()
    {
    return mRequest;
    }

  //-------------------------------------
  /**
   * Set the Request.
   *
   * @param pRequest Value for property request.
   */
  public void setRequest
    (DynamoHttpServletRequest pRequest)
    {
    mRequest = pRequest;
    }

  //-------------------------------------
  /**
   * Response (response received by you)
   */
   private DynamoHttpServletResponse mResponse = null;

  //-------------------------------------
  /**
   * Return the value of the response property.
   *
   * @return value of response.
   */
  public DynamoHttpServletResponse getResponse()
    {
    return mResponse;
    }

  //-------------------------------------
  /**
   * Set the Response.
   *
   * @param pResponse Value for property response.
   */
  public void setResponse
    (DynamoHttpServletResponse pResponse)
    {
    mResponse = pResponse;
    }

  //-------------------------------------
  /**
   * RestFormSubmissionHandler main constructor method.
   *
   * @param pResContainer the resource container the form is submitted to.
   * @param pParsedURI the parsed URI of the request.
   * @param pRequest the current request.
   * @param pResponse the current response.
   *
   */
  public RestFormSubmissionHandler
    (Object pResContainer, BeanURI pParsedURI,
     DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    {
    setResourceContainer(pResContainer);
    setParsedURI(pParsedURI);
    setRequest(pRequest);
    setResponse(pResponse);
    }
    
  //-------------------------------------
  /**
   * Builds the form inputs, sends the form events and collects the resource
   * container's form exceptions and unchecked form exceptions.
   * 
   * @param pFormErrors receives the exceptions raised by the form
   *                    submission; may be null.
   * @return the result of sending the form events.
   * @throws RestException with status 500 if a ServletException occurs.
   */
  
  public boolean execute(RestFormExceptions pFormErrors)
    throws RestException, IOException
    {
    // Runs one form submission against the resource container. Status codes and thrown errors are
    // listed on execute; collected form errors are appended to pFormErrors, never replacing lists
    // it already holds.
    FormTag formTag = new FormTag();
    ParameterContext pc = ParameterContext.getParameterContext();
    // The control parameter must be a String if present. A missing entry yields null, which
    // isBlank treats the same as an empty value.
    String sessionConfNumber =
             (String)(pc.getControlParameters().get("_dynSessConf"));
    boolean ret = false;

    try {

      // Without a session confirmation parameter, confirmation is turned off only while
      // SessionConfirmation reports the number unread. Once it has been read, the FormTag keeps
      // its own requirement.
      if (StringUtils.isBlank(sessionConfNumber)) {
        SessionConfirmation sc =
          (SessionConfirmation)getRequest().resolveName("/atg/rest/SessionConfirmation");
        if (!sc.isRead()) {
          formTag.setRequiresSessionConfirmation(false);
        }
      }
      else {
        // With the parameter present, a hidden _dynSessConf input is added ahead of the resource
        // inputs so it is submitted with the form events.
        formTag.addTag("_dynSessConf","_dynSessConf","hidden",null,0,null,null,null);
      }
      addFormInputs(formTag);
      // Form exceptions are read only after the events have been sent, because sending them is
      // what fills the container's lists.
      ret = formTag.sendEvents(getRequestWrapper(), getResponseWrapper());
      try {      
       // A container without a formExceptions property adds nothing, since
       // PropertyNotFoundException is ignored.
       List<Throwable> exceptions = (List<Throwable>) 
        DynamicBeans.getPropertyValue
          (getResourceContainer(), "formExceptions");
       // Null or empty lists, or a null pFormErrors, are skipped. Otherwise the exceptions are
       // appended to pFormErrors, and its list is created only when it is still null.
       if (exceptions!=null && exceptions.size()>0 && pFormErrors!=null) {
        List<Throwable> formExceptionsList = pFormErrors.getFormExceptions();
        if (formExceptionsList==null) {
         formExceptionsList = new ArrayList<Throwable>();
         pFormErrors.setFormExceptions(formExceptionsList);
        }
        for (Throwable t : exceptions) {
         formExceptionsList.add(t);
        }
       }
      } catch (PropertyNotFoundException ee) {}
      
      try {
       // This follows the same rules as formExceptions, applied to uncheckedFormExceptions.
       List<Throwable> uncheckedFormExceptions = (List<Throwable>) 
        DynamicBeans.getPropertyValue
          (getResourceContainer(), "uncheckedFormExceptions");
       if (uncheckedFormExceptions!=null && uncheckedFormExceptions.size()>0 &&
           pFormErrors!=null) {
        List<Throwable> uncheckedFormExceptionsList =
          pFormErrors.getUncheckedFormExceptions();
        if (uncheckedFormExceptionsList==null) {
         uncheckedFormExceptionsList = new ArrayList<Throwable>();
         pFormErrors.setUncheckedFormExceptions(uncheckedFormExceptionsList);
        }
        for (Throwable t : uncheckedFormExceptions) {
         uncheckedFormExceptionsList.add(t);
        }
       }
      } catch (PropertyNotFoundException ee) {}
      
      return ret;
    } catch (ServletException e) {
      // ServletException comes from sendEvents or from a bad priorities parameter in
      // addFormInputs. Either way it becomes a RestException, which also sets status 500 on the
      // response. IOException passes through unchanged.
      throw new RestException(e, getResponse(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    
  }
  
  //-------------------------------------
  /**
   * Adds a hidden input for each functional parameter and a submit input
   * for the requested resource.
   * @param pFormTag the FormTag the inputs are added to.
   * @throws ServletException 
   */
  protected void addFormInputs(FormTag pFormTag)
    throws ServletException
    {
    // Each input is named "<resourceContainer>.<name>". For example, container "/a/B" and name
    // "qty" give "/a/B.qty".
    Map<String,Object> params = 
      ParameterContext.getParameterContext().getFunctionalParameters();
    BeanURI parsedURI = getParsedURI();
    Collection<String> iFormInputs = prioritizeFormTags(params);
    
    // Hidden inputs are added in the order prioritizeFormTags returns, so the priorities parameter
    // controls the order in which properties are set.
    for (String key : iFormInputs) {
      pFormTag.addTag(null,(parsedURI.getResourceContainer() + "." + key),"hidden",
                      null,0,null,null,null);
    }
    // The submit input is added after every hidden input.
    pFormTag.addTag(null,(parsedURI.getResourceContainer() + "." + 
                          parsedURI.getResource()),"submit",
                    null,0,null,null,null);
  }
  
  //------------------------------------
  /**
   * Returns the request wrapper the form events are sent with. Subclasses
   * may override this to supply another implementation.
   */
  protected RestHttpServletRequestWrapper getRequestWrapper()
    {
    // A new wrapper is built on every call.
    return new RestHttpServletRequestWrapper(getRequest(), getParsedURI());
    }
    
  //------------------------------------
  /**
   * Returns the response wrapper the form events are sent with.
   */
  protected RestHttpServletResponseWrapper getResponseWrapper()
    {
    return new RestHttpServletResponseWrapper(getResponse());
    }

  //------------------------------------
  /**
   * Determines the order of the form inputs. If the
   * atg-rest-form-tag-priorities control parameter holds a JSON object of
   * names to priorities, those names come first, highest priority first
   * and equal priorities by name, followed by the remaining parameter names
   * in sorted order. Otherwise the parameter keys are returned as they are.
   * 
   * @param pParams is a map of objects keyed by a string as assigned by
   *                                the input form.
   * 
   * @return the ordered names of the form inputs
   */
  protected Collection<String> prioritizeFormTags
    (Map<String,Object> pParams)
    throws ServletException
    {
    // The result is null only when there is no priorities parameter and pParams is null.
    Collection<String> iFormTags = null;
    Map<String,Object> controlParams =
      ParameterContext.getParameterContext().getControlParameters();

    if ( (controlParams!=null) &&
         (controlParams.get(ParameterContext.FORM_TAG_PRIORITIES)!=null) ){
      try {
      String tagPrioString = 
               (String) controlParams.get( ParameterContext.FORM_TAG_PRIORITIES );
      class PriorityString {
        public int priority;
        public String property;
      };
      // Higher priority sorts first, and ties sort by name. compare returns 0 only for the same
      // priority and name. For example, {"b":1,"a":5,"c":1} orders as a, b, c.
      TreeSet<PriorityString> tagSet =
        new TreeSet<PriorityString>(new Comparator<PriorityString>(){
          public int compare(PriorityString first, PriorityString second) {
            if (first.priority>second.priority) {
              return -1;
            } else if (first.priority==second.priority) {
              return first.property.compareTo(second.property);
            } else if (first.priority<second.priority) {
              return 1;
            }
            return 0;
          }
          public boolean equals(Object pObj) {
            return false;
          }
        });
      JSONObject tagPriosObj = 
        new JSONObject(tagPrioString);
      for(Iterator joKeys = tagPriosObj.keys(); joKeys.hasNext(); ) {
        String joKey =
              (String)joKeys.next();
        PriorityString ps = new PriorityString();
        ps.property = joKey;
        // A value that is not an int, or a priorities string that is not a JSON object, throws
        // JSONException.
        ps.priority = tagPriosObj.getInt(joKey);
        tagSet.add(ps);
      }
      // This is a sorted copy of the parameter names, so removing from it leaves pParams
      // untouched.
      Set<String> originalTagSet =
        new TreeSet<String>(pParams.keySet());
      List<String> formTagList =
        new ArrayList<String>();
      // Names listed in the priorities are added even when they are not functional parameters, and
      // each such name gets a hidden input of its own.
      for (PriorityString ps : tagSet) {
        formTagList.add(ps.property);
        originalTagSet.remove(ps.property);
      }
      // The remaining names follow in natural string order. For example, parameters {x, a, p} with
      // priorities {"p":2} give p, a, x.
      for (String s : originalTagSet) {
        formTagList.add(s);
      }
      iFormTags = formTagList;
      } catch (JSONException e) {
        // execute turns this into a RestException with status 500.
        throw new ServletException(e);
      }
    } else {
      if (pParams!=null) {
        // This is the map's own key set, so the order is the map's iteration order.
        iFormTags = pParams.keySet();
      }
    }
    return iFormTags;
    }
    
  }
