package atg.rest.processor;

import atg.core.util.StringUtils;
import atg.droplet.DropletFormHandler;
import atg.droplet.ObjectFormHandler;
import atg.repository.SecuredRepository;
import atg.rest.Messages;
import atg.rest.RestException;
import atg.rest.security.ComponentSecurityConfiguration;
import atg.rest.security.MethodSecurityConfiguration;
import atg.rest.security.PropertySecurityConfiguration;
import atg.rest.security.RestSecurityConfiguration;
import atg.rest.security.RestSecurityManager;
import atg.rest.servlet.RestPipelineServlet;
import atg.rest.util.BeanURI;
import atg.rest.util.ParameterContext;
import atg.rest.util.ParsedURI;
import atg.rest.util.RepositoryURI;
import atg.security.AccessRight;
import atg.security.StandardAccessRights;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletResponse;

/**
 * This processor enforces security on top of a RESTful request. The following
 * aspects are considered: - Check if user has
 * some ACLs (either configured or derived from the parent or primary parent
 * components) associated with property or component. - Check ACLs on the parent
 * component if ACLs are not found on the primary component. - Check access
 * rights if the user has the necessary access rights to read, write or
 * execute(method) the component or property. - If there are no ACLs any type
 * then check that the component allows access.
 * 
 */
public class RestSecurityProcessor extends GenericRestProcessor {

  /**
   * Version string for Class
   */
  public static final String CLASS_VERSION = "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/processor/RestSecurityProcessor.java#2 $$Change: 651448 $";

  //---------------------------------------------------------------------------
  // property: Enabled
  private boolean mEnabled = true;

  /**
   * Flag to turn off checking, performs checking if true, else does nothing
   * 
   * @beaninfo description: Flag to turn off checking, performs checking if true
   *           else does nothing
   */
  public void setEnabled(boolean pEnabled) {
    mEnabled = pEnabled;
  }

  public boolean isEnabled() {
    return mEnabled;
  }

  //---------------------------------------------------------------------------
  // property: AllowAccessForUnsecuredRepository
  private boolean mAllowAccessForUnsecuredRepository = false;
  /**
   * Must be set before any request is processed, because every configuration lookup goes through
   * it.
   */
  private RestSecurityManager mRestSecurityManager;

  /**
   * This property controls if access is allowed to repositories that are not
   * secured repositories.
   * 
   * @beaninfo description: This property if enabled will allow access to
   *           unsecured repositories.
   */
  public void setAllowAccessForUnsecuredRepository(boolean pAllowAccessForUnsecuredRepository) {
    mAllowAccessForUnsecuredRepository = pAllowAccessForUnsecuredRepository;
  }

  public boolean isAllowAccessForUnsecuredRepository() {
    return mAllowAccessForUnsecuredRepository;
  }

  //---------------------------------------------------------------------------

  /**
   * @param pRestSecurityManager
   *          the mRestSecurityManager to set
   */
  public void setRestSecurityManager(RestSecurityManager pRestSecurityManager) {
    mRestSecurityManager = pRestSecurityManager;
  }

  /**
   * @return the mRestSecurityManager
   */
  public RestSecurityManager getRestSecurityManager() {
    return mRestSecurityManager;
  }

  /**
   * Process the DELETE request.
   * 
   * @param pRequest
   *          the servlet's request
   * @param pResponse
   *          the servlet's response
   * @throws IOException
   *           if there is error during IO operation.
   * @throws RestException
   *           if requested data or page was not found or it was a bad request.
   */
  public void doRESTDelete(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws IOException, RestException {

    // When disabled, every request passes through with no validation or access check at all.
    if (!isEnabled()) {
      return;
    }
    if (isLoggingDebug()) {
      logDebug("Received Delete request for " + pRequest.getPathInfo());
    }
    // Validate if the resource is what we can work with, valid request and
    // parsed properly
    validateResource(pRequest, pResponse);
    ParsedURI parsedURI = (ParsedURI) pRequest.getAttribute(RestPipelineServlet.PARSED_URI);
    // Only repository URIs are checked for DELETE; a bean URI returns here with no further check.
    if (isRepositoryURI(parsedURI)) {
      handleRepositoryRequest((RepositoryURI) parsedURI, pRequest, pResponse);
    }
  }

  /**
   * Process the GET request.
   * 
   * @param pRequest
   *          the servlet's request
   * @param pResponse
   *          the servlet's response
   * @throws IOException
   *           if an error occurred when processing the request
   * @throws RestException
   *           if resource/component was not found or it was bad request.
   */
  public void doRESTGet(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws IOException, RestException {
    if (!isEnabled()) {
      return;
    }
    if (isLoggingDebug()) {
      logDebug("Received GET request for " + pRequest.getPathInfo());
    }
    // Validate if the resource is what we can work with, valid request and
    // parsed properly
    validateResource(pRequest, pResponse);
    ParsedURI parsedURI = (ParsedURI) pRequest.getAttribute(RestPipelineServlet.PARSED_URI);
    // Anything that is not a repository URI is cast to BeanURI. The parsed URI is expected to be
    // one of these two kinds.
    if (isRepositoryURI(parsedURI)) {
      handleRepositoryRequest((RepositoryURI) parsedURI, pRequest, pResponse);
    } else {
      handleGetRequest((BeanURI) parsedURI, pRequest, pResponse);
    }
  }

  /**
   * Process the POST request.
   * 
   * @param pRequest
   *          the servlet's request
   * @param pResponse
   *          the servlet's response
   * @throws IOException
   *           if an error occurred when processing the request
   * @throws RestException
   *           if resource/component was not found or it was bad request.
   */
  public void doRESTPost(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws IOException, RestException {
    if (!isEnabled()) {
      return;
    }
    if (isLoggingDebug()) {
      logDebug("Received POST request for " + pRequest.getPathInfo());
    }
    // Validate if the resource is what we can work with, valid request and
    // parsed properly
    validateResource(pRequest, pResponse);
    ParsedURI parsedURI = (ParsedURI) pRequest.getAttribute(RestPipelineServlet.PARSED_URI);
    if (isRepositoryURI(parsedURI)) {
      handleRepositoryRequest((RepositoryURI) parsedURI, pRequest, pResponse);
    } else {
      handlePostRequest((BeanURI) parsedURI, pRequest, pResponse);
    }
  }

  /**
   * Process the PUT request.
   * 
   * @param pRequest
   *          the servlet's request
   * @param pResponse
   *          the servlet's response
   * @throws IOException
   *           if an error occurred when processing the request
   * @throws RestException
   *           if resource/component was not found or it was bad request.
   */
  public void doRESTPut(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws IOException, RestException {
    if (!isEnabled()) {
      return;
    }
    if (isLoggingDebug()) {
      logDebug("Received PUT request for " + pRequest.getPathInfo());
    }
    // Validate if the resource is what we can work with, valid request and
    // parsed properly
    validateResource(pRequest, pResponse);
    ParsedURI parsedURI = (ParsedURI) pRequest.getAttribute(RestPipelineServlet.PARSED_URI);
    if (isRepositoryURI(parsedURI)) {
      handleRepositoryRequest((RepositoryURI) parsedURI, pRequest, pResponse);
    } else {
      handlePutRequest((BeanURI) parsedURI, pRequest, pResponse);
    }
  }

  /**
   * Helper method to determine if the user has access to a component/property
   * for GET. Note that the access right required for this is defined as read.
   * 
   * @param pParsedURI
   * @param pRequest
   * @param pResponse
   * @throws IOException
   * @throws RestException
   */
  void handleGetRequest(BeanURI pParsedURI, DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws IOException, RestException {
    if(isLoggingDebug()) {
      logDebug("handleGetRequest: " + "Handling component " + pParsedURI.getResourceContainer());
    }
    ComponentSecurityConfiguration csc = getComponentSecurityConfiguration(pParsedURI);
    if (csc == null) {
      if (isLoggingDebug()) {
        logDebug("handleGetRequest: " + "Can't find ComponentSecurityConfiguration for component " + pParsedURI.getResourceContainer());
      }
      // A component with no exact, wildcard or default configuration is refused with 401, never
      // allowed.
      throw new RestException(Messages.getString("RestSecurityProcessor.AccessNotAllowed") + " " + pParsedURI.getResourceContainer(), pResponse, HttpServletResponse.SC_UNAUTHORIZED);
    }
    RestSecurityConfiguration rsc = csc;
    // If the parent and the property securirty configuration are set. Pick the property
    if (!csc.isParentType()) {
      // A blank resource is not special-cased here, unlike POST and PUT, so the property lookup
      // also runs when no property is named.
      PropertySecurityConfiguration psc = csc.getPropertySecurityConfiguration(pParsedURI.getResource());
      if (psc != null) {
        rsc = psc;
      } else {
        ComponentSecurityConfiguration parentComponentSecurityConfiguration = findParentSecurityConfiguration(csc, pParsedURI);
        if (parentComponentSecurityConfiguration != null) {
          rsc = parentComponentSecurityConfiguration;
        }
      }
    }
    // GET always requires READ, whether the target is the component or one of its properties.
    checkAccess(pParsedURI, rsc, StandardAccessRights.READ, pResponse);
  }

  /**
   * Calls the checkAccess with component or property. Note that the access right
   * required for this is defined as "execute".
   * 
   * @param pParsedURI
   * @param pRequest
   * @param pResponse
   */
  void handlePostRequest(BeanURI pParsedURI, DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws RestException, IOException {
    if(isLoggingDebug()) {
      logDebug("handlePostRequest: " + "Handling component " + pParsedURI.getResourceContainer());
    }
    ComponentSecurityConfiguration csc = getComponentSecurityConfiguration(pParsedURI);
    if (csc == null) {
      if (isLoggingDebug()) {
        logDebug("handlePostRequest: " + "Can't find ComponentSecurityConfiguration for component " + pParsedURI.getResourceContainer());
      }
      throw new RestException(Messages.getString("RestSecurityProcessor.AccessNotAllowed") + " " + pParsedURI.getResourceContainer(), pResponse, HttpServletResponse.SC_UNAUTHORIZED);
    }

    RestSecurityConfiguration rsc = csc;
    AccessRight accessRight = StandardAccessRights.EXECUTE;
    // A named resource with a component-specific configuration is first matched against
    // method-level configurations, which take priority over the fallbacks below.
    if (!StringUtils.isBlank(pParsedURI.getResource()) && !csc.isParentType()) {
      // See if we have a method level security configured
      String methodSig = (String) ParameterContext.getParameterContext().getControlParameters().get(ParameterContext.METHOD);
      if (StringUtils.isBlank(methodSig)) {
        methodSig = "NULL".intern();
      }
      // The key joins resource and signature with a colon; for a resource "login" with no
      // signature parameter this gives "login:NULL", which must match how method configurations
      // are registered.
      String methodName = pParsedURI.getResource() + ":" + methodSig;
      MethodSecurityConfiguration msc = csc.getMethodSecurityConfiguration(methodName);
      if (msc != null) {
        rsc = msc;
      } else {
        // Since component config is not a parent config, we should check if the
        // resource is a method of the component
        if (!isMethodRequest(pParsedURI, pRequest, pResponse)) {
          if(isLoggingDebug()) {
            logDebug("handlePostRequest: " + "calling handlePutRequest");
          }
          // The PUT handler performs its own lookup and access check, so returning right after it
          // keeps this method from running a second check with EXECUTE.
          handlePutRequest(pParsedURI, pRequest, pResponse);
          return;
        } else {
          // We did not find any. Lets see if we can find parent's security configuration
          ComponentSecurityConfiguration parentComponentSecurityConfiguration = findParentSecurityConfiguration(csc, pParsedURI);
          if (parentComponentSecurityConfiguration != null) {
            rsc = parentComponentSecurityConfiguration;
          }
        }
      }
    } else {
      // Check if it is not a method. Most likely a property, change access
      // right to Write instead
      if (!isMethodRequest(pParsedURI, pRequest, pResponse)) {
        accessRight = StandardAccessRights.WRITE;
      }
      ComponentSecurityConfiguration parentComponentSecurityConfiguration = findParentSecurityConfiguration(csc, pParsedURI);
      if (parentComponentSecurityConfiguration != null) {
        rsc = parentComponentSecurityConfiguration;
      }
    }
    checkAccess(pParsedURI, rsc, accessRight, pResponse);
  }

  /**
   * Calls the checkAccess with component or property. Note access right required
   * will be Write for this request.
   * 
   * @param pParsedURI
   * @param pRequest
   * @param pResponse
   * @throws IOException
   * @throws RestException
   */
  void handlePutRequest(BeanURI pParsedURI, DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws RestException, IOException {
    if(isLoggingDebug()) {
      logDebug("handlePutRequest: " + "Handling component " + pParsedURI.getResourceContainer());
    }
    ComponentSecurityConfiguration csc = getComponentSecurityConfiguration(pParsedURI);
    if (csc == null) {
      if (isLoggingDebug()) {
        logDebug("handlePutRequest: " + "Can't find ComponentSecurityConfiguration for component " + pParsedURI.getResourceContainer());
      }
      throw new RestException(Messages.getString("RestSecurityProcessor.AccessNotAllowed") + " " + pParsedURI.getResourceContainer(), pResponse, HttpServletResponse.SC_UNAUTHORIZED);
    }

    RestSecurityConfiguration rsc = csc;
    // The property configuration is consulted only when a property is named and the configuration
    // is component-specific. Otherwise only the parent fallback applies.
    if (!StringUtils.isBlank(pParsedURI.getResource()) && !csc.isParentType()) {
      PropertySecurityConfiguration psc = csc.getPropertySecurityConfiguration(pParsedURI.getResource());
      if (psc != null) {
        rsc = psc;
      } else {
        // We did not find property security configuration. Lets see if we can find
        // parent security configuration in current parent hierarchy.
        ComponentSecurityConfiguration parentComponentSecurityConfiguration = findParentSecurityConfiguration(csc, pParsedURI);
        if (parentComponentSecurityConfiguration != null) {
          rsc = parentComponentSecurityConfiguration;
        }
      }
    } else {
      // No property given or the component config is a parent config; fall back
      // to the parent security configuration if one applies
      ComponentSecurityConfiguration parentComponentSecurityConfiguration = findParentSecurityConfiguration(csc, pParsedURI);
      if (parentComponentSecurityConfiguration != null) {
        rsc = parentComponentSecurityConfiguration;
      }
    }
    // PUT always requires WRITE, including when it is reached from POST for a non-method resource.
    checkAccess(pParsedURI, rsc, StandardAccessRights.WRITE, pResponse);
  }

  /**
   * Get the ComponentSecurityConfiguration for the parsed URI. If we can't find one for the primary
   * component, our algorithm tries to find the wild card pattern matching ComponentSecurityConfiguration.
   * If it does not find any then it falls back to the default ComponentSecurityConfiguration.
   * @param pParsedURI - parsed URI
   * @return parsed URI's ComponentSecurityConfiguration
   */
  protected ComponentSecurityConfiguration getComponentSecurityConfiguration(BeanURI pParsedURI) {
    // An exact match on the container name comes first. Only when that fails are the wildcard and
    // default configurations consulted.
    ComponentSecurityConfiguration csc = getRestSecurityManager().getComponentSecurityConfiguration(pParsedURI.getResourceContainer());
    // Lets check if we have any parent (wildcard pattern or default) configuration
    if (csc == null) {
      csc = getParentSecurityConfiguration(pParsedURI);
    }
    return csc;
  }

  /**
   * Get the parent ComponentSecurityConfiguration for the parsed URI. Our algorithm tries to find
   * the wild card pattern matching ComponentSecurityConfiguration.
   * If it does not find any then it falls back to the default ComponentSecurityConfiguration.
   * @param pParsedURI - parsed URI
   * @return parsed URI's ComponentSecurityConfiguration
   */
  protected ComponentSecurityConfiguration getParentSecurityConfiguration(BeanURI pParsedURI) {
    ComponentSecurityConfiguration csc = null;
    String componentName = pParsedURI.getResourceContainer();
    if(isLoggingDebug()) {
      logDebug("getParentSecurityConfiguration: " + "Looking for wild card ComponentSecurityConfiguration for component " + componentName);
    }
    // A wildcard pattern match takes precedence over the default configuration. The result is null
    // only when neither a pattern nor a default is configured.
    csc = getRestSecurityManager().getWildCardComponentSecurityConfiguration(componentName);
    if (csc == null) {
      if(isLoggingDebug()) {
        logDebug("getParentSecurityConfiguration: " + "Looking for default ComponentSecurityConfiguration");
      }
      csc = getRestSecurityManager().getDefaultComponentSecurityConfiguration();
    }
    return csc;
  }

  /**
   * Tries to find a parent ComponentSecurityConfiguration when the
   * component security configuration is not a parent type, has no ACL and is secure
   * @param pCsc - component security configuration
   * @param pParsedURI - parsed URI
   * @return a parent ComponentSecurityConfiguration, can be null
   */
  protected ComponentSecurityConfiguration findParentSecurityConfiguration(ComponentSecurityConfiguration pCsc, BeanURI pParsedURI) {
    ComponentSecurityConfiguration parentComponentSecurityConfiguration = null;
    // A parent configuration is looked up only for a component configuration that is not itself a
    // parent type, has no ACL and is marked secure. In every other case this returns null and the
    // caller keeps the component configuration.
    if (!pCsc.isParentType() && !pCsc.hasAcl() && pCsc.isSecure()) {
      // This is the same wildcard-then-default lookup used when no component configuration exists.
      // It is keyed on the URI's container name, not on the configuration passed in.
      parentComponentSecurityConfiguration = getParentSecurityConfiguration(pParsedURI);
    }
    return parentComponentSecurityConfiguration;
  }

  /**
   * Handle the given repository URI request
   * 
   * @param pRepositoryURI
   *          the parsed repository URI
   * @param pRequest
   *          the original request object
   * @param pResponse
   *          the original response object
   */
  protected void handleRepositoryRequest(RepositoryURI pRepositoryURI, DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws RestException {

    Object resContainer = getComponentResolver().findComponent(pRepositoryURI.getResourceContainer(), pRequest);
    // An unsecured repository is refused unless the flag allows it. A container that cannot be
    // found is not a SecuredRepository either, so it is refused as well. This handler checks only
    // the repository type, not item ACLs.
    if (!isAllowAccessForUnsecuredRepository() && !(resContainer instanceof SecuredRepository)) {
      // Access to a repository that is not secured is refused unless explicitly allowed
      throw new RestException(Messages.getString("RestSecurityProcessor.AccessNotAllowedForUnsecuredRepository"), pResponse,
          HttpServletResponse.SC_UNAUTHORIZED);
    }
  }

  /**
   * Helper method to determine whether the supplied parsed URI is a repository
   * URI.
   * 
   * @param pParsedURI
   * @return true if the parsed URI is a repository URI
   */
  protected boolean isRepositoryURI(ParsedURI pParsedURI) {
    if (pParsedURI instanceof RepositoryURI) {
      return true;
    }
    return false;
  }

  /**
   * Checks the access for the supplied restSecurityConfiguration agains the resource component acl
   * @param pParsedURI
   * @param pRestSecurityConfiguration
   * @param pAccessRight
   * @param pResponse
   */
  protected void checkAccess(BeanURI pParsedURI,
      RestSecurityConfiguration pRestSecurityConfiguration,
      AccessRight pAccessRight,
      DynamoHttpServletResponse pResponse) throws RestException {
    if (pRestSecurityConfiguration == null) {
      return;
    }
    if(isLoggingDebug()) {
      logDebug("checkAccess: " + "Checking " + pAccessRight.getName() + " access right for configuration: " + pRestSecurityConfiguration.toString());
    }      
    try {
      // Both a denied right and a SecurityException thrown during the check produce the same 401
      // response naming the container, so the caller cannot tell the two apart.
      boolean hasAccess = pRestSecurityConfiguration.hasAccess(pAccessRight);
      if (!hasAccess) {
        throw new RestException(Messages.getString("RestSecurityProcessor.AccessNotAllowed") + " " + pParsedURI.getResourceContainer(), pResponse, HttpServletResponse.SC_UNAUTHORIZED);
      }
    } catch (atg.security.SecurityException e) {
      throw new RestException(Messages.getString("RestSecurityProcessor.AccessNotAllowed") + " " + pParsedURI.getResourceContainer(), pResponse, HttpServletResponse.SC_UNAUTHORIZED);
    }        
  }

  /**
   * Check if the parsed Uri represents a method request
   * 
   * @param pParsedURI
   * @param pRequest
   * @param pResponse
   * @return true if the resource is a form handler or a method of the component
   */
  protected boolean isMethodRequest(BeanURI pParsedURI, DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) {
    Object resContainer = getComponentResolver().findComponent(pParsedURI.getResourceContainer(), pRequest);
    // A component that cannot be resolved is treated as a property request, which leads POST to
    // the WRITE right.
    if (resContainer == null) {
      return false;
    }
    // Form handlers always count as method requests, whatever resource is named, so POSTs to them
    // are checked for EXECUTE.
    if (isFormHandler(resContainer)) {
      return true;
    }
    Class<?> cls = resContainer.getClass();
    String resourceName = pParsedURI.getResource();
    try {
      // Method with no parameter, if we find the resource as a method
      if (!StringUtils.isBlank(resourceName)) {
        // getMethod finds only public methods taking no arguments. A missing one throws
        // NoSuchMethodException, which is caught so the scan by name below can run.
        Method m = cls.getMethod(resourceName);
        if (m != null) {
          return true;
        }
      }
    } catch (NoSuchMethodException e) {
    }
    // Handle the situation when we might have method with parameters
    if (!StringUtils.isBlank(resourceName)) {
      // Any public method, inherited ones included, with the same name counts whatever its
      // parameters. An overloaded name is therefore enough to treat the request as a method call.
      Method[] methods = cls.getMethods();
      for (Method method : methods) {
        if (resourceName.equals(method.getName())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Check if the given object is either DropletFormHandler or ObjectFormHandler
   * 
   * @param resContainer
   * @return true if the object is a form handler
   */
  protected boolean isFormHandler(Object resContainer) {
    if (!(resContainer instanceof DropletFormHandler) && !(resContainer instanceof ObjectFormHandler)) {
      return false;
    }
    return true;
  }

}
