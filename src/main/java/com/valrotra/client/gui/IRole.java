/*
 * Describes a role: its name, display text and icons, the perspectives tied to it, and visibility
 * and accessibility checks by server or name.
 */
package com.valrotra.client.gui;

import com.valrotra.client.gui.perspectives.PerspectiveManager;

public interface IRole
{
	public String getName();
	
	public String getDisplay();
	
	public String getIconPath();
	
	public String[] getPerspectiveNames();
	
	public boolean isHidden(String serverName);
	
	public String getDesktopDisplay();
	
	public String getDesktopIconPath();
	
	public boolean isAccessible(String secName);
	
	public void setServerPerspectives(String[] names);
	
	/**
	 * Chooses the start perspective from a name supplied by the desktop, a PerspectiveManager and
	 * a fallback name.
	 */
	public String getStartPerspectiveName(String desktopStartPerspectiveName, PerspectiveManager pm, String defaultPerspectiveName);
}
