package com.valrotra.client.gui.views;

import com.valrotra.tools.configuration.CfgException;

import javax.swing.JComponent;

/**
 * The viewoutline, which can be used to configure properties of a view.
 * 
 * 
 */
public interface IViewOutline
{
	/**
	 * Component that displays the outline; update refreshes it from configuration and may throw
	 * CfgException.
	 */
	public JComponent getComponent();

	public void update() throws CfgException;
}
