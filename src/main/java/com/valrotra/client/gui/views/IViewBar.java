/*
 * Declares a command bar attached to a view that listens for command state changes and exposes its
 * Swing component. It takes a redo command together with the view that owns it. It also takes
 * browser-specific and type-specific commands from a BrowserConfig. Each kind has a matching
 * hasExplicit query, and both command setters can fail with a CfgException.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.ICommandStateListener;
import com.valrotra.tools.configuration.CfgException;

import java.awt.Component;

import javax.swing.JComponent;

public interface IViewBar extends ICommandStateListener
{
	public JComponent getComponent();

	public void dismiss();

	public boolean hasExplicitRedoCommandButton();

	public void setRedoCommand( Command redoCommand, IView owningView );

	/**
	 * The base config stored here can be read back through the getter below.
	 */
	public void setBaseBrowserConfigForTypeSpecificCommands( BrowserConfig config );
	
	public BrowserConfig getBaseBrowserConfigForTypeSpecificCommands();
	
	public boolean hasExplicitBrowserSpecificCommandButtons();
	
	public void setBrowserSpecificCommands( BrowserConfig config ) throws CfgException;
	
	public boolean hasExplicitTypeSpecificCommandButtons();
	
	public void setTypeSpecificCommands( BrowserConfig config ) throws CfgException;
	
	public void adjustToSize( Component component );
}
