package atg.rest.servlet;

import atg.core.util.StringUtils;
import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.nucleus.ServiceException;
import atg.rest.Messages;
import atg.rest.RestException;
import atg.rest.RestRuntimeException;
import atg.rest.processor.RestProcessor;
import atg.rest.util.ParameterContext;
import atg.service.perfmonitor.PerformanceMonitor;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.pipeline.PipelineableServletImpl;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

/**
 * This servlet looks for REST elements in the pipeline request and processes them.
 * <p>
 * Each instance of this servlet can be configured to handle a different {@link atg.rest.processor.RestProcessor}
 * 
 */
public class RestPipelineServlet extends PipelineableServletImpl {
	public static String CLASS_VERSION = "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/servlet/RestPipelineServlet.java#2 $$Change: 651448 $";

	public static final String REPOSITORY_SERVLET_PATH = "/repository";
	public static final String BEAN_SERVLET_PATH = "/bean";
	
	public static final String REST_CONTEXT_ROOT = "/rest";
	
	// Parsed ServletRequest attributes that the REST servlets use
	public static final String PARSED_URI = "_PARSED_URI";
	public static final String SERVLET_PATH = "_SERVLET_PATH";
	public static final String PATH_INFO = "_PATH_INFO";

	// property: restProcessor
	private RestProcessor mRestProcessor = null;

	/**
	 * @return the {@link atg.rest.processor.RestProcessor} that this servlet is configured to use
	 */
	public RestProcessor getRestProcessor() {
		return mRestProcessor;
	}

	/**
	 * @param pRestProcessor
	 *            the {@link atg.rest.processor.RestProcessor} to set
	 */
	public void setRestProcessor(RestProcessor pRestProcessor) {
		mRestProcessor = pRestProcessor;
	}

	// property: requiredServletPrefix
	private String mRequiredServletPrefix = null;

	/**
	 * @return the prefix that each REST web service URI must start with in order for this servlet to handle it
	 */
	public String getRequiredServletPrefix() {
		return mRequiredServletPrefix;
	}

	/**
	 * @param pRequiredServletPrefix
	 *            the prefix that each REST web service URI must start with in order for this servlet to handle it.
	 */
	public void setRequiredServletPrefix(String pRequiredServletPrefix) {
		mRequiredServletPrefix = pRequiredServletPrefix;
	}

	private TransactionManager mTransactionManager = null;

	/**
	 * @return the transactionManager that this servlet is configured to use
	 */
	public TransactionManager getTransactionManager() {
		return mTransactionManager;
	}

	/**
	 * @param pTransactionManager
	 *            the transactionManager to set
	 */
	public void setTransactionManager(TransactionManager pTransactionManager) {
		mTransactionManager = pTransactionManager;
	}

	/**
	 * Defaults to true, so every servlet begins a transaction unless configured otherwise.
	 */
	private boolean mEnsureTransaction = true;

	/**
	 * @param pEnsureTransaction
	 *            the ensureTransaction to set
	 */
	public void setEnsureTransaction(boolean pEnsureTransaction) {
		mEnsureTransaction = pEnsureTransaction;
	}

	/**
	 * @return the ensureTransaction
	 */
	public boolean isEnsureTransaction() {
		return mEnsureTransaction;
	}

	/**
	 * Lets the rest processor know that this servlet is its parent so it can configure itself against the servet and be ready to process HTTP requests.
	 * @see {@link atg.rest.processor.RestProcessor#setParentServlet(atg.servlet.DynamoServlet)}
	 */
	@Override
	public void doStartService() throws ServiceException {
		// A null processor is accepted at startup. It only fails later, per request, with a
		// ServletException from serviceRESTRequest.
		if (getRestProcessor() != null) getRestProcessor().setParentServlet(this);
	}
	
	/**
	 * Template method that gets called prior to creating a transaction. Does nothing by default, but allows subclasses to setup a state for any processing they intend to do.
	 * 
	 * @param pRequest
	 *            HTTP request
	 * @param pResponse
	 *            HTTP response
	 */
	protected void preCreateTransaction(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) throws RestException {
		// do nothing by default
	}
	
	/**
	 * Template method that gets called once a transaction is created but prior to processing anything. Allows subclasses to perform auxiliary processing related to the REST request.
	 * 
	 * @param pRequest
	 *            HTTP request
	 * @param pResponse
	 *            HTTP response
	 */
	protected void postCreateTransaction(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) throws RestException, IOException {
		// do nothing by default
	}

	/**
	 * Template method that gets called prior to commiting the transaction.  Allows subclasses to clean up any states that they may have managed previously.
	 * 
	 * @param pRequest
	 *            HTTP request
	 * @param pResponse
	 *            HTTP response
	 */
	protected void preCommitTransaction(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) {
		// do nothing by default
	}
	
	/**
	 * Template method that gets called after commiting the transaction. Allows subclasses to perform auxiliary processing
	 * prior to handing control back to the application thread.
	 * 
	 * @param pRequest
	 *            HTTP request
	 * @param pResponse
	 *            HTTP response
	 */
	protected void postCommitTransaction(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) {
		// do nothing by default.
	}

	/**
	 * Pre-processes the HTTP request, begins a transaction if one is to be ensured, and then passes control to
	 * {@link #serviceRESTRequest(DynamoHttpServletRequest, DynamoHttpServletResponse)} and to the next servlet in the pipeline.
	 * REST and runtime errors are sent to the client as an HTTP error, if the response is not yet committed, and logged. The transaction
	 * is always ended afterwards, rolling back if it has been marked for rollback.
	 * 
	 * @param pRequest
	 *            HTTP request
	 * @param pResponse
	 *            HTTP response
	 * @exception IOException
	 *                if an error occurs during IO processing
	 * @exception javax.servlet.ServletException
	 *                if an error occurs during processing
	 * @see atg.servlet.pipeline.PipelineableServletImpl#service(atg.servlet.DynamoHttpServletRequest,
	 *      atg.servlet.DynamoHttpServletResponse)
	 */
	public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) throws IOException, ServletException {
		// td stays null when ensureTransaction is false or when an exception occurs before the
		// demarcation object is created. The finally block checks for this.
		TransactionDemarcation td = null;
		try {
			PerformanceMonitor.startOperation("Execute REST Pipeline Servlet", getAbsoluteName());
			// Hook order matters. preCreateTransaction runs outside any transaction begun here,
			// and postCreateTransaction runs inside it.
			preCreateTransaction(pRequest, pResponse);
			if (isEnsureTransaction()) {
				td = new TransactionDemarcation();
				td.begin(getTransactionManager());
			}
			postCreateTransaction(pRequest, pResponse);
			serviceRESTRequest(pRequest, pResponse);
			// Passes control to the next servlet. All later servlets run inside this transaction
			// and this performance operation, so their unchecked exceptions are caught and
			// reported here.
			super.service(pRequest, pResponse);
		} catch (RestException ex) {
			// The finally block still calls endOperation after this cancel.
			PerformanceMonitor.cancelOperation("Execute REST Pipeline Servlet", getAbsoluteName());
			Throwable cause = ex.getCause();
			if (cause != null) {
				if (!pResponse.isCommitted()) {
					// sendError can only be used before the response is committed. Once output has
					// started, the error is only logged.
					pResponse.sendError(ex.getErrorCode(), ex.getMessage() + "\n" + cause.getMessage());
				}

				if (isLoggingError()) {
					logError("Error code: " + ex.getErrorCode() + "\n" + ex.getMessage() + "\n" + cause.getMessage(), ex);
				}
			} else {
				if (!pResponse.isCommitted()) {
					pResponse.sendError(ex.getErrorCode(), ex.getMessage());
				}

				if (isLoggingError()) {
					logError("Error code: " + ex.getErrorCode() + "\n" + ex.getMessage(), ex);
				}
			}
		} catch (RestRuntimeException ex) {
			// Handlers are tried in order, so a RestRuntimeException caught here never reaches the
			// generic RuntimeException handler below.
			PerformanceMonitor.cancelOperation("Execute REST Pipeline Servlet", getAbsoluteName());
			Throwable cause = ex.getCause();
			if (cause != null) {
				if (!pResponse.isCommitted() ) {
					pResponse.sendError(ex.getErrorCode(), ex.getMessage() + "\n" + cause.getMessage());
				}

				if (isLoggingError()) {
					logError("Error code: " + ex.getErrorCode() + "\n" + ex.getMessage() + "\n" + cause.getMessage(), ex);
				}
			} else {
				if (!pResponse.isCommitted()) {
					pResponse.sendError(ex.getErrorCode(), ex.getMessage());
				}

				if (isLoggingError()) {
					logError("Error code: " + ex.getErrorCode() + "\n" + ex.getMessage(), ex);
				}
			}
		} catch (RuntimeException ex) {
			// Exceptions with no error code of their own are reported as 500.
			PerformanceMonitor.cancelOperation("Execute REST Pipeline Servlet", getAbsoluteName());
			Throwable cause = ex.getCause();
			if (cause != null) {
				if(!pResponse.isCommitted()) {
					pResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.toString() + "\n" + cause.toString());
				}
				if (isLoggingError()) {
					logError("Error code: " + HttpServletResponse.SC_INTERNAL_SERVER_ERROR + "\n" + cause.toString(), ex);
				}
			} else {
				if(!pResponse.isCommitted()) {
					pResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.toString());
				}
				if (isLoggingError()) {
					logError("Error code: " + HttpServletResponse.SC_INTERNAL_SERVER_ERROR + "\n", ex);
				}
			}
		} catch (TransactionDemarcationException ex) {
			// IOException and ServletException are not caught here. They propagate to the caller,
			// but the finally block still ends the transaction.
			PerformanceMonitor.cancelOperation("Execute REST Pipeline Servlet", getAbsoluteName());
			Throwable cause = ex.getCause();
			if (cause != null) {
				if(!pResponse.isCommitted()) {
					pResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.toString() + "\n" + cause.toString());
				}
				if (isLoggingError()) {
					logError("Error code: " + HttpServletResponse.SC_INTERNAL_SERVER_ERROR + "\n" + cause.toString(), ex);
				}
			} else {
				if(!pResponse.isCommitted()) {
					pResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.toString());
				}
				if (isLoggingError()) {
					logError("Error code: " + HttpServletResponse.SC_INTERNAL_SERVER_ERROR + "\n", ex);
				}
			}
		} finally {
			try {
				preCommitTransaction(pRequest, pResponse);
				// The transaction rolls back only if the manager reports it as marked for
				// rollback. Otherwise it commits, even after an exception was handled above.
				if (isEnsureTransaction() && td != null) td.end(isTransactionMarkedAsRollback());
			} catch (TransactionDemarcationException exc) {
				if (isLoggingError()) logError(exc);
			} finally {
				// Runs even if ending the transaction threw, so subclass cleanup and the
				// performance operation end always happen.
				postCommitTransaction(pRequest, pResponse);
				PerformanceMonitor.endOperation("Execute REST Pipeline Servlet", getAbsoluteName());
			}
		}
	}

	/**
	 * @return <code>true</code> if the current transaction is marked for rollback. <code>false</code> otherwise. Will also return <code>false</code> if there are any
	 *         exceptions checking the status or if a transation manager has not been configured.
	 */
	protected boolean isTransactionMarkedAsRollback() {
		// Returns false when no manager is configured or when reading the status fails. In that
		// case the transaction commits.
		boolean isMarked = false;
		try {
			TransactionManager tm = getTransactionManager();
			if (tm != null) {
				int transactionStatus = tm.getStatus();
				if (transactionStatus == Status.STATUS_MARKED_ROLLBACK) {
					isMarked = true;
				}
			}
		} catch (SystemException exc) {
			if (isLoggingError())
				logError(exc);
		}
		return isMarked;
	}

	/**
	 * Takes the incoming request and services it. It will currently only process the request if the URI is one that this servlet can process.
	 * <p>
	 * We currently only process requests for the following contexts:
	 * <ul>
	 * <li><code>/bean</code> -> This context performs operations directly on the {@link atg.rest.util.ComponentResolver} that this instance is configured with.
	 * <li><code>/repository</code> -> This context performs operations on the {@link atg.repository.Repository} that the incomming request is targeting, as specified by the resolver.
	 * </ul>
	 * 
	 * @param pRequest
	 *            HTTP request
	 * @param pResponse
	 *            HTTP response
	 * @exception IOException
	 *                if an error occurs during IO processing
	 * @exception javax.servlet.ServletException
	 *                if an error occurs during processing
	 * @exception atg.rest.RestException
	 *                if an error occurs while servicing the HTTP request
	 */
	public void serviceRESTRequest(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) throws RestException, IOException,
			ServletException {
		// first of all, let's determine if we need to process the request
		if (isLoggingDebug()) logDebug("Received REST web service request: " + pRequest.getPathInfo());

		// verify if the right servlet is handling the request
		if (!StringUtils.isBlank(getRequiredServletPrefix())) {
			String servletPath = (String) pRequest.getAttribute(RestPipelineServlet.SERVLET_PATH);
			// A path shorter than the prefix cannot start with it. This check also keeps the
			// substring below in range.
			if (StringUtils.isBlank(servletPath) || servletPath.length() < getRequiredServletPrefix().length()) {
				// if the servlet path is blank, then we probably are a rest web service request
				// but we are missing what kind of request we are (bean or repository) so lets
				// pass control to the next servlet
				if (isLoggingDebug()) {
					logDebug("Request for " + pRequest.getPathInfo() + " does not start with " + getRequiredServletPrefix() + ". Passing to next servlet.");
				}
				// Returning skips processing only for this servlet. service() still passes the
				// request on to the next servlet.
				return;
			}

			// The comparison ignores case, so "/Bean/x" matches the prefix "/bean".
			String servletPathPrefix = servletPath.substring(0, getRequiredServletPrefix().length());
			if (!servletPathPrefix.equalsIgnoreCase(getRequiredServletPrefix())) {
				// the right servlet doesn't handle this request
				if (isLoggingDebug()) {
					logDebug("Request for " + pRequest.getPathInfo() + " does not start with " + getRequiredServletPrefix() + ". Passing to next servlet.");
				}
				return;
			}
		}

		RestProcessor processor = getRestProcessor();
		if (processor != null) {
			// This can be an override of the real HTTP method; see getMethod.
			String method = getMethod(pRequest);

			if (method.equalsIgnoreCase("GET")) {
				try {
					PerformanceMonitor.startOperation("Execute REST GET Request", this.getAbsoluteName());
					processor.doRESTGet(pRequest, pResponse);
				} finally {
					PerformanceMonitor.endOperation("Execute REST GET Request", this.getAbsoluteName());
				}
			} else if (method.equalsIgnoreCase("PUT")) {
				try {
					PerformanceMonitor.startOperation("Execute REST PUT Request", this.getAbsoluteName());
					processor.doRESTPut(pRequest, pResponse);
				} finally {
					PerformanceMonitor.endOperation("Execute REST PUT Request", this.getAbsoluteName());
				}
			} else if (method.equalsIgnoreCase("POST")) {
				try {

					// let's check to see if there is a control parameter called atg-rest-view in case
					// this POST call has nothing to do with a form, but instead the client wants to retrieve
					// the JSON for this bean.  This works fine in all cases except those cases when the client
					// is asking to get a view for an arbitrary expression that does not evaluate
					// to something real...such as a service method that returns a value.  In this case, the
					// JSON view will not be generated for the result, so we can't use the atg-rest-view
					// control feature in this case.
					boolean value = false;
					// The flag is honored only when it is a String. Boolean.valueOf is true only
					// for "true" in any case, so any other value keeps the POST behavior.
					Map<String, Object> controlParams = ParameterContext.getParameterContext().getControlParameters();
					if (controlParams != null && controlParams.get(ParameterContext.VIEW) != null) {
						Object obj = controlParams.get(ParameterContext.VIEW);
						if (obj instanceof String) value = Boolean.valueOf((String) obj);
					}

					// A POST turned into a GET is still timed under the POST operation name.
					PerformanceMonitor.startOperation("Execute REST POST Request", this.getAbsoluteName());
					if (value)
						processor.doRESTGet(pRequest, pResponse);
					else
						processor.doRESTPost(pRequest, pResponse);
				} finally {
					PerformanceMonitor.endOperation("Execute REST POST Request", this.getAbsoluteName());
				}
			} else if (method.equalsIgnoreCase("DELETE")) {
				try {
					PerformanceMonitor.startOperation("Execute REST DELETE Request", this.getAbsoluteName());
					processor.doRESTDelete(pRequest, pResponse);
				} finally {
					PerformanceMonitor.endOperation("Execute REST DELETE Request", this.getAbsoluteName());
				}
			} else {
				// Any other method, such as HEAD or an unrecognized override, ends in a
				// ServletException. That exception passes out of service() uncaught.
				throw new ServletException(Messages.getString("RestPipelineServlet.UnsupportedMethodType") + method);
			}
		} else {
			throw new ServletException(Messages.getString("RestPipelineServlet.RestProcessorIsNull"));
		}
	}

	/**
	 * This method allows us to figure out what type of HTTP method a client really wants to invoke on the server.
	 * </p>
	 * You cannot anticipate what kind of HTTP calls your network will allow, especially if you using a proxy. Because of this limitation, the REST APIs will allow you
	 * to call POST and then specify what <code>method</code> you really want to call via the HTTP request parameters.
	 * 
	 * @param pRequest
	 *            the incoming http request
	 * @return the method to be called
	 */
	public String getMethod(DynamoHttpServletRequest pRequest) {
		// Only a POST can be overridden, and a blank parameter is ignored. For example, POST with
		// atg-rest-http-method=DELETE is dispatched as DELETE. The value is not checked here
		// beyond the method dispatch.
		String method = pRequest.getMethod();

		if ("POST".equalsIgnoreCase(method)) {
			String requestedMethod = (String) ParameterContext.getParameterContext().getParameter(ParameterContext.HTTP_METHOD);
			if (!StringUtils.isBlank(requestedMethod)) {
				method = requestedMethod;
			}
		}
		return method;
	}
}
