// Stand-in for the framework's atg.servlet.DynamoHttpServletResponse, written from the REST module's calls: wraps the container's response, forwards the servlet methods to it and records the status and headers it sets.
package atg.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponseWrapper;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings({ "rawtypes", "deprecation" })
public class DynamoHttpServletResponse implements HttpServletResponse {
    private HttpServletResponse mResponse;
    private DynamoHttpServletRequest mRequest;
    private int mStatus = SC_OK;
    // Header name -> the values set through this response.
    private final Hashtable<String, List<String>> mHeaders = new Hashtable<String, List<String>>();
    private boolean mContentTypeSet;
    private boolean mDoExitTracking;
    private LocaleToCharsetMapper mLocaleToCharsetMapper;
    private ServletResponseWrapper mWrapper;
    private ServletOutputStream mOutputStream;
    private PrintWriter mWriter;
    private boolean mWriterUsed;
    private boolean mStrictOutputAccess;

    public DynamoHttpServletResponse() {
    }

    public HttpServletResponse getResponse() {
        return mResponse;
    }

    public void setResponse(HttpServletResponse pResponse) {
        mResponse = pResponse;
    }

    public void setRequest(DynamoHttpServletRequest pRequest) {
        mRequest = pRequest;
    }

    public ServletResponseWrapper getWrapper() {
        return mWrapper;
    }

    public void setWrapper(ServletResponseWrapper pWrapper) {
        mWrapper = pWrapper;
    }

    //-------------------------------------
    // Status

    public int getStatus() {
        return mStatus;
    }

    // The recorded code changes even when the response is already committed, but the servlet API
    // has the container ignore setStatus at that point, so getStatus can report a code that was
    // never sent.
    public void setStatus(int pCode) {
        mStatus = pCode;
        mResponse.setStatus(pCode);
    }

    public void setStatus(int pCode, String pMessage) {
        mStatus = pCode;
        mResponse.setStatus(pCode, pMessage);
    }

    public void sendError(int pCode) throws IOException {
        mStatus = pCode;
        mResponse.sendError(pCode);
    }

    public void sendError(int pCode, String pMessage) throws IOException {
        mStatus = pCode;
        mResponse.sendError(pCode, pMessage);
    }

    public void sendRedirect(String pLocation) throws IOException {
        mStatus = SC_MOVED_TEMPORARILY;
        mResponse.sendRedirect(pLocation);
    }

    public void sendLocalRedirect(String pLocation, DynamoHttpServletRequest pRequest) throws IOException {
        sendRedirect(pLocation);
    }

    public boolean isCommitted() {
        return mResponse.isCommitted();
    }

    public boolean isResponseComplete() {
        return isCommitted();
    }

    public void reset() {
        mResponse.reset();
        mStatus = SC_OK;
        mHeaders.clear();
        mContentTypeSet = false;
    }

    //-------------------------------------
    // Headers and cookies

    public boolean containsHeader(String pName) {
        return mResponse.containsHeader(pName);
    }

    public void setHeader(String pName, String pValue) {
        record(pName, pValue, false);
        mResponse.setHeader(pName, pValue);
    }

    public void addHeader(String pName, String pValue) {
        record(pName, pValue, true);
        mResponse.addHeader(pName, pValue);
    }

    public void setIntHeader(String pName, int pValue) {
        record(pName, String.valueOf(pValue), false);
        mResponse.setIntHeader(pName, pValue);
    }

    public void addIntHeader(String pName, int pValue) {
        record(pName, String.valueOf(pValue), true);
        mResponse.addIntHeader(pName, pValue);
    }

    public void setDateHeader(String pName, long pValue) {
        record(pName, httpDate(pValue), false);
        mResponse.setDateHeader(pName, pValue);
    }

    public void addDateHeader(String pName, long pValue) {
        record(pName, httpDate(pValue), true);
        mResponse.addDateHeader(pName, pValue);
    }

    // The headers set through this response: name -> List of values.
    public Dictionary getHeaders() {
        return mHeaders;
    }

    public Enumeration getHeaders(String pHeaderName) {
        List<String> values = mHeaders.get(pHeaderName);
        return Collections.enumeration(values == null ? Collections.<String>emptyList() : values);
    }

    private void record(String pName, String pValue, boolean pAdd) {
        List<String> values = pAdd ? mHeaders.get(pName) : null;
        if (values == null)
            mHeaders.put(pName, values = new ArrayList<String>());
        values.add(pValue);
    }

    private static String httpDate(long pTime) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(pTime).atZone(ZoneOffset.UTC));
    }

    public void addCookie(Cookie pCookie) {
        mResponse.addCookie(pCookie);
    }

    public void addCookieToBuffer(Cookie pCookie) {
        addCookie(pCookie);
    }

    public String encodeURL(String pUrl) {
        return mResponse.encodeURL(pUrl);
    }

    public String encodeUrl(String pUrl) {
        return mResponse.encodeUrl(pUrl);
    }

    public String encodeRedirectURL(String pUrl) {
        return mResponse.encodeRedirectURL(pUrl);
    }

    public String encodeRedirectUrl(String pUrl) {
        return mResponse.encodeRedirectUrl(pUrl);
    }

    //-------------------------------------
    // Content and output

    public String getContentType() {
        return mResponse.getContentType();
    }

    public void setContentType(String pContentType) {
        mContentTypeSet = true;
        mResponse.setContentType(pContentType);
    }

    public boolean getContentTypeSet() {
        return mContentTypeSet;
    }

    public void setContentTypeSet(boolean pContentTypeSet) {
        mContentTypeSet = pContentTypeSet;
    }

    public void setContentLength(int pLength) {
        mResponse.setContentLength(pLength);
    }

    public String getCharacterEncoding() {
        return mResponse.getCharacterEncoding();
    }

    public void setCharacterEncoding(String pCharset) {
        mResponse.setCharacterEncoding(pCharset);
    }

    public Locale getLocale() {
        return mResponse.getLocale();
    }

    public void setLocale(Locale pLocale) {
        mResponse.setLocale(pLocale);
    }

    public LocaleToCharsetMapper getLocaleToCharsetMapper() {
        return mLocaleToCharsetMapper;
    }

    public void setLocaleToCharsetMapper(LocaleToCharsetMapper pMapper) {
        mLocaleToCharsetMapper = pMapper;
    }

    public int getBufferSize() {
        return mResponse.getBufferSize();
    }

    public void setBufferSize(int pBufferSize) {
        mResponse.setBufferSize(pBufferSize);
    }

    public void flushBuffer() throws IOException {
        mResponse.flushBuffer();
    }

    public void resetBuffer() {
        mResponse.resetBuffer();
    }

    // A stream or writer set here is used in place of the container's.
    public ServletOutputStream getOutputStream() throws IOException {
        // A stream set through setOutputStream is returned even after getWriter was called, where
        // the servlet API's getOutputStream throws IllegalStateException; only the container's own
        // stream keeps that check.
        return mOutputStream != null ? mOutputStream : mResponse.getOutputStream();
    }

    public void setOutputStream(ServletOutputStream pOutputStream) {
        mOutputStream = pOutputStream;
    }

    // A writer set through setWriter is returned even after getOutputStream was called, where the
    // servlet API's getWriter throws IllegalStateException; only the container's own writer keeps
    // that check.
    public PrintWriter getWriter() throws IOException {
        mWriterUsed = true;
        return mWriter != null ? mWriter : mResponse.getWriter();
    }

    public void setWriter(PrintWriter pWriter) {
        mWriter = pWriter;
    }

    public boolean isWriterUsed() {
        return mWriterUsed;
    }

    // Returns the previous setting.
    public boolean setStrictOutputAccess(boolean pStrict) {
        boolean old = mStrictOutputAccess;
        mStrictOutputAccess = pStrict;
        return old;
    }

    public boolean getDoExitTracking() {
        return mDoExitTracking;
    }

    public void setDoExitTracking(boolean pDoExitTracking) {
        mDoExitTracking = pDoExitTracking;
    }
}
