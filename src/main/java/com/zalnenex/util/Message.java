package com.zalnenex.util;

import com.zalnenex.resource.Messages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A message logged under the name of its source: the catalogue's text of a
 * code, else the message of a throwable. Levels: 1 debug, 3 warning, 6 error.
 */
public class Message {

	private int		level;
	private String		source;
	private String		text;
	private Throwable	throwable;

	public Message(int level, String source, Throwable t) {
		// A throwable with no message gives a null text; a null throwable throws
		// NullPointerException here.
		this(level, source, t.getLocalizedMessage(), t);
	}

	public Message(int level, String source, int code, String[] args, Throwable t) {
		this(level, source, Messages.getDefaultMessage(code, args), t);
	}

	private Message(int level, String source, String text, Throwable t) {
		this.level = level;
		this.source = source;
		this.text = text;
		this.throwable = t;
	}

	/**
	 * Logs the message at its level.
	 */
	public void send() {
		// The source's name is the logging category.
		Log log = LogFactory.getLog(source);
		// Levels are ranges: 6 and above error, 3 to 5 warning, anything lower debug.
		if (level >= 6)
			log.error(text, throwable);
		else if (level >= 3)
			log.warn(text, throwable);
		else
			log.debug(text, throwable);
	}
}
