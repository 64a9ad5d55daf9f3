/*
 * Declares a toolbar view whose active category is read as an object but set by index.
 */
package com.valrotra.client.gui.views;

/**
 * Defines a toolbar view.
 * 
 */
public interface IToolbar extends IView
{
	public ICategory getActiveCategory();

	public void setActiveCategoryIndex( int index );

	/**
	 * Key name for the always-show-more setting, shared by toolbar implementations.
	 */
	public static final String ALWAYS_SHOW_MORE = "alwaysShowMore";
}
