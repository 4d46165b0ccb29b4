/*
 * Declares one lookup contract: map an identifier to a component, with optional request context
 * passed as varargs.
 */
package atg.rest.resolver;

public interface ComponentResolver
{
    
  public static final String CLASS_VERSION = 
    "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/resolver/ComponentResolver.java#2 $$Change: 651448 $"; //$NON-NLS-1$

  public abstract Object findComponent(Object pIdentifier, Object... pDynamoRequest);
}
