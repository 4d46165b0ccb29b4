/*
 * Wraps a DynamoHttpServletRequest given at construction and forwards its request calls to it, so
 * the wrapper acts as that request with a few REST-specific changes. getParameter(String) and
 * getObjectParameter(String) look first in the current ParameterContext's functional parameters.
 * getParameter(String) also checks its control parameters for _dynSessConf. Both then return a
 * single space when the name, with any _D: or _DSV: prefix removed, equals the parsed URI's
 * container and resource joined by a dot, and only then ask the wrapped request.
 * getRequestDispatcher(String) wraps the dispatcher it gets in a RestRequestDispatcherWrapper that
 * carries the path. Request state lives in the wrapped request: the wrapper holds only that
 * reference and the parsed BeanURI.
 */
package atg.servlet;

import atg.droplet.TagConverter;
import atg.naming.NameContext;
import atg.nucleus.Nucleus;
import atg.nucleus.RequestScopeManager;
import atg.nucleus.WindowScopeManager;
import atg.nucleus.logging.ApplicationLogging;
import atg.nucleus.naming.ComponentName;
import atg.nucleus.naming.ParameterName;
import atg.rest.util.BeanURI;
import atg.rest.util.ParameterContext;
import atg.security.UserAuthenticator;
import atg.servlet.exittracking.ExitTrackingHandler;
import atg.servlet.minimal.WebApplicationInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Extends DynamoHttpServletRequest so it can be passed wherever one is expected. Its implicit
 * no-argument super constructor sets up the inherited state, but the overrides below read and
 * write the wrapped request instead.
 */
public class RestHttpServletRequestWrapper
  extends DynamoHttpServletRequest
{
  //-------------------------------------
  /**
   * Class version string
   */
  public static String CLASS_VERSION =
    "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/servlet/RestHttpServletRequestWrapper.java#2 $$Change: 651448 $";


  //-------------------------------------
  /**
   * Member variable to hold the wrapped request
   */
  private DynamoHttpServletRequest mRequest = null;

  /**
   * @return the request
   */
  public DynamoHttpServletRequest getRequest() {
    // Returns the request that every forwarding method below calls. It is null until the
    // constructor or a setter stores one.
    return mRequest;
  }

  /**
   * @param pRequest the request to set
   */
  public void setRequest(DynamoHttpServletRequest pRequest) {
    // Replacing the wrapped request sends all later forwarding calls to the new object at once.
    // Nothing here checks for null, and a null makes every forwarding method throw a
    // NullPointerException. An argument whose static type is DynamoHttpServletRequest binds to
    // this overload, not to setRequest(HttpServletRequest) further down.
    mRequest = pRequest;
  }
  
  /**
   *  Member variable to hold the uri passed in
   */
  private BeanURI mParsedURI = null;
  
  /**
   * @return the parsedURI
   */
  public BeanURI getParsedURI() {
    // Only getParameter(String) and getObjectParameter(String) read this value, to find the one
    // parameter name that gets a single-space answer.
    return mParsedURI;
  }

  /**
   * @param pParsedURI the parsedURI to set
   */
  public void setParsedURI(BeanURI pParsedURI) {
    // Swapping the URI changes which parameter name the two parameter lookups answer with a single
    // space. Nothing checks for null, and a null makes those lookups throw when they reach the
    // resource comparison.
    mParsedURI = pParsedURI;
  }

  
  /**
   * Takes no defaults and does no checks, so both arguments must be non-null before any parameter
   * lookup or forwarded call runs.
   */
  public RestHttpServletRequestWrapper( DynamoHttpServletRequest pRequest, BeanURI pParsedURI )
  {
    // These go through the setters rather than straight to the fields, so a subclass that
    // overrides the setters has its versions run here, before the subclass's own field
    // initialisers.
    setRequest( pRequest );
    setParsedURI( pParsedURI );
  }//--RestHttpServletRequestWrapper--
  
  /**=============================================================
   * 
   * These methods override the methods in DynamoHttpServletRequest
   * 
   *=============================================================**/

  public void addPersistentQueryParameter(String pKey, String pValue)
  {
    // Parameters added here go onto the wrapped request, the same object the encodeURL overloads
    // below forward to.
    mRequest.addPersistentQueryParameter(pKey, pValue);
  }

  public void addQueryParameter(String pKey, String pValue)
  {
    mRequest.addQueryParameter(pKey, pValue);
  }

  public void addURLParameter(String pKey, String pValue)
  {
    mRequest.addURLParameter(pKey, pValue);
  }

  /**
   * Each encodeURL overload passes its arguments through unchanged. The shorter overloads fill in
   * no defaults here and leave that to the wrapped request's matching overload.
   */
  public String encodeURL(String pURL, boolean pEncodeParameters, boolean pClearParameters, boolean pIsImageURL, boolean pInterpretURIs, boolean pDoExitTracking, int pPrependMode)
  {
    return mRequest.encodeURL(pURL, pEncodeParameters, pClearParameters, pIsImageURL, pInterpretURIs, pDoExitTracking, pPrependMode);
  }

  public String encodeURL(String pURL, boolean pEncodeParameters, boolean pClearParameters, boolean pIsImageURL, boolean pInterpretURIs, boolean pDoExitTracking)
  {
    return mRequest.encodeURL(pURL, pEncodeParameters, pClearParameters, pIsImageURL, pInterpretURIs, pDoExitTracking);
  }

  public String encodeURL(String pURL, boolean pEncodeParameters, boolean pClearParameters, boolean pIsImageURL, boolean pInterpretURIs)
  {
    return mRequest.encodeURL(pURL, pEncodeParameters, pClearParameters, pIsImageURL, pInterpretURIs);
  }

  public String encodeURL(String pURL, boolean pEncodeParameters, boolean pClearParameters, boolean pIsImageURL)
  {
    return mRequest.encodeURL(pURL, pEncodeParameters, pClearParameters, pIsImageURL);
  }

  public String encodeURL(String pURL, boolean pClearParameters)
  {
    return mRequest.encodeURL(pURL, pClearParameters);
  }

  public String encodeURL(String pURL)
  {
    return mRequest.encodeURL(pURL);
  }

  /**
   * Ends the wrapped request. The wrapper has no cleanup of its own and keeps both of its
   * references afterwards.
   */
  public void endRequest()
  {
    mRequest.endRequest();
  }

  /**
   * Equality is decided only by the wrapped request's equals, applied to the argument as given.
   * hashCode below returns the wrapped hash, so the two stay consistent with each other.
   */
  public boolean equals(Object pObj)
  {
    return mRequest.equals(pObj);
  }

  /**
   * Attributes are read from the wrapped request, the same object setAttribute and removeAttribute
   * below write to.
   */
  public Object getAttribute(String pName, boolean pCreate)
  {
    return mRequest.getAttribute(pName, pCreate);
  }

  public Object getAttribute(String pName)
  {
    return mRequest.getAttribute(pName);
  }

  public Enumeration getAttributeNames()
  {
    return mRequest.getAttributeNames();
  }

  public String getAuthType()
  {
    return mRequest.getAuthType();
  }

  public String getBaseDirectory()
  {
    return mRequest.getBaseDirectory();
  }

  public BrowserTyper getBrowserTyper()
  {
    return mRequest.getBrowserTyper();
  }

  /**
   * The encoding, length and type all describe the wrapped request's body. setCharacterEncoding
   * and the related setters further down change that same object.
   */
  public String getCharacterEncoding()
  {
    return mRequest.getCharacterEncoding();
  }

  public int getContentLength()
  {
    return mRequest.getContentLength();
  }

  public String getContentType()
  {
    return mRequest.getContentType();
  }

  public String getContextPath()
  {
    return mRequest.getContextPath();
  }

  /**
   * Cookie parameters are not intercepted. Functional parameters and the single-space rule do not
   * apply to them.
   */
  public String getCookieParameter(String pKey, int pIndex)
  {
    return mRequest.getCookieParameter(pKey, pIndex);
  }

  public String getCookieParameter(String pKey)
  {
    return mRequest.getCookieParameter(pKey);
  }

  public int getCookieParameterCount(String pKey)
  {
    return mRequest.getCookieParameterCount(pKey);
  }

  public Enumeration getCookieParameterNames()
  {
    return mRequest.getCookieParameterNames();
  }

  public String[] getCookieParameterValues(String pKey)
  {
    return mRequest.getCookieParameterValues(pKey);
  }

  public Cookie[] getCookies()
  {
    return mRequest.getCookies();
  }

  public long getDateHeader(String pName)
  {
    return mRequest.getDateHeader(pName);
  }

  public boolean getDisableExitTracking()
  {
    return mRequest.getDisableExitTracking();
  }

  public String getDocRootServicePrefix()
  {
    return mRequest.getDocRootServicePrefix();
  }

  public int getEncodeContextPathMode()
  {
    return mRequest.getEncodeContextPathMode();
  }

  public boolean getEncodeServletPath()
  {
    return mRequest.getEncodeServletPath();
  }

  public boolean getEncodeURL()
  {
    return mRequest.getEncodeURL();
  }

  public int getEventFlags()
  {
    return mRequest.getEventFlags();
  }

  public ExitTrackingHandler getExitTrackingHandler()
  {
    return mRequest.getExitTrackingHandler();
  }

  public String getExitTrackingParameterName()
  {
    return mRequest.getExitTrackingParameterName();
  }

  public boolean getFormEventsSent()
  {
    return mRequest.getFormEventsSent();
  }

  public boolean getGenerateRequestLocales()
  {
    return mRequest.getGenerateRequestLocales();
  }

  /**
   * Headers come from the wrapped request unchanged, with no REST-specific filtering.
   */
  public String getHeader(String pName)
  {
    return mRequest.getHeader(pName);
  }

  public Enumeration getHeaderNames()
  {
    return mRequest.getHeaderNames();
  }

  public Enumeration getHeaders(String pName)
  {
    return mRequest.getHeaders(pName);
  }

  /**
   * getInputStream and getReader both forward, so the body is read from the wrapped request's
   * stream, as a direct caller of that request would read it.
   */
  public ServletInputStream getInputStream()
    throws IOException
  {
    return mRequest.getInputStream();
  }

  public int getIntHeader(String pName)
  {
    return mRequest.getIntHeader(pName);
  }

  public String getLinkEncoding()
  {
    return mRequest.getLinkEncoding();
  }

  public String getLocalAddr()
  {
    return mRequest.getLocalAddr();
  }

  public Locale getLocale()
  {
    return mRequest.getLocale();
  }

  public Enumeration getLocales()
  {
    return mRequest.getLocales();
  }

  public String getLocalName()
  {
    return mRequest.getLocalName();
  }

  /**
   * Local parameter lookups skip the functional and control parameter checks that
   * getParameter(String) makes, and go straight to the wrapped request.
   */
  public Object getLocalParameter(ParameterName pName)
  {
    return mRequest.getLocalParameter(pName);
  }

  public Object getLocalParameter(String pName)
  {
    return mRequest.getLocalParameter(pName);
  }

  public int getLocalPort()
  {
    return mRequest.getLocalPort();
  }

  public Map getMapForCurrentFrame()
  {
    return mRequest.getMapForCurrentFrame();
  }

  public String getMethod()
  {
    return mRequest.getMethod();
  }

  public String getMimeType()
  {
    return mRequest.getMimeType();
  }

  public MimeTyper getMimeTyper()
  {
    return mRequest.getMimeTyper();
  }

  public Nucleus getNucleus()
  {
    return mRequest.getNucleus();
  }

  /**
   * Only the String overload of getObjectParameter is intercepted. A ParameterName lookup goes
   * straight to the wrapped request.
   */
  public Object getObjectParameter(ParameterName pName)
  {
    return mRequest.getObjectParameter(pName);
  }

  /**
   * Looks up in three steps, and the first that produces a value wins: functional parameters, then
   * the resource-name match that returns a single space, then the wrapped request. Unlike
   * getParameter(String), this method builds a functional key from every name, prefixed or not. A
   * null argument throws a NullPointerException at the first substring call.
   */
  public Object getObjectParameter(String pString)
  {
    // The key is the text after the first dot. With no dot, indexOf gives -1 and the key is the
    // whole string: "_D:/a/B.prop" gives "prop", while "color" stays "color".
    String name = pString.substring(pString.indexOf('.')+1);
    // The context comes from a static accessor, so the map is whichever one is current for this
    // call. The cast means a stored value that is not a String throws ClassCastException.
    String strValue = (String)ParameterContext.getParameterContext().getFunctionalParameters().get(name);
    
    // A functional parameter takes precedence over both the resource match and anything the
    // wrapped request holds under the same name.
    if( strValue != null )
      return strValue;
    
    // The prefix is stripped from the original argument, not from the key used above.
    // "_D:/a/B.prop" becomes "/a/B.prop".
    if (pString.startsWith("_D:")) {
      name = pString.substring("_D:".length());
    } // bean reference starts with a bean notation prefix
    else if (pString.startsWith("_DSV:")) {
      name = pString.substring("_DSV:".length());
    } // bean reference starts with a bean notation prefix
    else {
      name = pString;
    } // no bean-notation in the reference.

    // The parsed URI must be set by now, or the comparison below throws a NullPointerException.
    BeanURI parsedURI = getParsedURI();

    // For a container "/a/B" and resource "prop", the target is "/a/B.prop". That target matches
    // "_D:/a/B.prop", "_DSV:/a/B.prop" and plain "/a/B.prop" alike.
    if (name.equals(parsedURI.getResourceContainer() +'.'+ parsedURI.getResource())) {
      // A matched name yields one space, never null, so the wrapped request is not asked for it.
      return " ";
    } 

    // The original argument goes to the wrapped request with its prefix intact, not the stripped
    // name.
    return mRequest.getObjectParameter(pString);
  }

  public Object getObjectURLParameter(String pKey, int pIndex)
  {
    return mRequest.getObjectURLParameter(pKey, pIndex);
  }

  /**
   * Only the String overload of getParameter is intercepted. A ParameterName lookup goes straight
   * to the wrapped request.
   */
  public String getParameter(ParameterName pName)
  {
    return mRequest.getParameter(pName);
  }

  /**
   * Looks up in this order: control parameters for the exact name _dynSessConf, then functional
   * parameters, then control parameters again for a prefixed _dynSessConf, then the resource-name
   * match, then the wrapped request. Each step returns as soon as it finds a non-null value.
   */
  public String getParameter(String pString)
  {
    String name = null;
    String strValue = null;
    
    // if we are asking for _dynSessConf, if we find it in the control parameters, return it
    // but if not, continue
    if( (pString != null) && pString.equals("_dynSessConf") ) {
      // The control map is checked before the functional map, so a control value for _dynSessConf
      // wins even when a functional entry shares that name.
      strValue=(String)ParameterContext.getParameterContext().getControlParameters().get(pString);
      // A missing control entry does not end the lookup. It falls through to the functional and
      // later checks.
      if( strValue != null )
        return strValue;
    }

    // Only a "_D:" or "_DSV:" reference gets a key, taken from the text after its first dot, so
    // "_D:/a/B.prop" gives "prop". Any other name leaves the key null, and the map lookup below
    // runs with a null key. The _dynSessConf test above skips a null pString, so a null argument
    // fails here with a NullPointerException.
    if( pString.startsWith("_D:") ||
        pString.startsWith("_DSV:") ) {
      name = pString.substring( pString.indexOf('.')+1 );
    }

    // For "_D:/a/B.prop" the key is "prop". For a prefixed name with no dot, indexOf gives -1 and
    // the key is the whole string, so "_D:_dynSessConf" looks up "_D:_dynSessConf" here.
    strValue = (String)ParameterContext.getParameterContext().getFunctionalParameters().get(name);

    // A functional value wins over the later control, resource and wrapped-request steps.
    if( strValue != null )
      return strValue;

    // The prefix is stripped from the original argument, giving the bean path the later checks
    // compare against.
    if (pString.startsWith("_D:")) {
      name = pString.substring("_D:".length());
    } // bean reference starts with a bean notation prefix
    else if (pString.startsWith("_DSV:")) {
      name = pString.substring("_DSV:".length());
    } // bean reference starts with a bean notation prefix
    else {
      name = pString;
    } // no bean-notation in the reference.

    // if this is a request for _dynSessConf then we should lookup the parameter in the control map
    // if we found it above, we would already have returned it
    if( name.equals("_dynSessConf") ) {
      // This second check catches the prefixed forms, such as "_D:_dynSessConf" or
      // "_DSV:_dynSessConf", which strip down to "_dynSessConf". For the plain name it repeats the
      // lookup already made at the top.
      strValue=(String)ParameterContext.getParameterContext().getControlParameters().get(name);
      if( strValue != null )
        return strValue;
    }

    // The parsed URI must be set by now, or the comparison below throws a NullPointerException.
    BeanURI parsedURI = getParsedURI();

    // For a container "/a/B" and resource "prop", each of "_D:/a/B.prop", "_DSV:/a/B.prop" and
    // "/a/B.prop" matches here.
    if (name.equals(parsedURI.getResourceContainer() +'.'+ parsedURI.getResource())) {
      // A matched name yields one space, not null, and the wrapped request is not consulted.
      return " ";
    }
    
    // The unmodified argument, prefix included, goes to the wrapped request.
    return mRequest.getParameter(pString);
  }

  public String getParameterDelimiter()
  {
    return mRequest.getParameterDelimiter();
  }

  /**
   * The map, names and values come from the wrapped request alone. They include neither functional
   * parameters nor the single-space substitution, so they can disagree with getParameter(String)
   * for the same name.
   */
  public Map getParameterMap()
  {
    return mRequest.getParameterMap();
  }

  public Enumeration getParameterNames()
  {
    return mRequest.getParameterNames();
  }

  /**
   * The parameter stack belongs to the wrapped request. Frames pushed through this wrapper are the
   * same frames getParameter(String) finally falls back to.
   */
  public Enumeration getParameterNamesInStack()
  {
    return mRequest.getParameterNamesInStack();
  }

  public String[] getParameterValues(String pName)
  {
    return mRequest.getParameterValues(pName);
  }

  public Map getParamMapForTopFrame()
  {
    return mRequest.getParamMapForTopFrame();
  }

  public String getPathInfo()
  {
    return mRequest.getPathInfo();
  }

  public String getPathTranslated()
  {
    return mRequest.getPathTranslated();
  }

  public Object getPermanentAttribute(AttributeFactory pKey)
  {
    return mRequest.getPermanentAttribute(pKey);
  }

  /**
   * POST parameters are read straight from the wrapped request, without the functional or control
   * parameter checks.
   */
  public String getPostParameter(String pKey, int pIndex)
  {
    return mRequest.getPostParameter(pKey, pIndex);
  }

  public String getPostParameter(String pKey)
  {
    return mRequest.getPostParameter(pKey);
  }

  public int getPostParameterCount(String pKey)
  {
    return mRequest.getPostParameterCount(pKey);
  }

  public Enumeration getPostParameterNames()
  {
    return mRequest.getPostParameterNames();
  }

  public String[] getPostParameterValues(String pKey)
  {
    return mRequest.getPostParameterValues(pKey);
  }

  public String getProtocol()
  {
    return mRequest.getProtocol();
  }

  /**
   * Query parameters are read straight from the wrapped request and never get the single-space
   * answer.
   */
  public String getQueryParameter(String pKey, int pIndex)
  {
    return mRequest.getQueryParameter(pKey, pIndex);
  }

  public String getQueryParameter(String pKey)
  {
    return mRequest.getQueryParameter(pKey);
  }

  public int getQueryParameterCount(String pKey)
  {
    return mRequest.getQueryParameterCount(pKey);
  }

  public Enumeration getQueryParameterNames()
  {
    return mRequest.getQueryParameterNames();
  }

  public String[] getQueryParameterValues(String pKey)
  {
    return mRequest.getQueryParameterValues(pKey);
  }

  public String getQueryString()
  {
    return mRequest.getQueryString();
  }

  public BufferedReader getReader()
    throws IOException
  {
    return mRequest.getReader();
  }

  public String getRealPath(String pPath)
  {
    return mRequest.getRealPath(pPath);
  }

  public String getRemoteAddr()
  {
    return mRequest.getRemoteAddr();
  }

  public String getRemoteHost()
  {
    return mRequest.getRemoteHost();
  }

  public int getRemotePort()
  {
    return mRequest.getRemotePort();
  }

  public String getRemoteUser()
  {
    return mRequest.getRemoteUser();
  }

  /**
   * The ServletContext overload returns the wrapped request's dispatcher as it is, without the
   * REST wrapper.
   */
  public RequestDispatcher getRequestDispatcher(ServletContext pContext, String pPath)
  {
    return mRequest.getRequestDispatcher(pContext, pPath);
  }

  public RequestDispatcher getRequestDispatcher(String pPath)
  {
    // The dispatcher from the wrapped request is wrapped together with the requested path. Only
    // this String overload gets the RestRequestDispatcherWrapper.
    return new RestRequestDispatcherWrapper( pPath, mRequest.getRequestDispatcher(pPath) );
  }

  public String getRequestedSessionId()
  {
    return mRequest.getRequestedSessionId();
  }

  /**
   * Comparisons see the wrapped request's answer, which can differ from this wrapper object.
   */
  public DynamoHttpServletRequest getRequestForComparison()
  {
    return mRequest.getRequestForComparison();
  }

  public RequestLocale getRequestLocale()
  {
    return mRequest.getRequestLocale();
  }

  public ComponentName getRequestLocalePath()
  {
    return mRequest.getRequestLocalePath();
  }

  /**
   * Request-scoped names resolve in the wrapped request's scope, so components found here match
   * those the wrapped request resolves.
   */
  public NameContext getRequestScope()
  {
    return mRequest.getRequestScope();
  }

  public RequestScopeManager getRequestScopeManager()
  {
    return mRequest.getRequestScopeManager();
  }

  public String getRequestURI()
  {
    return mRequest.getRequestURI();
  }

  public String getRequestURIWithQueryString()
  {
    return mRequest.getRequestURIWithQueryString();
  }

  public StringBuffer getRequestURL()
  {
    return mRequest.getRequestURL();
  }

  /**
   * The response is the wrapped request's, and setResponse below replaces it there.
   */
  public DynamoHttpServletResponse getResponse()
  {
    return mRequest.getResponse();
  }

  public String getRestorableSessionIdFromURL()
  {
    return mRequest.getRestorableSessionIdFromURL();
  }

  public String getScheme()
  {
    return mRequest.getScheme();
  }

  public byte[] getScrambleKey()
  {
    return mRequest.getScrambleKey();
  }

  public String getServerName()
  {
    return mRequest.getServerName();
  }

  public int getServerPort()
  {
    return mRequest.getServerPort();
  }

  public String getServletPath()
  {
    return mRequest.getServletPath();
  }

  /**
   * The session comes from the wrapped request. The pCreate flag passes through unchanged.
   */
  public HttpSession getSession()
  {
    return mRequest.getSession();
  }

  public HttpSession getSession(boolean pCreate)
  {
    return mRequest.getSession(pCreate);
  }

  public long getSessionConfirmationNumber()
  {
    return mRequest.getSessionConfirmationNumber();
  }

  public NameContext getSessionNameContext()
  {
    return mRequest.getSessionNameContext();
  }

  public HttpSessionRequest getSessionRequest()
  {
    return mRequest.getSessionRequest();
  }

  public HttpSessionRequest getSessionRequest(boolean pCreate)
  {
    return mRequest.getSessionRequest(pCreate);
  }

  public String getURLParameter(String pKey, int pIndex)
  {
    return mRequest.getURLParameter(pKey, pIndex);
  }

  /**
   * URL parameters are read straight from the wrapped request, without the functional or control
   * parameter checks.
   */
  public String getURLParameter(String pKey)
  {
    return mRequest.getURLParameter(pKey);
  }

  public int getURLParameterCount(String pKey)
  {
    return mRequest.getURLParameterCount(pKey);
  }

  public Enumeration getURLParameterNames()
  {
    return mRequest.getURLParameterNames();
  }

  public String getURLParameterString()
  {
    return mRequest.getURLParameterString();
  }

  public String[] getURLParameterValues(String pKey)
  {
    return mRequest.getURLParameterValues(pKey);
  }

  public String getURLSessionIdSpecifier()
  {
    return mRequest.getURLSessionIdSpecifier();
  }

  public UserAuthenticator getUserAuthenticator()
  {
    return mRequest.getUserAuthenticator();
  }

  public Principal getUserPrincipal()
  {
    return mRequest.getUserPrincipal();
  }

  public WebApplicationInterface getWebApplication()
  {
    return mRequest.getWebApplication();
  }

  public WebPools getWebPools()
  {
    return mRequest.getWebPools();
  }

  public NameContext getWindowScope()
  {    
    return mRequest.getWindowScope();
  }

  public WindowScopeManager getWindowScopeManager()
  {
    return mRequest.getWindowScopeManager();
  }

  public String getWorkingDirectory()
  {
    return mRequest.getWorkingDirectory();
  }

  /**
   * Returns the wrapper recorded on the wrapped request, which need not be this object. setWrapper
   * below changes that record.
   */
  public ServletRequestWrapper getWrapper()
  {
    return mRequest.getWrapper();
  }

  /**
   * Matches equals above by using the wrapped request's hash.
   */
  public int hashCode()
  {
    return mRequest.hashCode();
  }

  public boolean hasRequestScope()
  {
    return mRequest.hasRequestScope();
  }

  public boolean isAfterGetsClaimed()
  {
    return mRequest.isAfterGetsClaimed();
  }

  public boolean isBrowserType(String pFeature)
  {
    return mRequest.isBrowserType(pFeature);
  }

  public boolean isDelayedRequest()
  {
    return mRequest.isDelayedRequest();
  }

  public boolean isDynamoPipeline()
  {
    return mRequest.isDynamoPipeline();
  }

  public boolean isInitialized()
  {
    return mRequest.isInitialized();
  }

  public boolean isInTemplatePage()
  {
    return mRequest.isInTemplatePage();
  }

  /**
   * The logging checks report the wrapped request's flags. The setLogging methods below change the
   * same flags.
   */
  public boolean isLoggingDebug()
  {
    return mRequest.isLoggingDebug();
  }

  public boolean isLoggingError()
  {
    return mRequest.isLoggingError();
  }

  public boolean isLoggingInfo()
  {
    return mRequest.isLoggingInfo();
  }

  public boolean isLoggingWarning()
  {
    return mRequest.isLoggingWarning();
  }

  public boolean isRequestedSessionIdFromCookie()
  {
    return mRequest.isRequestedSessionIdFromCookie();
  }

  public boolean isRequestedSessionIdFromUrl()
  {
    return mRequest.isRequestedSessionIdFromUrl();
  }

  public boolean isRequestedSessionIdFromURL()
  {
    return mRequest.isRequestedSessionIdFromURL();
  }

  public boolean isRequestedSessionIdValid()
  {
    return mRequest.isRequestedSessionIdValid();
  }

  public boolean isSecure()
  {
    return mRequest.isSecure();
  }

  public boolean isUserInRole(String pRole)
  {
    return mRequest.isUserInRole(pRole);
  }

  /**
   * Every log call writes through the wrapped request's logging, so its logger and flags decide
   * what is emitted.
   */
  public void logDebug(String pMessage, Throwable pThrowable)
  {
    mRequest.logDebug(pMessage, pThrowable);
  }

  public void logDebug(String pMessage)
  {
    mRequest.logDebug(pMessage);
  }

  public void logDebug(Throwable pThrowable)
  {
    mRequest.logDebug(pThrowable);
  }

  public void logError(String pMessage, Throwable pThrowable)
  {
    mRequest.logError(pMessage, pThrowable);
  }

  public void logError(String pMessage)
  {
    mRequest.logError(pMessage);
  }

  public void logError(Throwable pThrowable)
  {
    mRequest.logError(pThrowable);
  }

  public void logInfo(String pMessage, Throwable pThrowable)
  {
    mRequest.logInfo(pMessage, pThrowable);
  }

  public void logInfo(String pMessage)
  {
    mRequest.logInfo(pMessage);
  }

  public void logInfo(Throwable pThrowable)
  {
    mRequest.logInfo(pThrowable);
  }

  public void logWarning(String pMessage, Throwable pThrowable)
  {
    mRequest.logWarning(pMessage, pThrowable);
  }

  public void logWarning(String pMessage)
  {
    mRequest.logWarning(pMessage);
  }

  public void logWarning(Throwable pThrowable)
  {
    mRequest.logWarning(pThrowable);
  }

  public String performExitTracking(String pURL)
  {
    return mRequest.performExitTracking(pURL);
  }

  /**
   * Pushes and pops change the wrapped request's parameter stack. Pairs should match there, since
   * getParameter(String) falls back to that stack.
   */
  public void popDefaultParameters()
  {
    mRequest.popDefaultParameters();
  }

  public void popFrame()
  {
    mRequest.popFrame();
  }

  public void popParameters()
  {
    mRequest.popParameters();
  }

  public void printRequest(PrintStream pOut)
  {
    mRequest.printRequest(pOut);
  }

  public void pushDefaultParameters(Dictionary pDict)
  {
    mRequest.pushDefaultParameters(pDict);
  }

  public void pushFrame()
  {
    mRequest.pushFrame();
  }

  public void pushParameters(Dictionary pDict)
  {
    mRequest.pushParameters(pDict);
  }

  public void removeAttribute(String pName)
  {
    mRequest.removeAttribute(pName);
  }

  /**
   * Removes the parameter from the wrapped request only. A functional or control value in the
   * ParameterContext can still make getParameter(String) return a result for that name.
   */
  public Object removeParameter(String pName)
  {
    return mRequest.removeParameter(pName);
  }

  public void removePersistentQueryParameter(String pKey)
  {
    mRequest.removePersistentQueryParameter(pKey);
  }

  public void removeSessionFromRequest()
  {
    mRequest.removeSessionFromRequest();
  }

  /**
   * Name resolution uses the wrapped request's scopes, including its request and session name
   * contexts.
   */
  public Object resolveGlobalName(ComponentName pName)
  {
    return mRequest.resolveGlobalName(pName);
  }

  public Object resolveGlobalName(String pName)
  {
    return mRequest.resolveGlobalName(pName);
  }

  public Object resolveName(ComponentName pName, boolean pCreate)
  {
    return mRequest.resolveName(pName, pCreate);
  }

  public Object resolveName(ComponentName pName)
  {
    return mRequest.resolveName(pName);
  }

  public Object resolveName(String pName, boolean pCreate)
  {
    return mRequest.resolveName(pName, pCreate);
  }

  public Object resolveName(String pName)
  {
    return mRequest.resolveName(pName);
  }

  public Object resolveRequestName(ComponentName pName)
  {
    return mRequest.resolveRequestName(pName);
  }

  public Object resolveRequestName(String pName)
  {
    return mRequest.resolveRequestName(pName);
  }

  public Object resolveSessionName(ComponentName pName)
  {
    return mRequest.resolveSessionName(pName);
  }

  public Object resolveSessionName(String pName)
  {
    return mRequest.resolveSessionName(pName);
  }

  /**
   * The request and response passed in are forwarded as given, so the caller decides whether this
   * wrapper or another request is the one being serviced.
   */
  public boolean serviceLocalParameter(ParameterName pName, ServletRequest pReq, ServletResponse pRes)
    throws ServletException, IOException
  {
    return mRequest.serviceLocalParameter(pName, pReq, pRes);
  }

  public boolean serviceLocalParameter(String pName, ServletRequest pReq, ServletResponse pRes)
    throws ServletException, IOException
  {
    return mRequest.serviceLocalParameter(pName, pReq, pRes);
  }

  public boolean serviceParameter(ParameterName pName, ServletRequest pReq, ServletResponse pRes, TagConverter pCvt, Properties pCvtArgs)
    throws ServletException, IOException
  {
    return mRequest.serviceParameter(pName, pReq, pRes, pCvt, pCvtArgs);
  }

  public boolean serviceParameter(ParameterName pName, ServletRequest pReq, ServletResponse pRes)
    throws ServletException, IOException
  {
    return mRequest.serviceParameter(pName, pReq, pRes);
  }

  public boolean serviceParameter(String pName, ServletRequest pReq, ServletResponse pRes, TagConverter pCvt, Properties pCvtArgs)
    throws ServletException, IOException
  {
    return mRequest.serviceParameter(pName, pReq, pRes, pCvt, pCvtArgs);
  }

  public boolean serviceParameter(String pName, ServletRequest pReq, ServletResponse pRes)
    throws ServletException, IOException
  {
    return mRequest.serviceParameter(pName, pReq, pRes);
  }

  public void setAfterGetsClaimed(boolean pAfterGetsClaimed)
  {
    mRequest.setAfterGetsClaimed(pAfterGetsClaimed);
  }

  /**
   * The attribute is stored on the wrapped request, where getAttribute above will find it.
   */
  public void setAttribute(String pName, Object pValue)
  {
    mRequest.setAttribute(pName, pValue);
  }

  public void setAttributeFactory(String pName, AttributeFactory pFactory)
  {
    mRequest.setAttributeFactory(pName, pFactory);
  }

  public void setAuthType(String pAuthType)
  {
    mRequest.setAuthType(pAuthType);
  }

  public void setBaseDirectory(String pBaseDir)
  {
    mRequest.setBaseDirectory(pBaseDir);
  }

  public void setBrowserTyper(BrowserTyper pBrowserTyper)
  {
    mRequest.setBrowserTyper(pBrowserTyper);
  }

  /**
   * Changes the wrapped request's encoding. The UnsupportedEncodingException comes from that call.
   */
  public void setCharacterEncoding(String pEncoding)
    throws UnsupportedEncodingException
  {
    mRequest.setCharacterEncoding(pEncoding);
  }

  public void setContentLength(int pContentLength)
  {
    mRequest.setContentLength(pContentLength);
  }

  public void setContentType(String pContentType)
  {
    mRequest.setContentType(pContentType);
  }

  public void setContextPath(String pContextPath)
  {
    mRequest.setContextPath(pContextPath);
  }

  public void setDisableExitTracking(boolean pDisableExitTracking)
  {
    mRequest.setDisableExitTracking(pDisableExitTracking);
  }

  public void setDocRootServicePrefix(String pDocRootServicePrefix)
  {
    mRequest.setDocRootServicePrefix(pDocRootServicePrefix);
  }

  public void setDynamoPipeline(boolean pDynamoPipeline)
  {
    mRequest.setDynamoPipeline(pDynamoPipeline);
  }

  public void setEncodeContextPathMode(int pEncodeMode)
  {
    mRequest.setEncodeContextPathMode(pEncodeMode);
  }

  public void setEncodeServletPath(boolean pEncode)
  {
    mRequest.setEncodeServletPath(pEncode);
  }

  public void setEncodeURL(boolean pEncodeURL)
  {
    mRequest.setEncodeURL(pEncodeURL);
  }

  public void setEventFlags(int pEventFlags)
  {
    mRequest.setEventFlags(pEventFlags);
  }

  public void setExitTrackingHandler(ExitTrackingHandler pExitTrackingHandler)
  {
    mRequest.setExitTrackingHandler(pExitTrackingHandler);
  }

  public void setFormEventsSent(boolean pFormEventsSent)
  {
    mRequest.setFormEventsSent(pFormEventsSent);
  }

  public void setGenerateRequestLocales(boolean pValue)
  {
    mRequest.setGenerateRequestLocales(pValue);
  }

  public void setInitialized(boolean pInitialized)
  {
    mRequest.setInitialized(pInitialized);
  }

  public void setInputStream(ServletInputStream pInputStream)
  {
    mRequest.setInputStream(pInputStream);
  }

  public void setInTemplatePage(boolean pInTemplatePage)
  {
    mRequest.setInTemplatePage(pInTemplatePage);
  }

  public void setLinkEncoding(String pLinkEncoding)
  {
    mRequest.setLinkEncoding(pLinkEncoding);
  }

  /**
   * The logger is installed on the wrapped request, which the log and isLogging methods above
   * read.
   */
  public void setLog(ApplicationLogging pLog)
  {
    mRequest.setLog(pLog);
  }

  public void setLoggingDebug(boolean pLogging)
  {
    mRequest.setLoggingDebug(pLogging);
  }

  public void setLoggingError(boolean pLogging)
  {
    mRequest.setLoggingError(pLogging);
  }

  public void setLoggingInfo(boolean pLogging)
  {
    mRequest.setLoggingInfo(pLogging);
  }

  public void setLoggingWarning(boolean pLogging)
  {
    mRequest.setLoggingWarning(pLogging);
  }

  public void setMethod(String pMethod)
  {
    mRequest.setMethod(pMethod);
  }

  public void setMimeType(String pMimeType)
  {
    mRequest.setMimeType(pMimeType);
  }

  public void setMimeTyper(MimeTyper pMimeTyper)
  {
    mRequest.setMimeTyper(pMimeTyper);
  }

  public void setNucleus(Nucleus pNucleus)
  {
    mRequest.setNucleus(pNucleus);
  }

  /**
   * Sets the value on the wrapped request. getParameter(String) can still return a functional
   * value, a control value or a single space for that name before it reaches this one.
   */
  public void setParameter(String pName, Object pValue, TagConverter pCvt, Properties pCvtArgs)
    throws ServletException
  {
    mRequest.setParameter(pName, pValue, pCvt, pCvtArgs);
  }

  public void setParameter(String pName, Object pValue)
  {
    mRequest.setParameter(pName, pValue);
  }

  public void setParameterDelimiter(String pParameterDelimiter)
  {
    mRequest.setParameterDelimiter(pParameterDelimiter);
  }

  public void setParameterHandler(ParameterHandler pParameterHandler)
  {
    mRequest.setParameterHandler(pParameterHandler);
  }

  public void setPathInfo(String pPathInfo)
  {
    mRequest.setPathInfo(pPathInfo);
  }

  public void setPathTranslated(String pPathTranslated)
  {
    mRequest.setPathTranslated(pPathTranslated);
  }

  public void setProtocol(String pProtocol)
  {
    mRequest.setProtocol(pProtocol);
  }

  public void setQueryString(String pQueryString)
  {
    mRequest.setQueryString(pQueryString);
  }

  public void setRemoteAddr(String pRemoteAddr)
  {
    mRequest.setRemoteAddr(pRemoteAddr);
  }

  public void setRemoteHost(String pRemoteHost)
  {
    mRequest.setRemoteHost(pRemoteHost);
  }

  public void setRemoteUser(String pRemoteUser)
  {
    mRequest.setRemoteUser(pRemoteUser);
  }

  /**
   * This overload forwards the plain servlet request to the wrapped request's setRequest, and the
   * wrapper keeps its own reference. Only the DynamoHttpServletRequest overload near the top
   * replaces mRequest.
   */
  public void setRequest(HttpServletRequest pRequest)
  {
    mRequest.setRequest(pRequest);
  }

  public void setRequestLocale(RequestLocale pLocale)
  {
    mRequest.setRequestLocale(pLocale);
  }

  public void setRequestLocalePath(ComponentName pValue)
  {
    mRequest.setRequestLocalePath(pValue);
  }

  public void setRequestScope(NameContext pRequestScope)
  {
    mRequest.setRequestScope(pRequestScope);
  }

  public void setRequestScopeManager(RequestScopeManager pRequestScopeManager)
  {
    mRequest.setRequestScopeManager(pRequestScopeManager);
  }

  public void setRequestURI(String pRequestURI)
  {
    mRequest.setRequestURI(pRequestURI);
  }

  public void setRequestURIHasQueryString(boolean pRequestURIHasQueryString)
  {
    mRequest.setRequestURIHasQueryString(pRequestURIHasQueryString);
  }

  /**
   * The response is stored on the wrapped request, so getResponse above returns it.
   */
  public void setResponse(DynamoHttpServletResponse pResponse)
  {
    mRequest.setResponse(pResponse);
  }

  public void setRestorableSessionIdFromURL(String pRestorableSessionIdFromURL)
  {
    mRequest.setRestorableSessionIdFromURL(pRestorableSessionIdFromURL);
  }

  public void setScheme(String pScheme)
  {
    mRequest.setScheme(pScheme);
  }

  public void setScrambleKey(byte[] pScrambleKey)
  {
    mRequest.setScrambleKey(pScrambleKey);
  }

  public void setServerName(String pServerName)
  {
    mRequest.setServerName(pServerName);
  }

  public void setServerPort(int pServerPort)
  {
    mRequest.setServerPort(pServerPort);
  }

  public void setServletPath(String pServletPath)
  {
    mRequest.setServletPath(pServletPath);
  }

  /**
   * The session request is stored on the wrapped request, which getSessionRequest above reads.
   */
  public void setSessionRequest(HttpSessionRequest pSessionRequest)
  {
    mRequest.setSessionRequest(pSessionRequest);
  }

  public void setupLoopbackTemplateEmailRequest()
  {
    mRequest.setupLoopbackTemplateEmailRequest();
  }

  public void setURLSessionIdSpecifier(String pURLSessionIdSpecifier)
  {
    mRequest.setURLSessionIdSpecifier(pURLSessionIdSpecifier);
  }

  public void setUserAuthenticator(UserAuthenticator pUserAuthenticator)
  {
    mRequest.setUserAuthenticator(pUserAuthenticator);
  }

  public void setWebApplication(WebApplicationInterface pWebApplication)
  {
    mRequest.setWebApplication(pWebApplication);
  }

  public void setWebPools(WebPools pWebPools)
  {
    mRequest.setWebPools(pWebPools);
  }

  public void setWindowScopeManager(WindowScopeManager pScopeManager)
  {
    mRequest.setWindowScopeManager(pScopeManager);
  }

  /**
   * Records the wrapper on the wrapped request. That record is what getWrapper above returns.
   */
  public void setWrapper(ServletRequestWrapper pWrapper)
  {
    mRequest.setWrapper(pWrapper);
  }

  public boolean shouldExitTrack(String pURL)
  {
    return mRequest.shouldExitTrack(pURL);
  }

  /**
   * The tamper check runs against the wrapped request's own URL parameters.
   */
  public boolean tamperedURLParameters()
  {
    return mRequest.tamperedURLParameters();
  }

  /**
   * The text is the wrapped request's, so the wrapper prints the same as the request it wraps.
   */
  public String toString()
  {
    return mRequest.toString();
  }

}//-------RestHttpServletRequestWrapper-------
