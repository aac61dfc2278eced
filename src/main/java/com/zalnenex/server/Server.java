package com.zalnenex.server;

import com.zalnenex.server.service.ServiceManager;
import com.zalnenex.server.user.UserManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

/**
 * The server, one a JVM. It reads its settings from the properties file
 * named by the system property zalnenex.config and starts its services.
 */
public class Server {

	private static Server	server;
	private static boolean	servicesStarted	= false;
	private Properties	settings	= new Properties();
	private ServerException	failure;

	/**
	 * Returns the server, created and started on the first call.
	 */
	public static synchronized Server getServer() {
		// Synchronized, so concurrent first calls create and start only one server.
		if (server == null) {
			server = new Server();
			server.start();
		}
		return server;
	}

	/**
	 * Reads the settings and starts the user manager on the users file, named
	 * by the setting users relative to the settings file's folder.
	 */
	private void start() {
		// With zalnenex.config unset this is null, new File throws, and the catch records failure
		// 20001.
		String config = System.getProperty("zalnenex.config");
		try {
			File file = new File(config);
			InputStream in = new FileInputStream(file);
			try {
				settings.load(in);
			} finally {
				in.close();
			}
			// Relative to the settings file's folder: /opt/z/conf/server.properties with
			// users=users.properties gives /opt/z/conf/users.properties. A missing users setting
			// throws here.
			File users = new File(file.getAbsoluteFile().getParentFile(), settings.getProperty("users"));
			ServiceManager.register(ServiceManager.SVC_USERMGR, new UserManager(users));
			// Set only once the user manager is registered.
			servicesStarted = true;
		} catch (Exception e) {
			// Kept, not thrown, so getServer still returns the server and never starts it again;
			// ping reports the failure.
			failure = new ServerException(20001, new Object[] {config}, e);
		}
	}

	/**
	 * Fails when the server did not start.
	 */
	public void ping() throws ServerException {
		if (failure != null)
			throw failure;
	}

	public static boolean servicesStarted() {
		return servicesStarted;
	}

	public boolean getAutoCreateUsers() {
		// Missing or any value but true, in any case, gives false.
		return "true".equalsIgnoreCase(settings.getProperty("autoCreateUsers"));
	}

	/**
	 * The names in the comma-separated setting adminUsers.
	 */
	public Collection getAdminUsers() {
		String names = settings.getProperty("adminUsers", "").trim();
		if (names.length() == 0)
			return Collections.EMPTY_LIST;
		// " admin, root ,ops" gives [admin, root, ops]; the trim above removes the outer spaces.
		// The list is fixed-size.
		return Arrays.asList(names.split("\\s*,\\s*"));
	}

	public boolean getUseNTLMFullyQualifiedName() {
		return "true".equalsIgnoreCase(settings.getProperty("useNTLMFullyQualifiedName"));
	}
}
