package com.valrotra.client.plugins;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandKey;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.result.BooleanResult;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

/**
 * This default {@link IDelete} deletes the entity (or relation) of the selected
 * {@link EntityHandle} through a server call and removes it from the entity manager.
 *
 */
public class DefaultDeletePlugin implements IDelete {
	
	public DefaultDeletePlugin(){
		// NOP
	}

	public void configure(CfgNode node, CommandKey copy) {
		// NOP
	}

	/**
	 * @param command
	 * @param handle
	 * @param relation
	 * @return an {@link Entity} for the the handle and the type.
	 */
	protected Entity getEntity(Command command,EntityHandle handle,boolean relation){
		return relation	?	handle.getRelation()
							:	handle.getEntity();
	}
	
	/* (non-Javadoc)
	 * @see com.valrotra.client.plugins.IDelete#canDelete(com.valrotra.client.kernel.Command,
	 * 		com.valrotra.client.kernel.EntityHandle, boolean)
	 */
	public boolean canDelete(Command command, EntityHandle handle,boolean relation) {
		// Deleting an entity needs only a handle. Deleting a relation also needs the handle to
		// carry one.
		if( handle!=null && ( !relation || handle.getRelation()!=null)){
			return true;
		}
		// Sets the reason on the command configuration so a disabled command can show why.
		command.getConfiguration().setDisabledReason(Translations.get("command.DefaultDeletePlugin.disabled.reason"));
		return false;
	}

	public void performDelete(Command command, EntityHandle handle,boolean relation) throws CommandException {
		Entity entity =	getEntity(command,handle,relation);
			// The server command can be overridden by the "serverCommand" parameter and defaults
			// to "EAService.delete". The entity is removed locally only after this call returns
			// without throwing.
			ServerApi.getClient().callObjectService(BooleanResult.class, command.getParameter().getParameter("serverCommand","EAService.delete"), entity.getType(), entity,new Object[] { new Dialog() });
			ServerApi.getClient().getEntityManager().removeEntity(entity);
	}

	/* (non-Javadoc)
	 * @see com.valrotra.client.plugins.IDelete#format(com.valrotra.client.kernel.Command,
	 * 		com.valrotra.client.kernel.EntityHandle, boolean)
	 */
	public String format(Command command, EntityHandle handle, boolean relation) {
			// In relation mode the text is "relation display: entity display". A handle without a
			// relation throws NullPointerException here.
			return	relation	?
									(handle.getRelation().getDisplay()+": "+format(command,handle,false))
									:
									(handle.getEntity().getDisplay());
	}

	public void postProcess(Command command, boolean relation,EntityHandle[] deleted) {
		// NOP
	}
		
}
