// Stand-in for the framework's atg.nucleus.ServiceException, written from the REST module's calls: a component failed to start or stop.
package atg.nucleus;

public class ServiceException extends Exception {
    public ServiceException(String pMessage) {
        super(pMessage);
    }

    public ServiceException(Throwable pCause) {
        super(pCause);
    }
}
