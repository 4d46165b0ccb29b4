// Stand-in for the framework's atg.servlet.ServletUtil, written from the REST module's calls: wraps container requests/responses in Dynamo ones and binds them to the serving thread.
package atg.servlet;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletUtil {
    private static final ThreadLocal<DynamoHttpServletRequest> sCurrentRequest = new ThreadLocal<DynamoHttpServletRequest>();
    private static final ThreadLocal<DynamoHttpServletResponse> sCurrentResponse = new ThreadLocal<DynamoHttpServletResponse>();

    public static DynamoHttpServletRequest getCurrentRequest() {
        return sCurrentRequest.get();
    }

    public static DynamoHttpServletResponse getCurrentResponse() {
        return sCurrentResponse.get();
    }

    public static DynamoHttpServletRequest getDynamoRequest(ServletRequest pRequest) {
        if (pRequest instanceof DynamoHttpServletRequest)
            return (DynamoHttpServletRequest) pRequest;
        DynamoHttpServletRequest request = new DynamoHttpServletRequest();
        request.setRequest((HttpServletRequest) pRequest);
        sCurrentRequest.set(request);
        return request;
    }

    // Wraps the response and binds it to the thread; the Dynamo request made for pRequest is linked to it.
    public static DynamoHttpServletResponse getDynamoResponse(ServletRequest pRequest, ServletResponse pResponse) {
        if (pResponse instanceof DynamoHttpServletResponse)
            return (DynamoHttpServletResponse) pResponse;
        DynamoHttpServletResponse response = new DynamoHttpServletResponse();
        response.setResponse((HttpServletResponse) pResponse);
        DynamoHttpServletRequest request = pRequest instanceof DynamoHttpServletRequest
            ? (DynamoHttpServletRequest) pRequest : sCurrentRequest.get();
        if (request != null && (request == pRequest || request.getRequest() == pRequest)) {
            request.setResponse(response);
            response.setRequest(request);
        }
        sCurrentResponse.set(response);
        return response;
    }
}
