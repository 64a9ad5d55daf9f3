package com.valrotra.client.gui.views;

import java.util.Vector;

public interface IViewOutlineController
{
	/**
	 * Returns the view which is controlled by this {@link IViewOutlineController}.
	 * 
	 * @return The view.
	 */
	public IView getView();

	/**
	 * Returns the {@link IViewOutline}.
	 * 
	 * @return The view outline.
	 */
	public IViewOutline getViewOutline();

	/**
	 * Raw Vector of config panels; the element type is not declared.
	 */
	public Vector getConfigPanels();
}
