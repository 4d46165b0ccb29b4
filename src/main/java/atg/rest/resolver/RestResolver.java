package atg.rest.resolver;

import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;
import atg.nucleus.naming.ComponentName;
import atg.rest.RestConfiguration;
import atg.rest.filtering.FilteringManager;
import atg.servlet.DynamoHttpServletRequest;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class RestResolver
  extends GenericService
  implements ComponentResolver
{
    
  public static String CLASS_VERSION = 
    "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/resolver/RestResolver.java#2 $$Change: 651448 $";
    
  // keep a ref to the global nucleus
  private Nucleus mGlobalNucleus = null;
  public Nucleus getGlobalNucleus(){
      return mGlobalNucleus;
  }
  private void setGlobalNucleus(Nucleus pGlobalNucleus) {
      mGlobalNucleus = pGlobalNucleus;
  }
  
  // property: restConfiguration
  // the RestConfiguration
  private RestConfiguration mRestConfiguration = null;

  /**
   * Finds a given component within the ATG environment
   */

  @Override
  public Object findComponent(Object pIdentifier, Object... pDynamoRequest) {
    // lookup nucleus first
    Object component = lookupNucleusComponent(pIdentifier, pDynamoRequest);
    if (component != null)
      return component;
    component = lookupFilteredComponent(pIdentifier, pDynamoRequest);
    if (component != null)
      return component;
    // resort to jndi lookup
    component = lookupJNDIComponent(pIdentifier, pDynamoRequest);
    return component;
  }

  /**
   * Lookup a component using the Nucleus name Resolution process.
   * @param pIdentifier Identifier for the component in the form of a String path or
   * a ComponentName
   * @param pDynamoRequest Current Dynamo Request (should be a DynamoHttpServletRequest)
   * @return Component that matches the specified name, when found; returns null, when not found
   */
  protected Object lookupNucleusComponent(Object pIdentifier, Object... pDynamoRequest) {
    // Only a DynamoHttpServletRequest in the first slot scopes the lookup to the request; anything
    // else falls back to the global Nucleus.
    Object component = null;
    if (pDynamoRequest != null &&
        pDynamoRequest.length > 0 &&
        pDynamoRequest[0] instanceof DynamoHttpServletRequest) {
      DynamoHttpServletRequest req = (DynamoHttpServletRequest)pDynamoRequest[0];
      // Identifiers that are neither String nor ComponentName resolve to null here.
      if (pIdentifier instanceof String) {
        component = req.resolveName((String)pIdentifier);
      }
      else if (pIdentifier instanceof ComponentName) {
        component = req.resolveName((ComponentName)pIdentifier);
      }
    }
    else {
      if (pIdentifier instanceof String) {
          // The global Nucleus is fetched lazily and cached; if it is still null, the lookup
          // yields null and is retried on the next call.
          if (getGlobalNucleus() == null){
              setGlobalNucleus(Nucleus.getGlobalNucleus());
          }
          if (getGlobalNucleus() != null){
              component = getGlobalNucleus().resolveName((String)pIdentifier);
          }
      }
      else if (pIdentifier instanceof ComponentName) {
          if (getGlobalNucleus() == null){
              setGlobalNucleus(Nucleus.getGlobalNucleus());
          }
          if (getGlobalNucleus() != null){
              component = getGlobalNucleus().resolveName((ComponentName)pIdentifier);
          }
      }
    }
    return component;
  }

  /**
   * Lookup a component through the filtering manager of the REST configuration.
   * @return the filtered component, or null when none is found
   */
  protected Object lookupFilteredComponent(Object pIdentifier, Object... pDynamoRequest) {
    Object component = null;
    // The configuration is fetched once and reused; a null result from getRestConfiguration would
    // fail on the next line.
    if (mRestConfiguration == null){
        mRestConfiguration = RestConfiguration.getRestConfiguration();
    }
    FilteringManager filteringManager = mRestConfiguration.getFilteringManager();
    if (filteringManager == null) {
      return null;
    }
    if (pIdentifier instanceof String) {
      component = filteringManager.getFilteredComponent((String)pIdentifier);
    }
    else if (pIdentifier instanceof ComponentName) {
      // The filtering manager is keyed by name, so a ComponentName is reduced to its name string.
      component = filteringManager.getFilteredComponent(((ComponentName)pIdentifier).getName());
    }
    return component;
  }

  /**
   * Lookup a component using JNDI name resolution process.
   * @param pIdentifier Identifier for the component in the form of a String path or
   * a ComponentName
   * @param pDynamoRequest Current Dynamo Request (should be a DynamoHttpServletRequest)
   * @return Component that matches the specified name, when found; returns null, when not found
   */
  protected Object lookupJNDIComponent(Object pIdentifier, Object... pDynamoRequest) {
    Object component = null;
    // Only String identifiers reach JNDI; a ComponentName always yields null here.
    if (pIdentifier instanceof String) {
      try {
        InitialContext context = new InitialContext();
        // The identifier is appended directly, so "/atg/Foo" becomes "java:dynamo/atg/Foo"; it is
        // expected to start with a slash.
        component = context.lookup("java:dynamo" + pIdentifier); //$NON-NLS-1$
      }
      catch (NamingException e) {
        // not found in JNDI; null is returned
      }
    }
    return component;
  }

}
