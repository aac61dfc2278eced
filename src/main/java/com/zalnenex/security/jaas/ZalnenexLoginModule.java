package com.zalnenex.security.jaas;

import com.zalnenex.resource.ZalneNex;
import com.zalnenex.resource.Messages;
import com.zalnenex.server.Server;
import com.zalnenex.server.ServerException;
import com.zalnenex.server.service.ServiceManager;
import com.zalnenex.server.user.User;
import com.zalnenex.server.user.UserManager;
import com.zalnenex.util.Message;
import com.zalnenex.util.NotFoundException;
import com.zalnenex.util.RepositoryException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * A JAAS login module that authenticates users against the server's user
 * manager. If auto-create users is enabled on the server, or the user is an
 * admin user, an unknown user is created the first time that they login.
 */
public class ZalnenexLoginModule implements LoginModule {

	/**
	 * The subject being authenticated
	 */
	private Subject		subject;
	private CallbackHandler	callbackHandler;

	/**
	 * Flag that indicates if we are debugging
	 */
	private boolean		debug		= false;
	/**
	 * Set by login and cleared by abort and logout; commit does nothing unless it is true.
	 */
	private boolean		authenticated	= false;
	/**
	 * Set only after commit has added principals; abort uses it to choose between resetting state
	 * and a full logout.
	 */
	private boolean		committed	= false;
	/**
	 * Credentials from the callbackHandler
	 */
	private String		username;
	private char[]		password;
	private User	user;
	private RolePrincipal[]	roles;
	/**
	 * The principals associated with the Authenticated user.
	 */
	private UserPrincipal	userPrincipal;
	
	/**
	 * Initialize the login module
	 */
	public void initialize(Subject subject, 
			CallbackHandler callbackHandler, 
			Map shared, 
			Map options) {

		// Save the arguments
		this.subject = subject;
		this.callbackHandler = callbackHandler;

		// Only a "debug" option equal to "true" in any case turns debugging on; a missing option
		// leaves it off.
		debug = "true".equalsIgnoreCase((String) options.get("debug"));
		if (debug) 
			Messages.sendMessage(1, getFullName(), -15511);
	}

	/**
	 * Called to authenticate the supplied Subject and Principal, using
	 * the supplied password.
	 */
	public boolean login() throws LoginException {		
		Server server = Server.getServer();
		
		// Fails if the server is not available.
		try {
			// A server that cannot be reached fails the login, with the ServerException kept as
			// the cause.
			server.ping();
		} catch (ServerException se) {
			LoginException le = new LoginException(se.getLocalizedMessage());
			le.initCause(se);
			throw le;
		}
		
		// The services aren't started yet!
		if (!Server.servicesStarted()) {
			ServerException se = new ServerException(20004);
			LoginException le = new LoginException(se.getLocalizedMessage());
			le.initCause(se);
			throw le;
		}
		
		if (callbackHandler == null)
			throw new LoginException(Messages.getDefaultMessage(-15500, 
				new String[] {CallbackHandler.class.getName()}));

		// Interact with the user to retrieve his credentials.
		Callback[] callbacks = new Callback[2];
		callbacks[0] = new NameCallback(ZalneNex.getDefaultString("AUTH_NAME") + " ");
		callbacks[1] = new PasswordCallback(ZalneNex.getDefaultString("AUTH_PASSWORD") + " ", false);

		try {
			callbackHandler.handle(callbacks);
			username = ((NameCallback)callbacks[0]).getName();
			char[] tmpPassword = ((PasswordCallback)callbacks[1]).getPassword();

			if (username == null) {
				throw new LoginException(Messages.getDefaultMessage(604, new String[] {""}));
			}

			if (tmpPassword == null) {
				// Treat a null password as an empty password
				tmpPassword = new char[0];

			}

			// Copy the char[], for clean up later
			password = new char[tmpPassword.length];
			System.arraycopy(tmpPassword, 0, password, 0, tmpPassword.length);

			((PasswordCallback)callbacks[1]).clearPassword();

		} catch (java.io.IOException e) {
			Message msg = new Message(6, getFullName(), e);
			msg.send();
			throw new LoginException(e.getLocalizedMessage());
		} catch (UnsupportedCallbackException uce) {
			String callbackName = uce.getCallback().toString();
			Message msg = new Message(6, getFullName(), -15500, new String[] {callbackName}, uce);
			msg.send();
			throw new LoginException(Messages.getDefaultMessage(-15500, new String[] {callbackName}));
		}

		// call repository's authenticate method to check username
		// and password are correct
		user = authenticate(server.getAutoCreateUsers() ||
			server.getAdminUsers().contains(username));

		// The user exists or the auto-create user flag was set to true
		// and the username/password successfully added. Otherwise, do
		// not proceed.
		if (user != null) {
			authenticated = true;
		} else {
			authenticated = false;
		}


		if (debug) {
			Messages.sendMessage(1, getFullName(), 
				-15512, new String[] {String.valueOf(authenticated)});
		}

		if (authenticated) {
			return true;
		} else {
			// The password is wiped before the failure is thrown, since commit will not run to
			// clear it.
			password = cleanArray(password);
			Messages.sendMessage(3, getFullName(), 604, new String[] {username});
			throw new FailedLoginException(Messages.getDefaultMessage(604, new String[] {username}));
		}          
	}

	/**
	 * This method is called if the LoginContext's overall Authentication succeeded.
	 */
	public boolean commit() throws LoginException {
		// Returning false tells the LoginContext to ignore this module for the subject.
		if (authenticated == false) {
			return false;
		} else {
			// Principals cannot be added to a read-only subject.
			if (subject.isReadOnly()) {
				throw new LoginException (Messages.getDefaultMessage(-15501));
			}

			/* assume the user we authenticated is the UserPrincipal */
			userPrincipal = new UserPrincipal(username);
			Set principalSet = subject.getPrincipals();
			principalSet.add(userPrincipal);
			if (debug) 
				Messages.sendMessage(1, getFullName(), 
					-15513, new String[] {userPrincipal.getClass().getName(), userPrincipal.getName()});

			roles = findRoles();
			if (roles != null) {
				for (int i = 0; i < roles.length; i++) {
					principalSet.add(roles[i]);
					if (debug)
						Messages.sendMessage(1, getFullName(), 
							-15516, new String[] {roles[i].getClass().getName(), roles[i].getName()});
				}
			}

			committed = true;
			password = cleanArray(password);
			return true;
		}
	}

	/**
	 * This method is called if the LoginContext's overall authentication failed
	 */
	public boolean abort() {
		if (authenticated == false) {
			return false;
		}
		
		// Login succeeded but commit never ran, so no principals were added and only the password
		// needs wiping.
		if ((authenticated == true) && (committed == false)) {
			authenticated = false;
			cleanState();
		} else {
			logout();
		}

		if (debug)
			Messages.sendMessage(1, getFullName(), -15514);

		return true;
	}

	/**
	 * This method is called to logout the user.
	 */
	public boolean logout() {
		Set principalSet = subject.getPrincipals();
		principalSet.remove(userPrincipal);
		if (debug) 
			Messages.sendMessage(1, getFullName(), 
				-15515, new String[] {userPrincipal.getClass().getName(), userPrincipal.getName()});		

		if (roles != null) {
			for (int i = 0; i < roles.length; i++) {
				principalSet.remove(roles[i]);              
				if (debug)
					Messages.sendMessage(1, getFullName(), 
						-15517, new String[] {roles[i].getClass().getName(), roles[i].getName()});	
			}
		}

		authenticated = false;
		committed = false;
		cleanState();

		return true;
	}


	/**
	 * Get the user based on our repository. If the user does not exist, and
	 * automatically create user flag is accepted as true, a user with the 
	 * provided username and password will be created. Otherwise a LoginException 
	 * will be thrown.
	 * 
	 * The password from the callback handler is compared with the password
	 * stored in the repository directly.
	 * 
	 * @param autoCreateUser
	 * @return User, or null if the password does not match
	 * @throws LoginException
	 */
	private User authenticate(boolean autoCreateUser) throws LoginException {
		UserManager userMgr;

		try {
			userMgr = (UserManager)ServiceManager.getService(ServiceManager.SVC_USERMGR, null);
		} catch (NotFoundException nfe) {
			LoginException le = new LoginException(nfe.getLocalizedMessage());
			le.initCause(nfe);
			Message m = new Message(6,getFullName(),nfe);
			m.send();
			throw le;
		}

		User user = null;
		
		// Does the user exist?
		try {
			// An unknown user raises NotFoundException; a known user with a wrong password yields
			// null, which login turns into a FailedLoginException.
			user = userMgr.findUser(username);
			char[] tmpPassword = null;

			try {
				tmpPassword = user.getPassword().toCharArray();				
				if (!Arrays.equals(password, tmpPassword))
					user = null;
			} catch (IOException ioe) {
				LoginException le = new LoginException(ioe.getLocalizedMessage());
				le.initCause(ioe);
				Message m = new Message(6,getFullName(),ioe);
				m.send();
				throw le;			
			}	finally	{
				// Runs even when getPassword fails, so the repository's password copy never
				// outlives this call.
				tmpPassword = cleanArray(tmpPassword);
			}

		} catch (NotFoundException nfe) {
			// If the user does not exist and autocreate users is turned
			// on, create the user. Otherwise fail the login.
			if (autoCreateUser) {
				try {
					// The new user is created with the password just supplied, so a first login
					// with any password succeeds.
					user = userMgr.createUser(username, new String(password));
				} catch (Exception e) {
					LoginException le = new LoginException(e.getLocalizedMessage());
					le.initCause(e);
					Message m = new Message(6,getFullName(),e);
					m.send();
					throw le;
				}
			} else {
				LoginException le = new LoginException(nfe.getLocalizedMessage());
				le.initCause(nfe);
				Message m = new Message(6,getFullName(),nfe);
				m.send();
				throw le;
			}
		}
		
		return user;
	}

	/**
	 * Find all the roles (groups), including the inherited ones, for a user.
	 */
	private RolePrincipal[] findRoles() {
		String[] userRoles;
		try {
			userRoles = user.getRoles(true);
		} catch (RepositoryException re) {
			// A repository failure is logged and leaves the user with no roles instead of failing
			// commit.
			new Message(6, getFullName(), re).send();
			userRoles = new String[0];
		}

		RolePrincipal[] rolePrincipals = new RolePrincipal[userRoles.length];        
		for (int i = 0; i < userRoles.length; i++) {
			rolePrincipals[i] = new RolePrincipal(userRoles[i]);
		}

		return rolePrincipals;
	}

	/**
	 * Overwrites the array's contents; returns null for a non-null array.
	 */
	private static char[] cleanArray(char[] passwordArray)
	{
		if(passwordArray != null) {
			for (int i = 0; i < passwordArray.length;i++) {
				passwordArray[i] = ' ';
			}
			// Callers assign the result back, e.g. password = cleanArray(password), to drop their
			// reference as well as overwrite the characters.
			passwordArray = null;
		}
		return passwordArray;
	}

	/**    
	 * Cleans password's internal state
	 */    
	private void cleanState() {
		password = cleanArray(password);
	}

	private String getFullName() {
		return "Repository JAAS Login Module";
	}
}
