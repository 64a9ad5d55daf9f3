/*
 * Declares a title bar that shows the user and perspective names, plus a category or static text
 * with an icon. Only the category display carries a perspective-category flag.
 */
package com.valrotra.client.gui.views;

import javax.swing.Icon;

/**
 * Defines a titlebar view.
 * 
 */
public interface ITitlebar extends IView
{
	public void setUsername( String username );

	public void setPerspectiveName( String perspectiveName );

	public void setCategoryDisplay( String display, Icon image, boolean perspectiveCategory );

	public void setStaticDisplay( String display, Icon image );
}
