package com.valrotra.client.gui.views;

import javax.swing.Icon;

/**
 * Defines a functionality that is needed to create a container view that can
 * contain other views.
 * 
 */
public interface IViewContainerView extends IView
{
	/**
	 * Adds a view with a tab display text, icon and tooltip; the short form takes only the view.
	 */
	public void add( IView view, String display, Icon icon, String tip );

	public void add( IView view );

	public void remove( IView view );

	/**
	 * Brings an already added view to the front.
	 */
	public void showContainedView( IView view );
}
