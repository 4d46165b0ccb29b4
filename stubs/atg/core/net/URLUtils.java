// Stand-in for the framework's atg.core.net.URLUtils, written from the REST module's calls: parses a URL-encoded query string.
package atg.core.net;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

public class URLUtils {
    // name -> String, or String[] when the name is repeated; names and values URL-decoded (UTF-8).
    public static Hashtable<String, Object> parseQueryString(String pQuery) {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        if (pQuery == null)
            return params;
        for (String pair : pQuery.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            Object old = params.get(name);
            if (old == null) {
                params.put(name, value);
            }
            else if (old instanceof String) {
                params.put(name, new String[] { (String) old, value });
            }
            else {
                String[] values = (String[]) old;
                String[] more = new String[values.length + 1];
                System.arraycopy(values, 0, more, 0, values.length);
                more[values.length] = value;
                params.put(name, more);
            }
        }
        return params;
    }

    private static String decode(String pText) {
        return URLDecoder.decode(pText, StandardCharsets.UTF_8);
    }
}
