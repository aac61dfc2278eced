package com.zalnenex.server.user;

import com.zalnenex.util.RepositoryException;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A user of the user manager.
 */
public class User {

	private UserManager	manager;
	private String		name;

	User(UserManager manager, String name) {
		this.manager = manager;
		this.name = name;
	}

	public String getPassword() throws IOException {
		return manager.getProperty("user." + name + ".password");
	}

	/**
	 * The user's groups and, when inherited, every group that those belong to,
	 * through any depth, each once.
	 */
	public String[] getRoles(boolean inherited) throws RepositoryException {
		Set roles = new LinkedHashSet();
		// jdoe in sales, sales in staff, staff in employees gives [sales, staff, employees] when
		// inherited.
		addGroups(manager.getList("user." + name + ".groups"), inherited, roles);
		return (String[]) roles.toArray(new String[roles.size()]);
	}

	private void addGroups(String[] groups, boolean inherited, Set roles) {
		for (int i = 0; i < groups.length; i++) {
			// A group already seen is not followed again, so a cycle such as a in b and b in a
			// ends.
			if (roles.add(groups[i]) && inherited)
				addGroups(manager.getList("group." + groups[i] + ".groups"), true, roles);
		}
	}
}
