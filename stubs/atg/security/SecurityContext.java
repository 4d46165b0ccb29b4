// Stand-in for the framework's atg.security.SecurityContext, written from the REST module's calls: the security configuration of a secured object; the caller is always the principal "anonymous" (sign-in is not rebuilt).
package atg.security;

public class SecurityContext {
    public static final String ANONYMOUS = "anonymous";

    private final SecurityConfiguration mSecurityConfiguration;
    private final Object mSecuredObject;

    public SecurityContext(SecurityConfiguration pSecurityConfiguration, Object pSecuredObject) {
        mSecurityConfiguration = pSecurityConfiguration;
        mSecuredObject = pSecuredObject;
    }

    public SecurityConfiguration getSecurityConfiguration() {
        return mSecurityConfiguration;
    }

    public Object getSecuredObject() {
        return mSecuredObject;
    }

    // The principal the current caller acts as.
    public String getPrincipal() {
        return ANONYMOUS;
    }
}
