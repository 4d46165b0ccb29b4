package atg.servlet;

import atg.rest.RestRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponseWrapper;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/************************************************************************
 *
 * This class wraps a servlet response for the REST framework
 */
public class RestHttpServletResponseWrapper extends DynamoHttpServletResponse
{
  public static String CLASS_VERSION = "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/servlet/RestHttpServletResponseWrapper.java#2 $$Change: 651448 $";
  /**
   * Every overridden method delegates here. The constructor stores the argument as given, so a
   * null makes the first delegated call throw NullPointerException. State inherited from
   * DynamoHttpServletResponse is not consulted by these overrides.
   */
  private  DynamoHttpServletResponse mOriginalResponse=null;


  //---------------------------------------------------
  /**
   * This gets the response being wrapped
   * @return the wrapped response
   */
  public DynamoHttpServletResponse getOriginalResponse() {
    return mOriginalResponse;
  }
  
  
  /**
   * This sets the response being wrapped
   * @param pOriginalResponse the response
   */
  public void setOriginalResponse(DynamoHttpServletResponse pOriginalResponse) {
    // Replacing the target redirects all later calls, including headers, cookies and output, to
    // the new response.
    mOriginalResponse = pOriginalResponse;
  }


  //---------------------------------------------------
  /**
   * Constructor
   * @param pResponse The response to wrap
   */
  public RestHttpServletResponseWrapper(DynamoHttpServletResponse pResponse)
  {
    setOriginalResponse(pResponse);
  }


  //---------------------------------------------------
  /**
   * Cause cookie to be added to response
   * @param pCookie the cookie to add
   */
  public void addCookie(Cookie pCookie) {
    // Cookies and headers land directly on the wrapped response; the wrapper keeps no copy of its
    // own.
    mOriginalResponse.addCookie(pCookie);
  }


   /**
    * Cause cookie to be added to buffer
   * @param pCookie the cookie to add
    */
   public void addCookieToBuffer(Cookie pCookie) {
     mOriginalResponse.addCookieToBuffer(pCookie);
   }

   /**
    * Cause date header to be added
   * @param pName the name of the header
   * @param pValue the value of the header
    */
   public void addDateHeader(String pName, long pValue) {
     mOriginalResponse.addDateHeader(pName, pValue);
   }

   /**
    * Cause header to be added
   * @param pName the name of the header
   * @param pValue the value of the header
    */
   public void addHeader(String pName, String pValue) {
     mOriginalResponse.addHeader(pName, pValue);
   }

   /**
    * Cause int header to be added
    * @param pName the name of the header
    * @param pValue the value of the header
    */
   public void addIntHeader(String pName, int pValue) {
     mOriginalResponse.addIntHeader(pName, pValue);
   }

   /**
    * @param pName the name of the header
    * @return True if the header with the specified name was set
    */
   public boolean containsHeader(String pName) {
     return mOriginalResponse.containsHeader(pName);
   }


   /**
   * @param pUrl the URL to encode
    */
   public String encodeRedirectUrl(String pUrl) {
     return mOriginalResponse.encodeRedirectUrl(pUrl);
   }

   /**
   * @param pUrl the URL to encode
    */
   public String encodeRedirectURL(String pUrl) {
     return mOriginalResponse.encodeRedirectURL(pUrl);
   }

   /**
   * @param pUrl the URL to encode
    */
   public String encodeUrl(String pUrl) {
     return mOriginalResponse.encodeUrl(pUrl);
   }

   /**
   * @param pUrl the URL to encode
    */
   public String encodeURL(String pUrl) {
     return mOriginalResponse.encodeURL(pUrl);
   }


   public boolean equals(Object pObj) {
     // equals and hashCode both delegate, so a wrapper hashes like its wrapped response and the
     // two methods stay consistent.
     return mOriginalResponse.equals(pObj);
   }

   public void flushBuffer() throws IOException {
     mOriginalResponse.flushBuffer();
   }

   public int getBufferSize() {
     return mOriginalResponse.getBufferSize();
   }

   public String getCharacterEncoding() {
     return mOriginalResponse.getCharacterEncoding();
   }

   public String getContentType() {
     return mOriginalResponse.getContentType();
   }

   public boolean getContentTypeSet() {
     return mOriginalResponse.getContentTypeSet();
   }

   public boolean getDoExitTracking() {
     return mOriginalResponse.getDoExitTracking();
   }

   public Dictionary getHeaders() {
     return mOriginalResponse.getHeaders();
   }

   public Enumeration getHeaders(String pHeaderName) {
     return mOriginalResponse.getHeaders(pHeaderName);
   }

   public Locale getLocale() {
     return mOriginalResponse.getLocale();
   }

   public LocaleToCharsetMapper getLocaleToCharsetMapper() {
     return mOriginalResponse.getLocaleToCharsetMapper();
   }

   /**
    * Output is written straight to the wrapped response's stream; nothing is buffered in the
    * wrapper.
    */
   public ServletOutputStream getOutputStream() throws IOException {
     return mOriginalResponse.getOutputStream();
   }

   /**
    * This returns the response held inside the wrapped response, not the wrapped response itself.
    */
   public HttpServletResponse getResponse()  {
     return mOriginalResponse.getResponse();
   }

   public int getStatus() {
     return mOriginalResponse.getStatus();
   }

   public ServletResponseWrapper getWrapper() {
     return mOriginalResponse.getWrapper();
   }

   public PrintWriter getWriter() throws IOException {
     return mOriginalResponse.getWriter();
   }

   public int hashCode() {
     return mOriginalResponse.hashCode();
   }

   public boolean isCommitted() {
     return mOriginalResponse.isCommitted();
   }

   public boolean isResponseComplete() {
     return mOriginalResponse.isResponseComplete();
   }

   public boolean isWriterUsed() {
     return mOriginalResponse.isWriterUsed();
   }

   /**
    * Resetting clears the wrapped response, so it affects every holder of that object.
    */
   public void reset() {
     mOriginalResponse.reset();
   }

   public void resetBuffer() {
     mOriginalResponse.resetBuffer();
   }

   /**
    * Errors pass through unchanged, unlike redirects, which are refused below.
    */
   public void sendError(int pCode, String pMessage) throws IOException {
     mOriginalResponse.sendError(pCode, pMessage);
   }

   public void sendError(int pCode) throws IOException {
     mOriginalResponse.sendError(pCode);
   }

   /**
   * Redirects are not supported; always throws a RestRuntimeException.
   * @param pLocation the location to redirect to
   * @param pRequest the Dynamo request
    */
   public void sendLocalRedirect(String pLocation, DynamoHttpServletRequest pRequest)
     throws IOException
   {
     // A redirect is refused with 501. The exception carries the wrapped response rather than this
     // wrapper. It is unchecked, so callers expecting an IOException will not catch it.
     throw new RestRuntimeException(Messages.getString("RestHttpServletResponseWrapper.redirectAttempted") + " " + pLocation, getOriginalResponse(), HttpServletResponse.SC_NOT_IMPLEMENTED);
   }

   /**
   * Redirects are not supported; always throws a RestRuntimeException.
   * @param pLocation the location to redirect to
    */
   public void sendRedirect(String pLocation) throws IOException
   {
     // Same refusal as sendLocalRedirect; no redirect reaches the wrapped response.
     throw new RestRuntimeException(Messages.getString("RestHttpServletResponseWrapper.redirectAttempted") + " " + pLocation, getOriginalResponse(), HttpServletResponse.SC_NOT_IMPLEMENTED);
   }

   /**
   * @param pBufferSize the size of the buffer
    */
   public void setBufferSize(int pBufferSize) {
     mOriginalResponse.setBufferSize(pBufferSize);
   }

   /**
   * @param pCharset the character set
    */
   public void setCharacterEncoding(String pCharset) {
     mOriginalResponse.setCharacterEncoding(pCharset);
   }

   /**
   * @param pLength the length
    */
   public void setContentLength(int pLength) {
     mOriginalResponse.setContentLength(pLength);
   }

   /**
   * @param pContentType the content type
    */
   public void setContentType(String pContentType) {
     mOriginalResponse.setContentType(pContentType);
   }

   /**
   * @param pContentTypeSet the content type set
    */
   public void setContentTypeSet(boolean pContentTypeSet) {
     mOriginalResponse.setContentTypeSet(pContentTypeSet);
   }

   /**
   * @param pName the name of the header
   * @param pValue the value of the header
    */
   public void setDateHeader(String pName, long pValue) {
     mOriginalResponse.setDateHeader(pName, pValue);
   }

   /**
   * @param pDoExitTracking the do exit tracking flag
    */
   public void setDoExitTracking(boolean pDoExitTracking) {
     mOriginalResponse.setDoExitTracking(pDoExitTracking);
   }

   /**
   * @param pName the name of the header
   * @param pValue the value of the header
    */
   public void setHeader(String pName, String pValue) {
     mOriginalResponse.setHeader(pName, pValue);
   }

   /**
   * @param pName the name of the header
   * @param pValue the value of the header
    */
   public void setIntHeader(String pName, int pValue) {
     mOriginalResponse.setIntHeader(pName, pValue);
   }

   /**
    * @param pLocale the Locale
    */
   public void setLocale(Locale pLocale) {
     mOriginalResponse.setLocale(pLocale);
   }

   /**
    * @param pMapper the Locale to Character Set mapper
    */
   public void setLocaleToCharsetMapper(LocaleToCharsetMapper pMapper) {
     mOriginalResponse.setLocaleToCharsetMapper(pMapper);
   }

   /**
    * @param pOutputStream the Output Stream
    */
   public void setOutputStream(ServletOutputStream pOutputStream) {
     // Replacing the stream or writer changes the wrapped response itself, not just this view of
     // it.
     mOriginalResponse.setOutputStream(pOutputStream);
   }

   /**
    * @param pRequest the request
    */
   public void setRequest(DynamoHttpServletRequest pRequest) {
     mOriginalResponse.setRequest(pRequest);
   }

   /**
    * @param pResponse the response
    */
   public void setResponse(HttpServletResponse pResponse) {
     mOriginalResponse.setResponse(pResponse);
   }

   /**
    * @param pCode the response code
   * @param pMessage the reason message
    */
   public void setStatus(int pCode, String pMessage) {
     mOriginalResponse.setStatus(pCode, pMessage);
   }

   /**
    * @param pCode the response code
    */
   public void setStatus(int pCode) {
     mOriginalResponse.setStatus(pCode);
   }

   /**
    * @param pStrict the strict output access
    * @return the result returned by the wrapped response
    */
   public boolean setStrictOutputAccess(boolean pStrict) {
     // The wrapped response's return value is passed back unchanged.
     return mOriginalResponse.setStrictOutputAccess(pStrict);
   }

   /**
    * @param pWrapper the wrapper
    */
   public void setWrapper(ServletResponseWrapper pWrapper) {
     mOriginalResponse.setWrapper(pWrapper);
   }

   /**
    * @param pWriter the PrintWriter
    */
   public void setWriter(PrintWriter pWriter) {
     mOriginalResponse.setWriter(pWriter);
   }

   public String toString() {
     return mOriginalResponse.toString();
   }


}
