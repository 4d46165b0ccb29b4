/*
 * Looks up message text by key in a resource bundle loaded once at class initialization, and marks
 * keys the bundle lacks instead of failing.
 */
package atg.servlet;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	public static String CLASS_VERSION =
		"$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/servlet/Messages.java#2 $$Change: 651448 $";

	private static final String BUNDLE_NAME = "atg.servlet.RestMessages";
	public static final String SPACE = " ";

	private static final ResourceBundle RESOURCE_BUNDLE =
			ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key such as "foo" yields "!foo!", so the lookup never throws on an absent
			// entry.
			return '!' + key + '!';
		}
	}

}
