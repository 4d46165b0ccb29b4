/*
 * Base secured object for REST security entries: it stores a name, a component path, a secure flag
 * and a security configuration, and guards access with an ACL parsed from a string. The
 * constructor sets every field, builds a security context over the configuration and this object,
 * then installs the parsed ACL. setAcl later replaces the ACL using the stored configuration.
 * hasAccess checks the secure flag, then whether an ACL is present, and only then defers to the
 * inherited ACL check.
 */
package atg.rest.security;

import atg.security.AccessControlList;
import atg.security.AccessRight;
import atg.security.GenericSecuredObject;
import atg.security.SecurityConfiguration;
import atg.security.SecurityContext;

import java.io.Serializable;

public class RestSecurityConfiguration
  extends GenericSecuredObject
  implements Serializable
{
  public static final String CLASS_VERSION = 
    "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/security/RestSecurityConfiguration.java#2 $$Change: 651448 $"; //$NON-NLS-1$
  
  //-------------------------------------
  // property: secure
  //-------------------------------------
  private boolean mSecure = true;
   
  public void setSecure(boolean pSecure){
    mSecure = pSecure;
  }
   
  public boolean isSecure(){
    return mSecure;
  }
  //-------------------------------------
  // property: component
  //-------------------------------------
  private String mComponent = null;
    
  public void setComponent(String pComponent){
    mComponent = pComponent;
  }
    
  public String getComponent(){
    return mComponent;
  }
  
  //-------------------------------------
  // property: name
  //-------------------------------------
  private String mName;
    
  public void setName(String pName){
    mName = pName;
  }
    
  public String getName(){
    return mName;
  }

  //-------------------------------------
  // property: securityConfiguration
  //-------------------------------------
  private transient SecurityConfiguration mSecurityConfiguration = null;

  public void setSecurityConfiguration(SecurityConfiguration pSecurityConfiguration){
    mSecurityConfiguration = pSecurityConfiguration;
  }

  public SecurityConfiguration getSecurityConfiguration(){
     return mSecurityConfiguration;
  }
  //-------------------------------------
  public RestSecurityConfiguration(
    String pName,
    String pComponent,
    boolean pSecure,
    String pAcl,
    SecurityConfiguration pSecurityConfiguration)
    throws atg.security.SecurityException
  {
    setName(pName);
    setComponent(pComponent);
    setSecure(pSecure);
    setSecurityConfiguration(pSecurityConfiguration);
    setSecurityContext(new SecurityContext(pSecurityConfiguration, this));
    AccessControlList acl = null;
    // A null ACL string leaves the ACL null, which makes hasAccess deny every right while secure
    // is true.
    if (pAcl != null)
      acl = AccessControlList.parse(pAcl, pSecurityConfiguration);
    unsecuredSetAccessControlList(acl);
  }
  
  //-------------------------------------
  public void setAcl(String pAcl)
    throws atg.security.SecurityException
  {
    AccessControlList acl = null;
    if (pAcl != null)
      acl = AccessControlList.parse(pAcl, mSecurityConfiguration);
    unsecuredSetAccessControlList(acl);
  }

  
  public boolean hasAcl(){
    // mAcl is inherited from the base secured object, not declared here.
    return mAcl != null;
  }
  
  //-------------------------------------
  /**
   * Unsecured configurations always grant access; secured ones without an ACL never do.
   **/
  @Override
  public boolean hasAccess(AccessRight pRight)
    throws atg.security.SecurityException
  {
    if (!isSecure())
      return true;
    if (!hasAcl())
      return false;
    // Reached only when secure is true and an ACL is set, so the inherited ACL check decides for
    // the given right.
    return super.hasAccess(pRight);
  }

  //-------------------------------------
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("PropertySecurityConfiguration["); //$NON-NLS-1$
    builder.append("component="); //$NON-NLS-1$
    builder.append(getComponent());
    builder.append("]"); //$NON-NLS-1$
    return builder.toString();
  }


}
