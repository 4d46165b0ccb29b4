package atg.rest.servlet;

import atg.core.util.StringUtils;
import atg.nucleus.ServiceException;
import atg.rest.Messages;
import atg.rest.RestConfiguration;
import atg.rest.RestException;
import atg.rest.util.BeanURI;
import atg.rest.util.ParameterContext;
import atg.rest.util.ParsedURI;
import atg.rest.util.RepositoryURI;
import atg.service.perfmonitor.PerformanceMonitor;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * This servlet is the head of the pipeline of servlets that process REST web service requests.
 * <p>
 * Subclasses or the components that reference this class should configure the following:
 * <ul>
 * <li>transactionManager set to the desired TransactionManager instance.</li>
 * <li>next-servlet set to the REST servlet that will handle the actual processing if the request is for a supported component</li>
 * </ul>
 */
public class HeadRestServlet extends RestPipelineServlet {

	public static String CLASS_VERSION = "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/servlet/HeadRestServlet.java#2 $$Change: 651448 $";

	@Override
	protected void postCreateTransaction(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) throws RestException,IOException {
		// Runs after the transaction begins and before serviceRESTRequest. Every servlet later in
		// the chain reads request parameters through ParameterContext.getParameterContext(),
		// including getMethod and the POST atg-rest-view check, so the context must exist before
		// any of them run.
		ParameterContext.create(pRequest, pResponse);
	}
	
	/**
	 * Called prior to committing a transaction.  Cleans out the parameter context since all parameters are obtained from the current thread, and
	 * since threads are reused for other, non-REST requests, we need to make sure the parameter context is clear for the next request on the thread.
	 * 
	 * @see atg.rest.servlet.RestPipelineServlet#preCommitTransaction(atg.servlet.DynamoHttpServletRequest, atg.servlet.DynamoHttpServletResponse)
	 */
	protected void preCommitTransaction(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) {
		// The base service() calls this from its finally block, before the transaction ends. The
		// context is therefore cleared even when processing throws or fails.
		ParameterContext.clearParameterContext();
	}
	
	/**
     * Sets up a performance monitor transaction. Invokes <code>serviceRESTRequest()</code> and then passes
     * control to the next servlet in the pipeline.
     * <p>
     *
     * @param pRequest
     *            HTTP request
     * @param pResponse
     *            HTTP response
     * @exception IOException
     *                if an error occurs during IO processing
     * @exception javax.servlet.ServletException
     *                if an error occurs during processing
     */
	public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) throws IOException, ServletException {
		try {
			// This operation wraps the whole pipeline, including every later servlet that
			// super.service reaches. It is ended in finally, so start and end stay paired even
			// when an exception escapes.
			PerformanceMonitor.startOperation("Service REST Request", pRequest.getRequestURI());
			super.service(pRequest, pResponse);
		} finally {
			PerformanceMonitor.endOperation("Service REST Request", pRequest.getRequestURI());
		}
	}

	/**
	 * Parse the incoming servlet path and store the valid servlet path in the request along with a BeanURI or RepositoryURI representing the incoming
	 * URI. Configure with all of the supported servlet paths that a REST request can originate from. Currently, <code>/bean</code> and
	 * <code>/repository</code>. Using this information, selects the next REST servlet in the pipeline that will handle processing the HTTP operation
	 * (GET/PUT/POST/DELETE).
	 * 
	 * @see atg.rest.servlet.RestPipelineServlet#serviceRESTRequest(atg.servlet.DynamoHttpServletRequest,
	 *      atg.servlet.DynamoHttpServletResponse)
	 */
	public void serviceRESTRequest(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) throws IOException, ServletException,
			RestException {
		if (isLoggingDebug()) {
			logDebug("Rest request received: " + pRequest.getRequestURIWithQueryString());
			logDebug("Rest servlet path: " + pRequest.getServletPath());
			logDebug("Servlet context path: " + pRequest.getContextPath());
		}

		ParsedURI parsedURI = null;
		RestPipelineServlet servlet = this;
		// Walks the chain starting after this servlet. The first servlet whose prefix matches
		// wins, because of the break below. Every servlet in the chain must be a
		// RestPipelineServlet, or the cast fails.
		while ((servlet = (RestPipelineServlet) servlet.getNextServlet()) != null) {
			String prefix = servlet.getRequiredServletPrefix();
			// A servlet with no prefix is not chosen here. Its own serviceRESTRequest skips the
			// prefix check and handles any path.
			if (StringUtils.isBlank(prefix)) {
				continue;
			}

			String servletPath = pRequest.getServletPath();
			if (StringUtils.isBlank(servletPath)) {
				// since we are handling multiple REST APIs, we need to get rid of the "/rest" contextRoot
				// we also need to determine the servletPath in order for us to figure out which API this
				// request is actually calling.  See getRequiredServletPrefix()
				String pathInfo = pRequest.getPathInfo();
				// Takes the first path segment as the servlet path. For example, "/bean/atg/Foo"
				// gives indexOf('/', 1) = 5, so the servlet path is "/bean". "/bean" with no
				// second slash is used whole.
				if (pathInfo != null && pathInfo.trim().length() >= 2) {
					int index = pathInfo.indexOf('/', 1);
					servletPath = index < 0 ? pathInfo : pathInfo.substring(0, index);
					// PATH_INFO is stored only when the servlet path was derived from the path
					// info.
					pRequest.setAttribute(RestPipelineServlet.PATH_INFO, pathInfo);
				}
			}

			// This match is case-sensitive, while the check in serviceRESTRequest ignores case.
			if (!servletPath.startsWith(prefix))
				continue;

			// The SERVLET_PATH and PARSED_URI attributes are what later servlets read to decide
			// whether to process the request.
			pRequest.setAttribute(RestPipelineServlet.SERVLET_PATH, servletPath);
			// For a prefix other than the bean or repository path, parsedURI stays null and the
			// attribute below is set to null.
			if (prefix.equalsIgnoreCase(RestPipelineServlet.BEAN_SERVLET_PATH)) {
				parsedURI = new BeanURI(RestConfiguration.getRestConfiguration().getDefaultComponentResolver(), pRequest, prefix);
			} else if (prefix.equalsIgnoreCase(RestPipelineServlet.REPOSITORY_SERVLET_PATH)) {
				parsedURI = new RepositoryURI(RestConfiguration.getRestConfiguration().getDefaultComponentResolver(), pRequest, prefix);
			}

			// If there is more than one servlet that can process this request,
			// add some logic that figures out which should be chosen. Such as
			// an error code in the RestException that is thrown
			pRequest.setAttribute(RestPipelineServlet.PARSED_URI, parsedURI);
			break;
		}
	}

	@Override
	public void doStartService() throws ServiceException {
		if (isLoggingInfo()) {
			logInfo(Messages.getString("HeadRestServlet.Initialized"));
		}
	}
}
