package com.zalnenex.server;

import com.zalnenex.resource.Messages;

/**
 * A failure of the server, with the catalogue's text of its code.
 */
public class ServerException extends Exception {

	public ServerException(int code) {
		this(code, null, null);
	}

	public ServerException(int code, Object[] args, Throwable cause) {
		// The text is looked up here, so a code missing from the catalogue throws while
		// constructing.
		super(Messages.getDefaultMessage(code, args), cause);
	}
}
