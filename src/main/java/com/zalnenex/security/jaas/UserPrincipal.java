package com.zalnenex.security.jaas;

import java.security.Principal;

/**
 * The principal of an authenticated user.
 */
public class UserPrincipal implements Principal {

	private String name;

	public UserPrincipal(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Equal to a principal of the same class and name.
	 */
	public boolean equals(Object o) {
		// Comparing classes keeps a user and a role of one name apart in a subject's principals.
		return o != null && o.getClass() == getClass() && name.equals(((Principal) o).getName());
	}

	public int hashCode() {
		// Principals of one name hash alike whatever their class; equals then tells them apart.
		return name.hashCode();
	}
}
