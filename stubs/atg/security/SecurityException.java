// Stand-in for the framework's atg.security.SecurityException, written from the REST module's calls: a checked security failure.
package atg.security;

public class SecurityException extends Exception {
    public SecurityException(String pMessage) {
        super(pMessage);
    }
}
