/*
 * Logs in through a JAAS LoginContext under the entry Zalnenex, answering the callbacks from fixed
 * values. It checks the principals after login and logout, a wrong password, and an unknown user.
 */
package com.zalnenex.security.jaas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnenex.util.NotFoundException;

import java.util.HashSet;
import java.util.Set;

import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.Test;

/**
 * The login module through JAAS, with example/conf/jaas.config, on a copy of
 * the example's settings and users files.
 */
public class ZalnenexLoginModuleTest {

	/**
	 * The handler takes the first callback as the name and the second as the password; any other
	 * order would throw ClassCastException.
	 */
	private LoginContext login(final String name, final String password) throws LoginException {
		LoginContext context = new LoginContext("Zalnenex", callbacks -> {
			((NameCallback) callbacks[0]).setName(name);
			((PasswordCallback) callbacks[1]).setPassword(password.toCharArray());
		});
		context.login();
		return context;
	}

	@Test
	public void loginAddsTheUserAndItsInheritedRolesAndLogoutRemovesThem() throws Exception {
		LoginContext context = login("jdoe", "secret");
		Set expected = new HashSet();
		expected.add(new UserPrincipal("jdoe"));
		expected.add(new RolePrincipal("sales"));
		expected.add(new RolePrincipal("staff"));
		expected.add(new RolePrincipal("employees"));
		// Set equality uses UserPrincipal.equals, which also compares classes, so a RolePrincipal
		// named jdoe would not match.
		assertEquals(expected, context.getSubject().getPrincipals());

		context.logout();
		assertTrue(context.getSubject().getPrincipals().isEmpty());
	}

	@Test(expected = FailedLoginException.class)
	public void wrongPasswordFails() throws Exception {
		login("jdoe", "wrong");
	}

	@Test
	public void onlyAnAdminUserIsCreatedWhenAutoCreateIsOff() throws Exception {
		try {
			login("stranger", "secret");
			fail("an unknown user logged in");
		} catch (LoginException e) {
			// With autoCreateUsers off, the login of a user missing from the users file fails with
			// the user manager's NotFoundException as its cause.
			assertTrue(e.getCause() instanceof NotFoundException);
		}
		// The first login creates admin; the second must then find it in the users file with the
		// same password.
		login("admin", "adminpw");
		// The created user is kept, with its password.
		assertEquals(new UserPrincipal("admin"), login("admin", "adminpw").getSubject().getPrincipals().iterator().next());
	}
}
