package com.valrotra.client.gui.tools;

/**
 * Defines some application related icons (typically icon name strings) in order to
 * centralize this kind of information.
 *
 */
public class Icons {

	/**
	 * Resource paths of icon images; the folder name gives the pixel size.
	 */
	public final static String PERSPECTIVE_DEFAULT_SMALL = "icons/16x16/window_application.png";
	public final static String USER_DEFAULT_SMALL = "icons/16x16/user1.png";

	public final static String EMPTY_LARGE = "icons/32x32/empty.png";
	
	// icons used by componentfactory calls (those live in the property file)
	public final static String ICON_REQUIRED_SMALL = "componentfactory.required.icon";
	
	
}
