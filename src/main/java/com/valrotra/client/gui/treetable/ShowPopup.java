/*
 * Defers showing a context menu until run is called, either at the position of a mouse event or at
 * given coordinates on a component.
 */
package com.valrotra.client.gui.treetable;

import com.valrotra.client.gui.ContextMenu;

import java.awt.Component;
import java.awt.event.MouseEvent;

/**
 * Runnable that displays the popup menu.
 *
 */
public class ShowPopup implements Runnable {
	private Component c = null;
	private int x, y;
	private MouseEvent e = null;
	private ContextMenu popup = null;


	public ShowPopup(MouseEvent e, ContextMenu popup)
	{
		this.e=e;
		this.popup = popup;
	}

	public ShowPopup(ContextMenu popup, Component c, int x, int y)
	{
		this.popup=popup;
		this.c=c;
		this.x=x;
		this.y=y;
	}

	/**
	 * When both a mouse event and a popup are present, the event path is taken; without a popup
	 * nothing happens.
	 */
	public void run()
	{
		if(e != null && popup != null)
		{
			popup.display(e);
		}
		else if(popup != null)
		{
			popup.show(c, x, y);
		}
	}
}
