// Stand-in for the framework's atg.servlet.pipeline.PipelineableServletImpl, written from the REST module's calls: a component servlet that passes each request to its next servlet.
package atg.servlet.pipeline;

import atg.nucleus.GenericService;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.ServletUtil;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class PipelineableServletImpl extends GenericService implements Servlet {
    private Servlet mNextServlet;
    private ServletConfig mServletConfig;

    public Servlet getNextServlet() {
        return mNextServlet;
    }

    public void setNextServlet(Servlet pNextServlet) {
        mNextServlet = pNextServlet;
    }

    public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
        throws IOException, ServletException {
        Servlet next = getNextServlet();
        if (next instanceof PipelineableServletImpl)
            ((PipelineableServletImpl) next).service(pRequest, pResponse);
        else if (next != null)
            next.service(pRequest, pResponse);
    }

    public void service(ServletRequest pRequest, ServletResponse pResponse) throws IOException, ServletException {
        service(ServletUtil.getDynamoRequest(pRequest), ServletUtil.getDynamoResponse(pRequest, pResponse));
    }

    public void init(ServletConfig pServletConfig) throws ServletException {
        mServletConfig = pServletConfig;
    }

    public ServletConfig getServletConfig() {
        return mServletConfig;
    }

    public String getServletInfo() {
        return getAbsoluteName();
    }

    public void destroy() {
    }
}
