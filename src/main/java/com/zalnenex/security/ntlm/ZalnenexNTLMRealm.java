/*
 * Answers role checks from the server's user manager, while getPassword supplies no password. The
 * principal name is taken, or "Guest" when there is none, and its domain prefix is dropped unless
 * fully qualified names are configured. The user is found, or created when auto-creation or admin
 * status allows it, and the requested role is matched against that user's roles. The user manager
 * is fetched on first use and kept.
 */
package com.zalnenex.security.ntlm;

import com.zalnenex.security.jaas.UserPrincipal;
import com.zalnenex.server.Server;
import com.zalnenex.server.ServerException;
import com.zalnenex.server.service.ServiceManager;
import com.zalnenex.server.user.User;
import com.zalnenex.server.user.UserManager;
import com.zalnenex.util.Message;
import com.zalnenex.util.NotFoundException;

import java.security.Principal;

import org.apache.catalina.realm.RealmBase;

public class ZalnenexNTLMRealm extends RealmBase {

	/**
	 * Returned to the base realm and used as the source of failure messages.
	 */
	private static final String nameString = "ZalnenexNTLMRealm";
	private UserManager userManager;


	protected String getName() {

		return nameString;
	}
	
	protected String getPassword(String username) {
		
		return null;
	}
	
	protected Principal getPrincipal(String username) {
		
		return new UserPrincipal(username);
	}


	public boolean hasRole(Principal principal, String role) {
		Server server = Server.getServer();
		try {
			// When the server does not answer, the failure is reported and the role is denied.
			server.ping();
		} catch (ServerException e1) {
			new Message(6, getName(), e1).send();
			return false;
		}
		String principalStr = null;
		if (principal != null) {
			principalStr = principal.getName();
		}
		if (principalStr == null) {
			principalStr = "Guest";
		}
		boolean useFullyQualifiedName = server.getUseNTLMFullyQualifiedName();
		if (!useFullyQualifiedName) {
			// Example: "CORP\\jdoe" becomes "jdoe"; a backslash at index 0 is left in place.
			int index = principalStr.lastIndexOf('\\');
			if (index > 0) {
				principalStr = principalStr.substring(index + 1);
			}
		}
		boolean autoCreate = server.getAutoCreateUsers();
		if (!autoCreate) {
			// Listed admin users may be created even when auto-creation is off.
			if (server.getAdminUsers().contains(principalStr)) {
				autoCreate = true;
			}
		}

		try {
			User user = authenticate(principalStr, autoCreate);
			if (user == null)
				return false;
			String roles[] = user.getRoles(true);
			for (int i = 0; i < roles.length; i++) {
				// Role names must match exactly, case included.
				if (role.equals(roles[i]))
					return true;
			}
				return false;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached only after the lookup threw an exception; the base realm then decides.
		return super.hasRole(principal, role);
	}
	
	
	/**
	 * Returns the existing user, a new one when autoCreate allows it, or null after any reported
	 * failure.
	 */
	private User authenticate(String principalStr, boolean autoCreate) {
		UserManager userManager;
		try {
			userManager = getUserManager();
		} catch (ServerException e) {
			new Message(6, getName(), e).send();
			return null;
		}
		try {
			return userManager.findUser(principalStr);
		} catch (NotFoundException e) {
			if (!autoCreate) {
				return null;
			}
		}
		try {
			// New users are created with an empty password.
			return userManager.createUser(principalStr, "");
		} catch (Exception e1) {
			new Message(6, getName(), e1).send();
			return null;
		}
	}
	
	private UserManager getUserManager() throws ServerException {
		if (userManager == null) {
			try {
				userManager = (UserManager) ServiceManager.getService(ServiceManager.SVC_USERMGR, null);
			} catch (NotFoundException e) {
				throw new ServerException(-110, new Object[] {
						ServiceManager.SVC_USERMGR }, e);
			}
		}
		return userManager;
	}
}
