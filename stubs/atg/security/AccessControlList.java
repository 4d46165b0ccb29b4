// Stand-in for the framework's atg.security.AccessControlList, written from the REST module's calls: parses "principal:right,right;..." and answers which rights a principal holds.
package atg.security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccessControlList {
    private final Map<String, List<AccessRight>> mEntries = new HashMap<String, List<AccessRight>>();

    public static AccessControlList parse(String pAcl, SecurityConfiguration pConfiguration)
        throws SecurityException {
        AccessControlList acl = new AccessControlList();
        if (pAcl == null)
            return acl;
        Map rights = pConfiguration == null ? null : pConfiguration.getAccessRightsMap();
        for (String entry : pAcl.split(";")) {
            entry = entry.trim();
            if (entry.length() == 0)
                continue;
            int colon = entry.lastIndexOf(':');
            if (colon < 0)
                throw new SecurityException("ACL entry without rights: " + entry);
            String principal = entry.substring(0, colon).trim();
            List<AccessRight> held = acl.mEntries.get(principal);
            if (held == null) {
                held = new ArrayList<AccessRight>();
                acl.mEntries.put(principal, held);
            }
            for (String name : entry.substring(colon + 1).split(",")) {
                name = name.trim();
                if (name.length() == 0)
                    continue;
                Object right = rights == null ? null : rights.get(name);
                if (!(right instanceof AccessRight))
                    throw new SecurityException("Unknown access right: " + name);
                held.add((AccessRight) right);
            }
        }
        return acl;
    }

    // True when the principal's entry holds a right of the same name.
    public boolean hasAccess(String pPrincipal, AccessRight pRight) {
        List<AccessRight> held = mEntries.get(pPrincipal);
        if (held == null || pRight == null)
            return false;
        for (AccessRight right : held) {
            if (right.getName().equals(pRight.getName()))
                return true;
        }
        return false;
    }
}
