// Stand-in for the framework's atg.security.UserAuthenticator, written from the REST module's calls: appears only in request signatures.
package atg.security;

public interface UserAuthenticator {
}
