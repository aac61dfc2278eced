package com.zalnenex.security.ntlm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnenex.security.jaas.UserPrincipal;

import org.junit.Test;

/**
 * The NTLM realm's roles, on a copy of the example's settings and users files.
 */
public class ZalnenexNTLMRealmTest {

	@Test
	public void rolesOfAnNTLMUserComeFromTheUserManager() {
		ZalnenexNTLMRealm realm = new ZalnenexNTLMRealm();
		// The Java literal holds one backslash: the name is EXAMPLE\jdoe, domain-qualified as IIS
		// passes it.
		assertTrue(realm.hasRole(new UserPrincipal("EXAMPLE\\jdoe"), "staff"));
		assertFalse(realm.hasRole(new UserPrincipal("EXAMPLE\\jdoe"), "managers"));
		// An unknown user has no roles rather than throwing.
		assertFalse(realm.hasRole(new UserPrincipal("EXAMPLE\\stranger"), "staff"));
	}
}
