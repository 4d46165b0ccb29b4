// Stand-in for the framework's atg.beans.PropertyNotFoundException, written from the REST module's calls: thrown when a bean, map or item has no such property.
package atg.beans;

public class PropertyNotFoundException extends Exception {
    public PropertyNotFoundException(String pMessage) {
        super(pMessage);
    }

    public PropertyNotFoundException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
