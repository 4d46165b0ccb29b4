/*
 * Security settings for one method of a component, adding a signature string to the name,
 * component, secure flag and ACL handling of its base class. The static create factory is the
 * public way to build one, and it rewraps a security failure from the constructor as an
 * initialization exception. toString reports the component, the method name and the signature.
 */
package atg.rest.security;

import atg.rest.RestInitializationException;
import atg.security.SecurityConfiguration;

public class MethodSecurityConfiguration
  extends RestSecurityConfiguration
{
  public static final String CLASS_VERSION = 
    "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/security/MethodSecurityConfiguration.java#2 $$Change: 651448 $"; //$NON-NLS-1$
   
  //-------------------------------------
  // property: signature
  //-------------------------------------
  private String mSignature;
   
  public String getSignature(){
    return mSignature;
  }
   
  public void setSignature(String pSignature){
    mSignature = pSignature;
  }
  
  public static MethodSecurityConfiguration create(
    String pName,
    String pSignature,
    String pComponent,
    boolean pSecure,
    String pAcl,
    SecurityConfiguration pSecurityConfiguration)
    throws RestInitializationException 
  {
    try {
      return new MethodSecurityConfiguration(pName, pSignature, pComponent, pSecure, pAcl, pSecurityConfiguration);
    }
    catch (atg.security.SecurityException e) {
      throw new RestInitializationException(e);
    }
  }
  
  protected MethodSecurityConfiguration(
    String pName,
    String pSignature,
    String pComponent,
    boolean pSecure,
    String pAcl,
    SecurityConfiguration pSecurityConfiguration)
    throws atg.security.SecurityException
  {
    // The base constructor parses the ACL before the signature is set, so a parse failure throws
    // here and no instance is returned.
    super(pName, pComponent, pSecure, pAcl, pSecurityConfiguration);
    setSignature(pSignature);
  }
  
  //-------------------------------------
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("MethodSecurityConfiguration["); //$NON-NLS-1$
    builder.append("component="); //$NON-NLS-1$
    builder.append(getComponent());
    builder.append(","); //$NON-NLS-1$
    builder.append("method="); //$NON-NLS-1$
    // getName holds the method name here, as passed to the base constructor.
    builder.append(getName());
    builder.append(","); //$NON-NLS-1$
    builder.append("signature="); //$NON-NLS-1$
    builder.append(getSignature());
    builder.append("]"); //$NON-NLS-1$
    return builder.toString();
  }
}
