package com.valrotra.client.gui.views;

import com.jidesoft.docking.PopupMenuCustomizer;

/**
 * Factory which should provide specific components according to the view, like
 * for example the {@link IViewOutlineController}.
 * 
 */
public interface IViewOutlineControllerFactory
{
	/**
	 * Returns the ViewOutlineController for the specified view.
	 * 
	 * @param view
	 *            The view for which the ViewOutlineController has to be
	 *            created.
	 * @return The ViewOutlineController.
	 */
	public IViewOutlineController getViewOutlineController( IView view );

	/**
	 * Returns the PopupMenuCustomizer.
	 * 
	 * @return The PopupMenuCustomizer.
	 */
	public PopupMenuCustomizer getPopupMenuCustomizer();

	/**
	 * Returns the DockableFrameCustomizer.
	 * 
	 * @return The DockableFrameCustomizer.
	 */
	public IDockableFrameCustomizer getDockableFrameCustomizer();
}
