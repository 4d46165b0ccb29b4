// Stand-in for the framework's atg.core.util.StringUtils, written from the REST module's calls: blank/empty tests and a plain split at a character.
package atg.core.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {
    public static boolean isBlank(String pString) {
        return pString == null || pString.trim().isEmpty();
    }

    public static boolean isEmpty(String pString) {
        return pString == null || pString.isEmpty();
    }

    // Splits at every occurrence of the character, without trimming; null gives null, "" an empty array.
    public static String[] splitStringAtCharacter(String pString, char pChar) {
        if (pString == null)
            return null;
        if (pString.isEmpty())
            return new String[0];
        List<String> parts = new ArrayList<String>();
        int start = 0;
        int index;
        while ((index = pString.indexOf(pChar, start)) >= 0) {
            parts.add(pString.substring(start, index));
            start = index + 1;
        }
        parts.add(pString.substring(start));
        return parts.toArray(new String[parts.size()]);
    }
}
