package com.valrotra.client.plugins;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.webservice.CommandException;

/**
 * Delete flow: canDelete, then format for the dialog, performDelete, then postProcess.
 */
public interface IDelete extends IPlugin {
	/**
	 * @return true if the delete dialog may be executed
	 */
	public boolean canDelete(Command command, EntityHandle handle, boolean forced);
	
	/**
	 * if canDelete finishes with true we gather these values
	 * @return the name, the id text and the question for the dialog
	 */
	public String format(Command command, EntityHandle handle, boolean forced);
	
	/**
	 * delete the object 
	 */
	public void performDelete(Command command, EntityHandle handle, boolean forced) throws CommandException;
	
	/**
	 * try to refresh or delete a view after deleting the object
	 * @param command
	 * @param successful
	 * @param sourceHandles
	 */
	public void postProcess(final Command command, boolean successful, EntityHandle[] sourceHandles);
}
