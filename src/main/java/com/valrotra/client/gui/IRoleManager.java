/*
 * Gives access to the known roles by name, plus a default role name.
 */
package com.valrotra.client.gui;

public interface IRoleManager {

	public abstract IRole[] getRoles();

	public abstract IRole getRole(String rolename);

	public abstract boolean containsRole(String rolename);

	public abstract String getDefaultRolename();

}
