/*
 * Hash map from access right name to right, prefilled with the three shared rights when it is
 * constructed.
 */
package atg.rest.security;

import atg.security.AccessRight;

import java.util.HashMap;

/**
 * Mapping of keys to the access rights used by REST.
 */

public class RestAccessRightsMap
  extends HashMap<String, AccessRight>
{
  public static final String CLASS_VERSION = 
    "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/security/RestAccessRightsMap.java#2 $$Change: 651448 $"; //$NON-NLS-1$

  /**
   * Package-private, so only code in this package, such as the shared constant, creates the map.
   */
  RestAccessRightsMap()
  {
    addRestAccessRight(RestAccessRights.READ);
    addRestAccessRight(RestAccessRights.WRITE);
    addRestAccessRight(RestAccessRights.EXECUTE);
  }

  private void addRestAccessRight(AccessRight right)
  {
    put(right.getName(), right);
  }
}
