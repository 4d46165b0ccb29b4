/*
 * Holds the security settings for one component and groups per-property and per-method settings
 * under it, each kept in its own hash map keyed by name. Instances are built through the static
 * create factory, which turns a security failure from the constructor into an initialization
 * exception. The package-private add methods build a child entry through that child's own factory
 * and store it, so code in the same package fills the maps after the component entry exists. The
 * public getters then look entries up by name and return null when none was added.
 */
package atg.rest.security;

import atg.rest.RestInitializationException;
import atg.security.SecurityConfiguration;

import java.util.HashMap;
import java.util.Map;

public class ComponentSecurityConfiguration
  extends RestSecurityConfiguration
{
  public static final String CLASS_VERSION = 
    "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/security/ComponentSecurityConfiguration.java#2 $$Change: 651448 $"; //$NON-NLS-1$
 
  //-------------------------------------
  // property: parentType
  //-------------------------------------
  private boolean mParentType = false;
   
  public boolean isParentType(){
    return mParentType;
  }
   
  public void setParentType(boolean pParentType){
    mParentType = pParentType;
  }
   
  //-------------------------------------
  // property: propertySecurityConfigurations
  //-------------------------------------
  private Map<String, PropertySecurityConfiguration> mPropertySecurityConfigurations = 
    new HashMap<String, PropertySecurityConfiguration>();
   
  /**
   * Returns the map field itself, so callers can change the stored entries directly.
   */
  public Map<String, PropertySecurityConfiguration> getPropertySecurityConfigurations(){
    return mPropertySecurityConfigurations;
  }
   
  //-------------------------------------
  // property: methodSecurityConfigurations
  //-------------------------------------
  private Map<String, MethodSecurityConfiguration> mMethodSecurityConfigurations = 
    new HashMap<String, MethodSecurityConfiguration>();
   
  public Map<String, MethodSecurityConfiguration> getMethodSecurityConfigurations(){
    return mMethodSecurityConfigurations;
  }
  
  public static ComponentSecurityConfiguration create(
    String pComponent,
    boolean pSecure,
    String pAcl,
    SecurityConfiguration pSecurityConfiguration)
    throws RestInitializationException 
  {
    try {
      return new ComponentSecurityConfiguration(pComponent, pSecure, pAcl, pSecurityConfiguration);
    }
    catch (atg.security.SecurityException e) {
      throw new RestInitializationException(e);
    }
  }
  
  protected ComponentSecurityConfiguration(
    String pComponent,
    boolean pSecure,
    String pAcl,
    SecurityConfiguration pSecurityConfiguration)
    throws atg.security.SecurityException
  {
    // The component path is passed as both name and component, so getName and getComponent agree
    // for a component-level entry.
    super(pComponent, pComponent, pSecure, pAcl, pSecurityConfiguration);
  }

  void addPropertySecurityConfiguration(
    String pName,
    String pComponent,
    boolean pSecure,
    String pAcl,
    SecurityConfiguration pSecurityConfiguration)
    throws RestInitializationException
  {
    PropertySecurityConfiguration prop = PropertySecurityConfiguration.create(pName, pComponent, pSecure, pAcl, pSecurityConfiguration);
    // A second add under the same name replaces the earlier entry because HashMap.put overwrites;
    // if create throws, nothing is stored.
    getPropertySecurityConfigurations().put(pName, prop);     
  }

  public PropertySecurityConfiguration getPropertySecurityConfiguration(String pName){
    return getPropertySecurityConfigurations().get(pName);
  }

  void addMethodSecurityConfiguration(
    String pName,
    String pSignature,
    String pComponent,
    boolean pSecure,
    String pAcl,
    SecurityConfiguration pSecurityConfiguration)
    throws RestInitializationException 
  {
    MethodSecurityConfiguration method = MethodSecurityConfiguration.create(
      pName, 
      pSignature,
      pComponent, 
      pSecure, 
      pAcl, 
      pSecurityConfiguration);
    // Entries are keyed by method name only and the signature lives inside the entry, so two
    // entries added under one name leave just the later one.
    getMethodSecurityConfigurations().put(pName, method);     
  }

  public MethodSecurityConfiguration getMethodSecurityConfiguration(String pMethod){
    return getMethodSecurityConfigurations().get(pMethod);
  }

  //-------------------------------------
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("ComponentSecurityConfiguration["); //$NON-NLS-1$
    builder.append("component="); //$NON-NLS-1$
    builder.append(getComponent());
    builder.append("]"); //$NON-NLS-1$
    return builder.toString();
  }

}
