package com.valrotra.client.gui.views;

import com.valrotra.client.gui.ContextMenu;
import com.valrotra.client.kernel.Command;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

import javax.swing.JComponent;

public interface IViewField
{
	/**
	 * Configures the view field according to the data specified in the
	 * configuration node.
	 * 
	 * @param parent
	 *            The parent view.
	 * @param node
	 *            The configuration node.
	 * @throws CfgException
	 */
	public void configure( IView parent, CfgNode node ) throws CfgException;

	/**
	 * Dismisses the viewfield and enables clean up of any created components.
	 */
	public void dismiss();

	/**
	 * Returns the component of the viewfield. Viewfield are usually defined
	 * here to enable the creation of specified components besides the default
	 * components like buttons.
	 * 
	 * @return The component to display.
	 */
	public JComponent getComponent();

	/**
	 * Returns a description of the viewfield for purposes like part of an
	 * alternate context menu.
	 * 
	 * @return The description.
	 */
	public String getDescription();

	/**
	 * Returns the context menu information of the viewfield.
	 * 
	 * @return The context menu information of the viewfield.
	 */
	public ContextMenu getContextMenu();

	/**
	 * Returns the on click commands of this viewfield.
	 * 
	 * @return The on click commands of this viewfield, null if nothing.
	 */
	public Command[] getOnClickCommands();
}
