// Stand-in for the framework's atg.servlet.DynamoHttpServletRequest, written from the REST module's calls: wraps the container's request, forwards the servlet methods to it, keeps the framework-only values in plain fields and resolves components by scope.
package atg.servlet;

import atg.core.net.URLUtils;
import atg.droplet.TagConverter;
import atg.naming.NameContext;
import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;
import atg.nucleus.RequestScopeManager;
import atg.nucleus.WindowScopeManager;
import atg.nucleus.logging.ApplicationLogging;
import atg.nucleus.naming.ComponentName;
import atg.nucleus.naming.ParameterName;
import atg.security.UserAuthenticator;
import atg.servlet.exittracking.ExitTrackingHandler;
import atg.servlet.minimal.WebApplicationInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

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

@SuppressWarnings({ "rawtypes", "unchecked", "deprecation" })
public class DynamoHttpServletRequest implements HttpServletRequest {
    private static final String SESSION_CONFIRMATION_ATTRIBUTE = "atg.servlet.sessionConfirmationNumber";
    private static final SecureRandom sRandom = new SecureRandom();

    private HttpServletRequest mRequest;
    private DynamoHttpServletResponse mResponse;
    private Nucleus mNucleus;

    // Values set here win over the container request's.
    private String mAuthType;
    private Integer mContentLength;
    private String mContentType;
    private String mContextPath;
    private ServletInputStream mInputStream;
    private String mMethod;
    private String mPathInfo;
    private String mPathTranslated;
    private String mProtocol;
    private String mQueryString;
    private String mRemoteAddr;
    private String mRemoteHost;
    private String mRemoteUser;
    private String mRequestURI;
    private String mScheme;
    private String mServerName;
    private Integer mServerPort;
    private String mServletPath;

    // Parameter frames set by the page machinery, newest first; looked up before the container's parameters.
    private final LinkedList<Map<String, Object>> mFrames = new LinkedList<Map<String, Object>>();
    // Parameters added for the URLs this request encodes.
    private final Map<String, List<String>> mURLParameters = new LinkedHashMap<String, List<String>>();
    private final Map<String, String> mPersistentQueryParameters = new LinkedHashMap<String, String>();
    private String mParameterDelimiter = "&";

    private boolean mAfterGetsClaimed;
    private String mBaseDirectory;
    private BrowserTyper mBrowserTyper;
    private boolean mDisableExitTracking;
    private String mDocRootServicePrefix;
    private boolean mDynamoPipeline;
    private int mEncodeContextPathMode;
    private boolean mEncodeServletPath;
    private boolean mEncodeURL;
    private int mEventFlags;
    private ExitTrackingHandler mExitTrackingHandler;
    private boolean mFormEventsSent;
    private boolean mGenerateRequestLocales;
    private boolean mInitialized;
    private boolean mInTemplatePage;
    private String mLinkEncoding;
    private ApplicationLogging mLog;
    private boolean mLoggingDebug = false;
    private boolean mLoggingInfo = true;
    private boolean mLoggingWarning = true;
    private boolean mLoggingError = true;
    private String mMimeType;
    private MimeTyper mMimeTyper;
    private ParameterHandler mParameterHandler;
    private RequestLocale mRequestLocale;
    private ComponentName mRequestLocalePath;
    private NameContext mRequestScope;
    private RequestScopeManager mRequestScopeManager;
    private boolean mRequestURIHasQueryString;
    private String mRestorableSessionIdFromURL;
    private byte[] mScrambleKey;
    private HttpSessionRequest mSessionRequest;
    private String mURLSessionIdSpecifier;
    private UserAuthenticator mUserAuthenticator;
    private WebApplicationInterface mWebApplication;
    private WebPools mWebPools;
    private WindowScopeManager mWindowScopeManager;
    private ServletRequestWrapper mWrapper;

    public DynamoHttpServletRequest() {
        mFrames.add(new HashMap<String, Object>());
    }

    public HttpServletRequest getRequest() {
        return mRequest;
    }

    public void setRequest(HttpServletRequest pRequest) {
        mRequest = pRequest;
    }

    public DynamoHttpServletResponse getResponse() {
        return mResponse;
    }

    public void setResponse(DynamoHttpServletResponse pResponse) {
        mResponse = pResponse;
    }

    public DynamoHttpServletRequest getRequestForComparison() {
        return this;
    }

    public ServletRequestWrapper getWrapper() {
        return mWrapper;
    }

    public void setWrapper(ServletRequestWrapper pWrapper) {
        mWrapper = pWrapper;
    }

    //-------------------------------------
    // Components

    public Nucleus getNucleus() {
        return mNucleus != null ? mNucleus : Nucleus.getGlobalNucleus();
    }

    public void setNucleus(Nucleus pNucleus) {
        mNucleus = pNucleus;
    }

    public Object resolveName(String pName) {
        return resolveName(pName, true);
    }

    // A session-scoped component (created once per HTTP session when pCreate), else the global one; null if none.
    public Object resolveName(String pName, boolean pCreate) {
        Nucleus nucleus = getNucleus();
        if (pName == null || nucleus == null)
            return null;
        if (nucleus.getSessionComponentClass(pName) != null)
            return sessionComponent(nucleus, pName, pCreate);
        return nucleus.resolveName(pName);
    }

    public Object resolveName(ComponentName pName) {
        return pName == null ? null : resolveName(pName.getName());
    }

    public Object resolveName(ComponentName pName, boolean pCreate) {
        return pName == null ? null : resolveName(pName.getName(), pCreate);
    }

    public Object resolveGlobalName(String pName) {
        Nucleus nucleus = getNucleus();
        return nucleus == null ? null : nucleus.resolveName(pName);
    }

    public Object resolveGlobalName(ComponentName pName) {
        return pName == null ? null : resolveGlobalName(pName.getName());
    }

    public Object resolveSessionName(String pName) {
        Nucleus nucleus = getNucleus();
        return nucleus == null ? null : sessionComponent(nucleus, pName, true);
    }

    public Object resolveSessionName(ComponentName pName) {
        return pName == null ? null : resolveSessionName(pName.getName());
    }

    // There are no request-scoped components here.
    public Object resolveRequestName(String pName) {
        return null;
    }

    public Object resolveRequestName(ComponentName pName) {
        return null;
    }

    private Object sessionComponent(Nucleus pNucleus, String pName, boolean pCreate) {
        Class<?> cls = pNucleus.getSessionComponentClass(pName);
        if (cls == null)
            return null;
        HttpSession session = getSession(pCreate);
        if (session == null)
            return null;
        synchronized (session) {
            Object component = session.getAttribute(pName);
            if (component == null && pCreate) {
                try {
                    component = cls.getDeclaredConstructor().newInstance();
                }
                catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create session component " + pName, e);
                }
                if (component instanceof GenericService)
                    ((GenericService) component).setAbsoluteName(pName);
                session.setAttribute(pName, component);
            }
            return component;
        }
    }

    public long getSessionConfirmationNumber() {
        HttpSession session = getSession(true);
        synchronized (session) {
            Long number = (Long) session.getAttribute(SESSION_CONFIRMATION_ATTRIBUTE);
            if (number == null) {
                number = sRandom.nextLong();
                session.setAttribute(SESSION_CONFIRMATION_ATTRIBUTE, number);
            }
            return number;
        }
    }

    public NameContext getRequestScope() {
        return mRequestScope;
    }

    public void setRequestScope(NameContext pRequestScope) {
        mRequestScope = pRequestScope;
    }

    public boolean hasRequestScope() {
        return mRequestScope != null;
    }

    public RequestScopeManager getRequestScopeManager() {
        return mRequestScopeManager;
    }

    public void setRequestScopeManager(RequestScopeManager pRequestScopeManager) {
        mRequestScopeManager = pRequestScopeManager;
    }

    // Always null in this stub, unlike the framework's request, which returns the session's name
    // context.
    public NameContext getSessionNameContext() {
        return null;
    }

    // Always null in this stub, unlike the framework's request, which returns the window scope's
    // name context.
    public NameContext getWindowScope() {
        return null;
    }

    public WindowScopeManager getWindowScopeManager() {
        return mWindowScopeManager;
    }

    public void setWindowScopeManager(WindowScopeManager pScopeManager) {
        mWindowScopeManager = pScopeManager;
    }

    //-------------------------------------
    // Servlet request methods

    public Object getAttribute(String pName) {
        return mRequest.getAttribute(pName);
    }

    // pCreate is ignored in this stub: nothing is made on demand, unlike the framework's request,
    // which can create the attribute through a registered attribute factory.
    public Object getAttribute(String pName, boolean pCreate) {
        return getAttribute(pName);
    }

    public Enumeration getAttributeNames() {
        return mRequest.getAttributeNames();
    }

    public void setAttribute(String pName, Object pValue) {
        mRequest.setAttribute(pName, pValue);
    }

    public void removeAttribute(String pName) {
        mRequest.removeAttribute(pName);
    }

    public String getAuthType() {
        return mAuthType != null ? mAuthType : mRequest.getAuthType();
    }

    public void setAuthType(String pAuthType) {
        mAuthType = pAuthType;
    }

    public String getCharacterEncoding() {
        return mRequest.getCharacterEncoding();
    }

    public void setCharacterEncoding(String pEncoding) throws UnsupportedEncodingException {
        mRequest.setCharacterEncoding(pEncoding);
    }

    public int getContentLength() {
        return mContentLength != null ? mContentLength : mRequest.getContentLength();
    }

    public void setContentLength(int pContentLength) {
        mContentLength = pContentLength;
    }

    public String getContentType() {
        return mContentType != null ? mContentType : mRequest.getContentType();
    }

    public void setContentType(String pContentType) {
        mContentType = pContentType;
    }

    public String getContextPath() {
        return mContextPath != null ? mContextPath : mRequest.getContextPath();
    }

    public void setContextPath(String pContextPath) {
        mContextPath = pContextPath;
    }

    public Cookie[] getCookies() {
        return mRequest.getCookies();
    }

    public long getDateHeader(String pName) {
        return mRequest.getDateHeader(pName);
    }

    public String getHeader(String pName) {
        return mRequest.getHeader(pName);
    }

    public Enumeration getHeaderNames() {
        return mRequest.getHeaderNames();
    }

    public Enumeration getHeaders(String pName) {
        return mRequest.getHeaders(pName);
    }

    public int getIntHeader(String pName) {
        return mRequest.getIntHeader(pName);
    }

    public ServletInputStream getInputStream() throws IOException {
        return mInputStream != null ? mInputStream : mRequest.getInputStream();
    }

    public void setInputStream(ServletInputStream pInputStream) {
        mInputStream = pInputStream;
    }

    public BufferedReader getReader() throws IOException {
        return mRequest.getReader();
    }

    public String getLocalAddr() {
        return mRequest.getLocalAddr();
    }

    public String getLocalName() {
        return mRequest.getLocalName();
    }

    public int getLocalPort() {
        return mRequest.getLocalPort();
    }

    public Locale getLocale() {
        return mRequest.getLocale();
    }

    public Enumeration getLocales() {
        return mRequest.getLocales();
    }

    public String getMethod() {
        return mMethod != null ? mMethod : mRequest.getMethod();
    }

    public void setMethod(String pMethod) {
        mMethod = pMethod;
    }

    public String getPathInfo() {
        return mPathInfo != null ? mPathInfo : mRequest.getPathInfo();
    }

    public void setPathInfo(String pPathInfo) {
        mPathInfo = pPathInfo;
    }

    public String getPathTranslated() {
        return mPathTranslated != null ? mPathTranslated : mRequest.getPathTranslated();
    }

    public void setPathTranslated(String pPathTranslated) {
        mPathTranslated = pPathTranslated;
    }

    public String getProtocol() {
        return mProtocol != null ? mProtocol : mRequest.getProtocol();
    }

    public void setProtocol(String pProtocol) {
        mProtocol = pProtocol;
    }

    public String getQueryString() {
        return mQueryString != null ? mQueryString : mRequest.getQueryString();
    }

    public void setQueryString(String pQueryString) {
        mQueryString = pQueryString;
    }

    public String getRealPath(String pPath) {
        return mRequest.getRealPath(pPath);
    }

    public String getRemoteAddr() {
        return mRemoteAddr != null ? mRemoteAddr : mRequest.getRemoteAddr();
    }

    public void setRemoteAddr(String pRemoteAddr) {
        mRemoteAddr = pRemoteAddr;
    }

    public String getRemoteHost() {
        return mRemoteHost != null ? mRemoteHost : mRequest.getRemoteHost();
    }

    public void setRemoteHost(String pRemoteHost) {
        mRemoteHost = pRemoteHost;
    }

    public int getRemotePort() {
        return mRequest.getRemotePort();
    }

    public String getRemoteUser() {
        return mRemoteUser != null ? mRemoteUser : mRequest.getRemoteUser();
    }

    public void setRemoteUser(String pRemoteUser) {
        mRemoteUser = pRemoteUser;
    }

    public RequestDispatcher getRequestDispatcher(String pPath) {
        return mRequest.getRequestDispatcher(pPath);
    }

    public RequestDispatcher getRequestDispatcher(ServletContext pContext, String pPath) {
        return pContext.getRequestDispatcher(pPath);
    }

    public String getRequestedSessionId() {
        return mRequest.getRequestedSessionId();
    }

    public String getRequestURI() {
        return mRequestURI != null ? mRequestURI : mRequest.getRequestURI();
    }

    public void setRequestURI(String pRequestURI) {
        mRequestURI = pRequestURI;
    }

    public void setRequestURIHasQueryString(boolean pRequestURIHasQueryString) {
        mRequestURIHasQueryString = pRequestURIHasQueryString;
    }

    public String getRequestURIWithQueryString() {
        String query = getQueryString();
        if (mRequestURIHasQueryString || query == null || query.isEmpty())
            return getRequestURI();
        return getRequestURI() + "?" + query;
    }

    public StringBuffer getRequestURL() {
        return mRequest.getRequestURL();
    }

    public String getScheme() {
        return mScheme != null ? mScheme : mRequest.getScheme();
    }

    public void setScheme(String pScheme) {
        mScheme = pScheme;
    }

    public String getServerName() {
        return mServerName != null ? mServerName : mRequest.getServerName();
    }

    public void setServerName(String pServerName) {
        mServerName = pServerName;
    }

    public int getServerPort() {
        return mServerPort != null ? mServerPort : mRequest.getServerPort();
    }

    public void setServerPort(int pServerPort) {
        mServerPort = pServerPort;
    }

    public String getServletPath() {
        return mServletPath != null ? mServletPath : mRequest.getServletPath();
    }

    public void setServletPath(String pServletPath) {
        mServletPath = pServletPath;
    }

    public HttpSession getSession() {
        return mRequest.getSession();
    }

    public HttpSession getSession(boolean pCreate) {
        return mRequest.getSession(pCreate);
    }

    public Principal getUserPrincipal() {
        return mRequest.getUserPrincipal();
    }

    public boolean isRequestedSessionIdFromCookie() {
        return mRequest.isRequestedSessionIdFromCookie();
    }

    public boolean isRequestedSessionIdFromUrl() {
        return mRequest.isRequestedSessionIdFromUrl();
    }

    public boolean isRequestedSessionIdFromURL() {
        return mRequest.isRequestedSessionIdFromURL();
    }

    public boolean isRequestedSessionIdValid() {
        return mRequest.isRequestedSessionIdValid();
    }

    public boolean isSecure() {
        return mRequest.isSecure();
    }

    public boolean isUserInRole(String pRole) {
        return mRequest.isUserInRole(pRole);
    }

    //-------------------------------------
    // Parameters: the frames first, then the container request

    public String getParameter(String pName) {
        Object value = frameParameter(pName);
        if (value != null)
            return value.toString();
        return mRequest.getParameter(pName);
    }

    public Object getObjectParameter(String pName) {
        Object value = frameParameter(pName);
        return value != null ? value : mRequest.getParameter(pName);
    }

    // ParameterName is an opaque type here, naming no parameter.
    public String getParameter(ParameterName pName) {
        return null;
    }

    public Object getObjectParameter(ParameterName pName) {
        return null;
    }

    public Object getLocalParameter(ParameterName pName) {
        return null;
    }

    public Map getParameterMap() {
        return mRequest.getParameterMap();
    }

    public Enumeration getParameterNames() {
        return mRequest.getParameterNames();
    }

    public String[] getParameterValues(String pName) {
        return mRequest.getParameterValues(pName);
    }

    public Object getLocalParameter(String pName) {
        return mFrames.getFirst().get(pName);
    }

    public void setParameter(String pName, Object pValue) {
        mFrames.getFirst().put(pName, pValue);
    }

    // The converter and its arguments are ignored here, so pValue is stored unconverted, unlike
    // the framework's request, which applies the TagConverter first.
    public void setParameter(String pName, Object pValue, TagConverter pCvt, Properties pCvtArgs)
        throws ServletException {
        setParameter(pName, pValue);
    }

    public Object removeParameter(String pName) {
        return mFrames.getFirst().remove(pName);
    }

    public Map getMapForCurrentFrame() {
        return mFrames.getFirst();
    }

    public Map getParamMapForTopFrame() {
        return mFrames.getFirst();
    }

    public Enumeration getParameterNamesInStack() {
        Set<String> names = new LinkedHashSet<String>();
        for (Map<String, Object> frame : mFrames)
            names.addAll(frame.keySet());
        return Collections.enumeration(names);
    }

    public void pushFrame() {
        mFrames.addFirst(new HashMap<String, Object>());
    }

    public void popFrame() {
        if (mFrames.size() > 1)
            mFrames.removeFirst();
    }

    public void pushParameters(Dictionary pDict) {
        Map<String, Object> frame = new HashMap<String, Object>();
        for (Enumeration keys = pDict.keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            frame.put(String.valueOf(key), pDict.get(key));
        }
        mFrames.addFirst(frame);
    }

    public void popParameters() {
        popFrame();
    }

    public void pushDefaultParameters(Dictionary pDict) {
        pushParameters(pDict);
    }

    public void popDefaultParameters() {
        popFrame();
    }

    private Object frameParameter(String pName) {
        for (Map<String, Object> frame : mFrames) {
            Object value = frame.get(pName);
            if (value != null)
                return value;
        }
        return null;
    }

    // Nothing is rendered here, so no parameter is serviced.
    public boolean serviceParameter(String pName, ServletRequest pReq, ServletResponse pRes)
        throws ServletException, IOException {
        return false;
    }

    public boolean serviceParameter(String pName, ServletRequest pReq, ServletResponse pRes, TagConverter pCvt,
                                    Properties pCvtArgs)
        throws ServletException, IOException {
        return false;
    }

    public boolean serviceParameter(ParameterName pName, ServletRequest pReq, ServletResponse pRes)
        throws ServletException, IOException {
        return false;
    }

    public boolean serviceParameter(ParameterName pName, ServletRequest pReq, ServletResponse pRes, TagConverter pCvt,
                                    Properties pCvtArgs)
        throws ServletException, IOException {
        return false;
    }

    public boolean serviceLocalParameter(String pName, ServletRequest pReq, ServletResponse pRes)
        throws ServletException, IOException {
        return false;
    }

    public boolean serviceLocalParameter(ParameterName pName, ServletRequest pReq, ServletResponse pRes)
        throws ServletException, IOException {
        return false;
    }

    public void setParameterHandler(ParameterHandler pParameterHandler) {
        mParameterHandler = pParameterHandler;
    }

    //-------------------------------------
    // Query (from the query string), post (the container's parameters less the query ones) and cookie parameters

    public String getQueryParameter(String pKey) {
        return at(getQueryParameterValues(pKey), 0);
    }

    public String getQueryParameter(String pKey, int pIndex) {
        return at(getQueryParameterValues(pKey), pIndex);
    }

    public int getQueryParameterCount(String pKey) {
        return count(getQueryParameterValues(pKey));
    }

    public Enumeration getQueryParameterNames() {
        return URLUtils.parseQueryString(getQueryString()).keys();
    }

    public String[] getQueryParameterValues(String pKey) {
        Object value = URLUtils.parseQueryString(getQueryString()).get(pKey);
        return value instanceof String ? new String[] { (String) value } : (String[]) value;
    }

    public String getPostParameter(String pKey) {
        return at(getPostParameterValues(pKey), 0);
    }

    public String getPostParameter(String pKey, int pIndex) {
        return at(getPostParameterValues(pKey), pIndex);
    }

    public int getPostParameterCount(String pKey) {
        return count(getPostParameterValues(pKey));
    }

    public Enumeration getPostParameterNames() {
        List<String> names = new ArrayList<String>();
        for (Enumeration e = getParameterNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            if (getPostParameterValues(name) != null)
                names.add(name);
        }
        return Collections.enumeration(names);
    }

    public String[] getPostParameterValues(String pKey) {
        String[] all = getParameterValues(pKey);
        if (all == null)
            return null;
        List<String> values = new ArrayList<String>(Arrays.asList(all));
        String[] query = getQueryParameterValues(pKey);
        if (query != null)
            for (String value : query)
                values.remove(value);
        return values.isEmpty() ? null : values.toArray(new String[values.size()]);
    }

    public String getCookieParameter(String pKey) {
        return at(getCookieParameterValues(pKey), 0);
    }

    public String getCookieParameter(String pKey, int pIndex) {
        return at(getCookieParameterValues(pKey), pIndex);
    }

    public int getCookieParameterCount(String pKey) {
        return count(getCookieParameterValues(pKey));
    }

    public Enumeration getCookieParameterNames() {
        Set<String> names = new LinkedHashSet<String>();
        Cookie[] cookies = getCookies();
        if (cookies != null)
            for (Cookie cookie : cookies)
                names.add(cookie.getName());
        return Collections.enumeration(names);
    }

    public String[] getCookieParameterValues(String pKey) {
        List<String> values = new ArrayList<String>();
        Cookie[] cookies = getCookies();
        if (cookies != null)
            for (Cookie cookie : cookies)
                if (cookie.getName().equals(pKey))
                    values.add(cookie.getValue());
        return values.isEmpty() ? null : values.toArray(new String[values.size()]);
    }

    private static String at(String[] pValues, int pIndex) {
        return pValues == null || pIndex < 0 || pIndex >= pValues.length ? null : pValues[pIndex];
    }

    private static int count(String[] pValues) {
        return pValues == null ? 0 : pValues.length;
    }

    //-------------------------------------
    // URL parameters: added here, appended by encodeURL

    public void addURLParameter(String pKey, String pValue) {
        List<String> values = mURLParameters.get(pKey);
        if (values == null)
            mURLParameters.put(pKey, values = new ArrayList<String>());
        values.add(pValue);
    }

    public void addQueryParameter(String pKey, String pValue) {
        addURLParameter(pKey, pValue);
    }

    public void addPersistentQueryParameter(String pKey, String pValue) {
        mPersistentQueryParameters.put(pKey, pValue);
    }

    public void removePersistentQueryParameter(String pKey) {
        mPersistentQueryParameters.remove(pKey);
    }

    public String getURLParameter(String pKey) {
        return at(getURLParameterValues(pKey), 0);
    }

    public String getURLParameter(String pKey, int pIndex) {
        return at(getURLParameterValues(pKey), pIndex);
    }

    public Object getObjectURLParameter(String pKey, int pIndex) {
        return getURLParameter(pKey, pIndex);
    }

    public int getURLParameterCount(String pKey) {
        return count(getURLParameterValues(pKey));
    }

    public Enumeration getURLParameterNames() {
        return Collections.enumeration(mURLParameters.keySet());
    }

    public String[] getURLParameterValues(String pKey) {
        List<String> values = mURLParameters.get(pKey);
        return values == null ? null : values.toArray(new String[values.size()]);
    }

    // The URL and persistent query parameters, URL-encoded, joined by the parameter delimiter.
    public String getURLParameterString() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : mURLParameters.entrySet())
            for (String value : entry.getValue())
                appendParameter(text, entry.getKey(), value);
        for (Map.Entry<String, String> entry : mPersistentQueryParameters.entrySet())
            appendParameter(text, entry.getKey(), entry.getValue());
        return text.toString();
    }

    private void appendParameter(StringBuilder pText, String pKey, String pValue) {
        if (pText.length() > 0)
            pText.append(mParameterDelimiter);
        pText.append(URLEncoder.encode(pKey, StandardCharsets.UTF_8)).append('=')
            .append(URLEncoder.encode(pValue == null ? "" : pValue, StandardCharsets.UTF_8));
    }

    public String getParameterDelimiter() {
        return mParameterDelimiter;
    }

    public void setParameterDelimiter(String pParameterDelimiter) {
        mParameterDelimiter = pParameterDelimiter;
    }

    public String encodeURL(String pURL) {
        return encodeURL(pURL, true, false, false, true, true, 0);
    }

    public String encodeURL(String pURL, boolean pClearParameters) {
        return encodeURL(pURL, true, pClearParameters, false, true, true, 0);
    }

    public String encodeURL(String pURL, boolean pEncodeParameters, boolean pClearParameters, boolean pIsImageURL) {
        return encodeURL(pURL, pEncodeParameters, pClearParameters, pIsImageURL, true, true, 0);
    }

    public String encodeURL(String pURL, boolean pEncodeParameters, boolean pClearParameters, boolean pIsImageURL,
                            boolean pInterpretURIs) {
        return encodeURL(pURL, pEncodeParameters, pClearParameters, pIsImageURL, pInterpretURIs, true, 0);
    }

    public String encodeURL(String pURL, boolean pEncodeParameters, boolean pClearParameters, boolean pIsImageURL,
                            boolean pInterpretURIs, boolean pDoExitTracking) {
        return encodeURL(pURL, pEncodeParameters, pClearParameters, pIsImageURL, pInterpretURIs, pDoExitTracking, 0);
    }

    // Appends the URL parameters when asked (clearing them when asked), then lets the response add the session id.
    public String encodeURL(String pURL, boolean pEncodeParameters, boolean pClearParameters, boolean pIsImageURL,
                            boolean pInterpretURIs, boolean pDoExitTracking, int pPrependMode) {
        String url = pURL;
        if (pEncodeParameters) {
            String params = getURLParameterString();
            if (!params.isEmpty())
                url = url + (url.indexOf('?') < 0 ? "?" : mParameterDelimiter) + params;
        }
        if (pClearParameters)
            mURLParameters.clear();
        return mResponse != null ? mResponse.encodeURL(url) : url;
    }

    //-------------------------------------
    // Exit tracking: no handler behaviour here, URLs are left as they are

    public boolean getDisableExitTracking() {
        return mDisableExitTracking;
    }

    public void setDisableExitTracking(boolean pDisableExitTracking) {
        mDisableExitTracking = pDisableExitTracking;
    }

    public ExitTrackingHandler getExitTrackingHandler() {
        return mExitTrackingHandler;
    }

    public void setExitTrackingHandler(ExitTrackingHandler pExitTrackingHandler) {
        mExitTrackingHandler = pExitTrackingHandler;
    }

    public String getExitTrackingParameterName() {
        return null;
    }

    // Never tracks in this stub, whatever the handler, unlike the framework's request, which
    // consults its ExitTrackingHandler.
    public boolean shouldExitTrack(String pURL) {
        return false;
    }

    public String performExitTracking(String pURL) {
        return pURL;
    }

    //-------------------------------------
    // Plain framework properties

    public boolean isAfterGetsClaimed() {
        return mAfterGetsClaimed;
    }

    public void setAfterGetsClaimed(boolean pAfterGetsClaimed) {
        mAfterGetsClaimed = pAfterGetsClaimed;
    }

    // Attribute factories are opaque here: no permanent attributes are made.
    public void setAttributeFactory(String pName, AttributeFactory pFactory) {
    }

    public Object getPermanentAttribute(AttributeFactory pKey) {
        return null;
    }

    public String getBaseDirectory() {
        return mBaseDirectory;
    }

    public void setBaseDirectory(String pBaseDir) {
        mBaseDirectory = pBaseDir;
    }

    // The request URI up to and including its last '/'.
    public String getWorkingDirectory() {
        String uri = getRequestURI();
        return uri == null ? null : uri.substring(0, uri.lastIndexOf('/') + 1);
    }

    public BrowserTyper getBrowserTyper() {
        return mBrowserTyper;
    }

    public void setBrowserTyper(BrowserTyper pBrowserTyper) {
        mBrowserTyper = pBrowserTyper;
    }

    // No browser typing here.
    public boolean isBrowserType(String pFeature) {
        return false;
    }

    public String getDocRootServicePrefix() {
        return mDocRootServicePrefix;
    }

    public void setDocRootServicePrefix(String pDocRootServicePrefix) {
        mDocRootServicePrefix = pDocRootServicePrefix;
    }

    public boolean isDynamoPipeline() {
        return mDynamoPipeline;
    }

    public void setDynamoPipeline(boolean pDynamoPipeline) {
        mDynamoPipeline = pDynamoPipeline;
    }

    public int getEncodeContextPathMode() {
        return mEncodeContextPathMode;
    }

    public void setEncodeContextPathMode(int pEncodeMode) {
        mEncodeContextPathMode = pEncodeMode;
    }

    public boolean getEncodeServletPath() {
        return mEncodeServletPath;
    }

    public void setEncodeServletPath(boolean pEncode) {
        mEncodeServletPath = pEncode;
    }

    public boolean getEncodeURL() {
        return mEncodeURL;
    }

    public void setEncodeURL(boolean pEncodeURL) {
        mEncodeURL = pEncodeURL;
    }

    public int getEventFlags() {
        return mEventFlags;
    }

    public void setEventFlags(int pEventFlags) {
        mEventFlags = pEventFlags;
    }

    public boolean getFormEventsSent() {
        return mFormEventsSent;
    }

    public void setFormEventsSent(boolean pFormEventsSent) {
        mFormEventsSent = pFormEventsSent;
    }

    public boolean getGenerateRequestLocales() {
        return mGenerateRequestLocales;
    }

    public void setGenerateRequestLocales(boolean pValue) {
        mGenerateRequestLocales = pValue;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public void setInitialized(boolean pInitialized) {
        mInitialized = pInitialized;
    }

    public boolean isInTemplatePage() {
        return mInTemplatePage;
    }

    public void setInTemplatePage(boolean pInTemplatePage) {
        mInTemplatePage = pInTemplatePage;
    }

    public boolean isDelayedRequest() {
        return false;
    }

    public String getLinkEncoding() {
        return mLinkEncoding;
    }

    public void setLinkEncoding(String pLinkEncoding) {
        mLinkEncoding = pLinkEncoding;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String pMimeType) {
        mMimeType = pMimeType;
    }

    public MimeTyper getMimeTyper() {
        return mMimeTyper;
    }

    public void setMimeTyper(MimeTyper pMimeTyper) {
        mMimeTyper = pMimeTyper;
    }

    public RequestLocale getRequestLocale() {
        return mRequestLocale;
    }

    public void setRequestLocale(RequestLocale pLocale) {
        mRequestLocale = pLocale;
    }

    public ComponentName getRequestLocalePath() {
        return mRequestLocalePath;
    }

    public void setRequestLocalePath(ComponentName pValue) {
        mRequestLocalePath = pValue;
    }

    public String getRestorableSessionIdFromURL() {
        return mRestorableSessionIdFromURL;
    }

    public void setRestorableSessionIdFromURL(String pRestorableSessionIdFromURL) {
        mRestorableSessionIdFromURL = pRestorableSessionIdFromURL;
    }

    public byte[] getScrambleKey() {
        return mScrambleKey;
    }

    public void setScrambleKey(byte[] pScrambleKey) {
        mScrambleKey = pScrambleKey;
    }

    public HttpSessionRequest getSessionRequest() {
        return mSessionRequest;
    }

    // pCreate is ignored in this stub; whatever was set, possibly null, is returned.
    public HttpSessionRequest getSessionRequest(boolean pCreate) {
        return mSessionRequest;
    }

    public void setSessionRequest(HttpSessionRequest pSessionRequest) {
        mSessionRequest = pSessionRequest;
    }

    public String getURLSessionIdSpecifier() {
        return mURLSessionIdSpecifier;
    }

    public void setURLSessionIdSpecifier(String pURLSessionIdSpecifier) {
        mURLSessionIdSpecifier = pURLSessionIdSpecifier;
    }

    public UserAuthenticator getUserAuthenticator() {
        return mUserAuthenticator;
    }

    public void setUserAuthenticator(UserAuthenticator pUserAuthenticator) {
        mUserAuthenticator = pUserAuthenticator;
    }

    public WebApplicationInterface getWebApplication() {
        return mWebApplication;
    }

    public void setWebApplication(WebApplicationInterface pWebApplication) {
        mWebApplication = pWebApplication;
    }

    public WebPools getWebPools() {
        return mWebPools;
    }

    public void setWebPools(WebPools pWebPools) {
        mWebPools = pWebPools;
    }

    // Nothing of these is held here.
    public boolean tamperedURLParameters() {
        return false;
    }

    public void endRequest() {
    }

    public void removeSessionFromRequest() {
    }

    public void setupLoopbackTemplateEmailRequest() {
    }

    public void printRequest(PrintStream pOut) {
        pOut.println(getMethod() + " " + getRequestURIWithQueryString() + " " + getProtocol());
        for (Enumeration names = getHeaderNames(); names != null && names.hasMoreElements();) {
            String name = (String) names.nextElement();
            pOut.println(name + ": " + getHeader(name));
        }
    }

    //-------------------------------------
    // Logging to standard error

    public void setLog(ApplicationLogging pLog) {
        mLog = pLog;
    }

    public boolean isLoggingDebug() {
        return mLoggingDebug;
    }

    public void setLoggingDebug(boolean pLogging) {
        mLoggingDebug = pLogging;
    }

    public boolean isLoggingInfo() {
        return mLoggingInfo;
    }

    public void setLoggingInfo(boolean pLogging) {
        mLoggingInfo = pLogging;
    }

    public boolean isLoggingWarning() {
        return mLoggingWarning;
    }

    public void setLoggingWarning(boolean pLogging) {
        mLoggingWarning = pLogging;
    }

    public boolean isLoggingError() {
        return mLoggingError;
    }

    public void setLoggingError(boolean pLogging) {
        mLoggingError = pLogging;
    }

    public void logDebug(String pMessage) {
        log("debug", pMessage, null);
    }

    public void logDebug(String pMessage, Throwable pThrowable) {
        log("debug", pMessage, pThrowable);
    }

    public void logDebug(Throwable pThrowable) {
        log("debug", null, pThrowable);
    }

    public void logInfo(String pMessage) {
        log("info", pMessage, null);
    }

    public void logInfo(String pMessage, Throwable pThrowable) {
        log("info", pMessage, pThrowable);
    }

    public void logInfo(Throwable pThrowable) {
        log("info", null, pThrowable);
    }

    public void logWarning(String pMessage) {
        log("warning", pMessage, null);
    }

    public void logWarning(String pMessage, Throwable pThrowable) {
        log("warning", pMessage, pThrowable);
    }

    public void logWarning(Throwable pThrowable) {
        log("warning", null, pThrowable);
    }

    public void logError(String pMessage) {
        log("error", pMessage, null);
    }

    public void logError(String pMessage, Throwable pThrowable) {
        log("error", pMessage, pThrowable);
    }

    public void logError(Throwable pThrowable) {
        log("error", null, pThrowable);
    }

    // Messages go to standard error whatever the logging flags are, and the log given to setLog is
    // never used, unlike the framework's request, which hands them to its ApplicationLogging.
    private void log(String pLevel, String pMessage, Throwable pThrowable) {
        synchronized (System.err) {
            System.err.println("**** " + pLevel + "\t" + getRequestURI() + (pMessage == null ? "" : "\t" + pMessage));
            if (pThrowable != null)
                pThrowable.printStackTrace();
        }
    }
}
