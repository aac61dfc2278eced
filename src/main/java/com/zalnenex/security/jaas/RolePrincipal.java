package com.zalnenex.security.jaas;

/**
 * The principal of a role (a group) of an authenticated user; Tomcat's
 * JAASRealm tells it from a UserPrincipal by its class name.
 */
public class RolePrincipal extends UserPrincipal {

	/**
	 * Never equal to a UserPrincipal of the same name, since equals compares classes.
	 */
	public RolePrincipal(String name) {
		super(name);
	}
}
