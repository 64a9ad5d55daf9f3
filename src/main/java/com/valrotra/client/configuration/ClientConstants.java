/*
 * Collects the literal names of configuration elements, dialog parameters and behaviour flags that
 * the client configuration code reads and writes. Code that builds configuration nodes and code
 * that parses them then refer to one shared string instead of repeating it.
 */
package com.valrotra.client.configuration;

public class ClientConstants {

	public static final String SEPARATOR_ELEMENT = "separator";
	public static final String HELPSETS_ELEMENT = "helpsets";

	public static final String SETTINGS_ELEMENT = "settings";
	public static final String ROLES_ELEMENT = "roles";
	public static final String ROLE_ELEMENT = "role";

	public static final String TAB_ELEMENT = "tab";
	public static final String GROUP_ELEMENT = "group";
	public static final String DIALOG_PARAMETER = "dialog";
	public static final String DEFAULT_TABLENAME = "default";

	public static final String REMOVE_ON_CLOSE = "removeOnClose";
	public static final String NONINTERACTIVE_DROP_ON_VIEW = "noninteractiveDropOnView";
	public static final String NONINTERACTIVE_DROP_ON_ENTITY = "noninteractiveDropOnEntity";
	public static final String SHOW_IN_HIDDEN_VIEWS = "showInHiddenViews";

}
