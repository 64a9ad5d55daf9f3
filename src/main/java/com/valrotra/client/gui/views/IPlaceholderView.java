/*
 * Declares a view that holds one replaceable inner view, which can be set, read and cleared, and
 * reports whether its top and bottom tab backgrounds are initialized.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.kernel.Command;

/**
 * Defines a placeholder view.
 * 
 */
public interface IPlaceholderView extends IView
{
	public void setView( IView view );
	
	@Override
	public void setOnActivateCommands( Command[] commands );

	public IView getView();

	public void clearView();
	
	public boolean isTopBackgroundInitialized( boolean create );
	
	public boolean isBottomBackgroundInitialized( boolean create );
}
