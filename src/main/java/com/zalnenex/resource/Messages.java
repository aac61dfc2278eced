package com.zalnenex.resource;

import com.zalnenex.util.Message;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The message catalogue: a text for each code, in catalog.properties beside
 * this class, with {0}, {1}... for the arguments.
 */
public class Messages {

	/**
	 * Logs the text of a code under the source's name.
	 */
	public static void sendMessage(int level, String source, int code) {
		// No arguments, so the catalogue's text is logged as it stands.
		sendMessage(level, source, code, null);
	}

	public static void sendMessage(int level, String source, int code, String[] args) {
		new Message(level, source, code, args, null).send();
	}

	/**
	 * Returns the text of a code in the default locale.
	 */
	public static String getDefaultMessage(int code) {
		return getDefaultMessage(code, null);
	}

	public static String getDefaultMessage(int code, Object[] args) {
		// A code with no entry throws MissingResourceException, never null.
		String text = ResourceBundle.getBundle("com.zalnenex.resource.catalog").getString(String.valueOf(code));
		// MessageFormat treats single quotes as quoting, so an apostrophe in catalog.properties
		// must be doubled.
		return MessageFormat.format(text, args);
	}
}
