package com.valrotra.client.chooserview;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.Future;
import com.valrotra.tools.configuration.CfgNode;

import javax.swing.JComponent;

/**
 * The Interface ICommandChooser defines a component that displays all commands
 * that are available for a config node to user so that the user can choose any
 * of them.
 * 
 * @see ICommandChooserView
 * @see CommandChooserTree
 */
public interface ICommandChooser 
{
	/**
	 * Choose a command for the given config node and the entity handle. 
	 *
	 * @param model the config node
	 * @param selection the entity handle
	 * @return a future object
	 */
	Future<Command> getCommand(CfgNode model, EntityHandle selection);
	
	/**
	 * Sets the reference.
	 *
	 * @param component the new reference
	 */
	void setReference(JComponent component);
}
