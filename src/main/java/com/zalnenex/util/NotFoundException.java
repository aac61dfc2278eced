package com.zalnenex.util;

/**
 * Thrown when a named object, such as a user or a service, does not exist.
 */
public class NotFoundException extends Exception {

	/**
	 * The message is the caller's text: a user's bare name, or the catalogue's text for a service.
	 */
	public NotFoundException(String message) {
		super(message);
	}
}
