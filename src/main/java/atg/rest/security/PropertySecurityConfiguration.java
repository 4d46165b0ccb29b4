/*
 * Security settings for one property of a component, with no state beyond its base class; the
 * inherited name holds the property name. The static create factory builds an instance and rewraps
 * any security failure from ACL parsing as an initialization exception, and toString reports the
 * component and the property.
 */
package atg.rest.security;

import atg.rest.RestInitializationException;
import atg.security.SecurityConfiguration;

public class PropertySecurityConfiguration
  extends RestSecurityConfiguration
{
  public static final String CLASS_VERSION = 
    "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/security/PropertySecurityConfiguration.java#2 $$Change: 651448 $"; //$NON-NLS-1$
  
  public static PropertySecurityConfiguration create(
    String pName,
    String pComponent,
    boolean pSecure,
    String pAcl,
    SecurityConfiguration pSecurityConfiguration)
    throws RestInitializationException 
  {
    try {
      return new PropertySecurityConfiguration(pName, pComponent, pSecure, pAcl, pSecurityConfiguration);
    }
    catch (atg.security.SecurityException e) {
      throw new RestInitializationException(e);
    }
  }
  
  protected PropertySecurityConfiguration(
    String pName,
    String pComponent,
    boolean pSecure,
    String pAcl,
    SecurityConfiguration pSecurityConfiguration)
    throws atg.security.SecurityException
  {
    // The base constructor handles the name, component, secure flag and ACL string, and parses the
    // ACL against the given security configuration.
    super(pName, pComponent, pSecure, pAcl, pSecurityConfiguration);
  }
  
  //-------------------------------------
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("PropertySecurityConfiguration["); //$NON-NLS-1$
    builder.append("component="); //$NON-NLS-1$
    builder.append(getComponent());
    builder.append(","); //$NON-NLS-1$
    builder.append("property="); //$NON-NLS-1$
    builder.append(getName());
    builder.append("]"); //$NON-NLS-1$
    return builder.toString();
  }

}
