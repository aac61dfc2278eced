package com.zalnenex.server.service;

import com.zalnenex.resource.Messages;
import com.zalnenex.util.NotFoundException;

import java.util.Hashtable;
import java.util.Map;

/**
 * The started services of the server, by name.
 */
public class ServiceManager {

	/**
	 * The name of the user manager.
	 */
	public static final String SVC_USERMGR = "UserManager";

	/**
	 * Hashtable: synchronized, and a null name or service throws NullPointerException.
	 */
	private static Map services = new Hashtable();

	/**
	 * Registers a started service; the server calls this.
	 */
	public static void register(String name, Object service) {
		services.put(name, service);
	}

	/**
	 * Returns the started service of that name; the second argument is not used.
	 */
	public static Object getService(String name, Object requester) throws NotFoundException {
		// Before the server has registered a service, this lookup fails.
		Object service = services.get(name);
		if (service == null)
			throw new NotFoundException(Messages.getDefaultMessage(-110, new String[] {name}));
		return service;
	}
}
