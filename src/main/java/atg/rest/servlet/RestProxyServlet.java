/*
 * Forwards every request to a servlet component found by name in the global Nucleus. The name
 * comes from the required "proxiedServlet" init parameter read in init(). The first service call
 * resolves and caches the component, and each call hands it Dynamo request and response objects.
 */
package atg.rest.servlet;

import atg.core.util.StringUtils;
import atg.nucleus.Nucleus;
import atg.rest.Messages;
import atg.servlet.ServletUtil;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

/**
 * Servlet that delegates any request to another servlet instance.
 * 
 */
public class RestProxyServlet extends HttpServlet {

	public static String CLASS_VERSION = "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/servlet/RestProxyServlet.java#2 $$Change: 651448 $";

	/**
	 * Resolved lazily on the first request and then reused; it stays null until a lookup succeeds,
	 * so a failed lookup is retried on the next request.
	 */
	private Servlet mProxiedServletComponent = null;

	private String mProxiedServlet = null;

	public String getProxiedServlet() {
		return mProxiedServlet;
	}

	public void setProxiedServlet(String pProxiedServlet) {
		this.mProxiedServlet = pProxiedServlet;
	}

	public void init() throws ServletException {
		String value = getServletConfig().getInitParameter("proxiedServlet");
		if (!StringUtils.isBlank(value)) {
			this.setProxiedServlet(value);
		} else {
			// A blank or missing parameter fails initialization instead of leaving the error for
			// the first request.
			throw new ServletException(Messages.getString("RestProxyServlet.ProxiedServletNotConfigured"));
		}
	}

	public void service(ServletRequest pRequest, ServletResponse pResponse) throws IOException, ServletException {
		if ( mProxiedServletComponent == null )
		{
			if( StringUtils.isBlank(getProxiedServlet()) ) {
				throw new ServletException(Messages.getString("RestProxyServlet.ProxiedServletNotConfigured"));
			} 

			mProxiedServletComponent = (Servlet) Nucleus.getGlobalNucleus().resolveName(getProxiedServlet());
			if( mProxiedServletComponent == null ) {
				throw new ServletException(Messages.getString("RestProxyServlet.ProxiedServletNotConfigured"));
			}
		}
		
		mProxiedServletComponent.service(ServletUtil.getDynamoRequest(pRequest),
				ServletUtil.getDynamoResponse(pRequest, pResponse));
	}
}
