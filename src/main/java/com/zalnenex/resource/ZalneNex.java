package com.zalnenex.resource;

import java.util.ResourceBundle;

/**
 * The product's strings, in strings.properties beside this class.
 */
public class ZalneNex {

	/**
	 * Returns the text of a key in the default locale.
	 */
	public static String getDefaultString(String key) {
		// A key missing from strings.properties throws MissingResourceException rather than giving
		// null.
		return ResourceBundle.getBundle("com.zalnenex.resource.strings").getString(key);
	}
}
