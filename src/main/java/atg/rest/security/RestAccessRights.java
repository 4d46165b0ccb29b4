/*
 * Shared read, write and execute access rights, plus a map that looks each of them up by name.
 */
package atg.rest.security;

import atg.security.AccessRight;
import atg.security.GenericAccessRight;

import java.util.Map;

/**
 * Container class for access rights used by REST
 */

public interface RestAccessRights
{
  public static final String CLASS_VERSION = 
    "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/security/RestAccessRights.java#2 $$Change: 651448 $"; //$NON-NLS-1$

    public static final AccessRight READ = new GenericAccessRight("read"); //$NON-NLS-1$
    public static final AccessRight WRITE = new GenericAccessRight("write"); //$NON-NLS-1$
    public static final AccessRight EXECUTE = new GenericAccessRight("execute"); //$NON-NLS-1$
    /**
     * This must stay after the three rights: interface fields initialize in order and the map's
     * constructor reads them, so moving it up would pass it nulls.
     */
    public static final Map MAP = new RestAccessRightsMap();        
}
