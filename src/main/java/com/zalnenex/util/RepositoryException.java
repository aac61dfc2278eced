package com.zalnenex.util;

/**
 * Thrown when the repository of users and groups cannot be read.
 */
public class RepositoryException extends Exception {

	/**
	 * Takes only a message; no cause is kept.
	 */
	public RepositoryException(String message) {
		super(message);
	}
}
