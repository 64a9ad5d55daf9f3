/*
 * Holds the names of common view types as String constants and has no behavior of its own.
 */
package com.valrotra.client.gui.views;

/**
 * This class contains constants for common view types.
 *
 */
public class ViewTypes {
	/**
	 * Private and empty, so the class is never instantiated and is used only through its static
	 * fields.
	 */
	private ViewTypes() {
		//nothing
	}
	/** Views for layout and usage treatment **/
	public static final String PLACEHOLDER = "placeholder";
	public static final String LOGIN = "login";
	public static final String COMPOSITE = "composite";
	public static final String EMPTY = "empty";
	public static final String FLOATING = "floating";
	public static final String SUMMARY = "summary";
	public static final String TABBED = "tabbed";
	/** Views for single purpose **/
	public static final String GENERIC = "generic";
	public static final String BUTTONBAR = "buttonbar";
	public static final String FORM = "form";
	public static final String HISTORY = "history";
	public static final String INFO = "info";
	public static final String TITLEBAR = "titlebar";

	/**
	 * The values are plain lower-case strings. A view whose type is one of them would, in
	 * ViewPopupMenuCustomizer, look up its default menu under a key such as
	 * "toolbar-default-popupmenu".
	 */
	public static final String MENUBAR = "menubar";
	public static final String STATUSBAR = "statusbar";
	public static final String TOOLBAR = "toolbar";
	public static final String FILECHOOSER = "filechooser";
	public static final String FILEBROWSER = "filebrowser";
	public static final String ENTITYBROWSER = "entitybrowser";
	public static final String RELATIONS = "relations";
	public static final String CLIPBOARD = "clipboard";
	public static final String BROWSER = "browser";
	public static final String LOGVIEW = "logview";
	public static final String NAVIGATOR = "navigator";
	public static final String STACKED = "stacked";
	public static final String NAVIGATIONHISTORY = "navigationhistory";
	public static final String WIDGETS = "widgets";
	public static final String TOOLBARCATEGORY = "toolbarcategory";
	public static final String WIDGETCONTAINER = "widgetcontainer";
	public static final String CONTEXTBAR = "contextbar";
}
