/*
 * Before each test, starts an in-memory LDAP server loaded from an LDIF file and points a
 * ZalnenexJNDIRealm at it. The test checks that a role follows from a group whose member URL
 * selects the user.
 */
package com.zalnenex.security.jndi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import org.apache.catalina.core.StandardContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The JNDI realm's dynamic groups, against an in-memory LDAP server loaded
 * with stubs/directory.ldif.
 */
public class ZalnenexJNDIRealmTest {

	private InMemoryDirectoryServer directory;
	private ZalnenexJNDIRealm realm = new ZalnenexJNDIRealm();

	@Before
	public void startDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// With no schema, the LDIF entries load whatever object classes and attributes they use.
		config.setSchema(null);
		// Port 0 lets the server pick a free port, which is read back through getListenPort for
		// the connection URL.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		directory = new InMemoryDirectoryServer(config);
		directory.importFromLDIF(true, "stubs/directory.ldif");
		directory.startListening();

		// As server.xml sets it up.
		realm.setConnectionURL("ldap://localhost:" + directory.getListenPort());
		realm.setUserPattern("uid={0},ou=people,dc=example,dc=com");
		realm.setRoleBase("ou=groups,dc=example,dc=com");
		realm.setRoleName("cn");
		// The filter selects groupOfURLs entries by cn.
		realm.setDynamicGroupSearch("(&(objectClass=groupOfURLs)(cn={0}))");
		StandardContext context = new StandardContext();
		context.setPath("/ldap");
		context.setRealm(realm);
		realm.start();
	}

	@After
	public void stopDirectory() throws Exception {
		// Teardown runs in the reverse of setup order: the realm stops first, then the directory
		// shuts down.
		realm.stop();
		directory.shutDown(true);
	}

	@Test
	public void aUserThatTheMemberURLSelectsHasTheRole() {
		// Both users share a password, and the test expects only jdoe to get staff.
		assertTrue(realm.hasRole(realm.authenticate("jdoe", "secret"), "staff"));
		assertFalse(realm.hasRole(realm.authenticate("asmith", "secret"), "staff"));
	}
}
