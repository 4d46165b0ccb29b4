// Stand-in for the framework's atg.security.SecurityConfiguration, written from the REST module's calls: holds the map of access-right names to rights.
package atg.security;

import java.util.Map;

public class SecurityConfiguration {
    private Map mAccessRightsMap;

    public Map getAccessRightsMap() {
        return mAccessRightsMap;
    }

    public void setAccessRightsMap(Map pAccessRightsMap) {
        mAccessRightsMap = pAccessRightsMap;
    }
}
