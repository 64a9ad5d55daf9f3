/*
 * Describes a category by display text, a normal icon and a small icon.
 */
package com.valrotra.client.gui.views;

import javax.swing.Icon;

public interface ICategory
{

	public abstract String getDisplay();

	public abstract Icon getIcon();
	
	public abstract Icon getSmallIcon();

}
