// Stand-in for the framework's atg.security.GenericSecuredObject, written from the REST module's calls: an object guarded by an ACL, checked for the current principal.
package atg.security;

public class GenericSecuredObject {
    protected AccessControlList mAcl;
    private SecurityContext mSecurityContext;

    public void setSecurityContext(SecurityContext pSecurityContext) {
        mSecurityContext = pSecurityContext;
    }

    public SecurityContext getSecurityContext() {
        return mSecurityContext;
    }

    protected void unsecuredSetAccessControlList(AccessControlList pAcl) {
        mAcl = pAcl;
    }

    public boolean hasAccess(AccessRight pRight) throws SecurityException {
        if (mAcl == null)
            return false;
        String principal = mSecurityContext == null ? SecurityContext.ANONYMOUS : mSecurityContext.getPrincipal();
        return mAcl.hasAccess(principal, pRight);
    }
}
