package com.valrotra.client.gui.views;

/**
 * Filter for views.
 * 
 */
public interface IViewFilter
{
	/**
	 * Accepts the view or not.
	 * 
	 * @param view
	 * @return True if the view is accepted by this filter, false if not.
	 */
	public boolean accepts( IView view );
}
