package com.zalnenex.server.user;

import com.zalnenex.util.NotFoundException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The repository of users and groups, kept in the users file:
 * user.NAME.password, user.NAME.groups and group.NAME.groups, the groups
 * comma-separated.
 */
public class UserManager {

	private File		file;
	private Properties	users	= new Properties();

	public UserManager(File file) throws IOException {
		this.file = file;
		// A missing users file throws FileNotFoundException, which makes the server's start fail.
		InputStream in = new FileInputStream(file);
		try {
			users.load(in);
		} finally {
			in.close();
		}
	}

	public synchronized User findUser(String name) throws NotFoundException {
		// Only a password entry makes a user; group entries alone don't.
		if (users.getProperty("user." + name + ".password") == null)
			throw new NotFoundException(name);
		return new User(this, name);
	}

	/**
	 * Adds a user in no group and saves the users file.
	 */
	public synchronized User createUser(String name, String password) throws IOException {
		// An existing user's password is replaced.
		users.setProperty("user." + name + ".password", password);
		OutputStream out = new FileOutputStream(file);
		try {
			// Rewrites the whole file from memory, so its original comments and order are lost.
			users.store(out, null);
		} finally {
			out.close();
		}
		return new User(this, name);
	}

	/**
	 * Synchronized, so readers see createUser's entry and its save together.
	 */
	synchronized String getProperty(String key) {
		return users.getProperty(key);
	}

	/**
	 * The names in a comma-separated entry, none where it is missing.
	 */
	String[] getList(String key) {
		String value = getProperty(key);
		if (value == null || value.trim().length() == 0)
			return new String[0];
		// " a , b,c " gives [a, b, c]; "a,,b" gives an empty name between.
		return value.trim().split("\\s*,\\s*");
	}
}
