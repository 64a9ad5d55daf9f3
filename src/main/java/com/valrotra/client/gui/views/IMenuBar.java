package com.valrotra.client.gui.views;

import javax.swing.JMenuBar;

/**
 * Defines a menubar view.
 * 
 */
public interface IMenuBar extends IView
{
	/**
	 * Exposes the Swing menubar so a frame can install it; updateState refreshes it after state
	 * changes.
	 */
	public JMenuBar getMenuBar();

	public void updateState();
}
