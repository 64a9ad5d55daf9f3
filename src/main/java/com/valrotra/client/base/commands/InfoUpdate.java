/*
 * Edits the context entity, either through a dialog passed in the "dialog" command parameter or
 * through the inherited Update flow. performAction aborts the command already running in the form
 * view, stores the context in a field and registers removeListener. The listener cancels the
 * command and unregisters itself if the edited entity is removed elsewhere. Apply sends the dialog
 * values to serverCommand; OK applies, unregisters the listener and closes the dialog; revert
 * reloads the form from the entity. An external abort also unregisters the listener.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.commands.Update;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.client.webservice.IEntityListener;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.result.EntityResult;

public class InfoUpdate extends Update
{
	/**
	 * Name of the server object service called on apply; required = false lets a command
	 * configuration leave it out and use this default.
	 */
	@CommandPlugin(required = false) public String serverCommand = "EAService.update";
	
	/**
	 * Only entityRemoved reacts, and it compares by identity (==) with the entity held by the
	 * stored context, so another instance of the same entity does not match.
	 */
	protected IEntityListener removeListener = new IEntityListener()
	{
		public void stateChanged(Entity[] entity)
		{
		}
		
		public void structureChanged(Entity[] entity)
		{
		}
		
		public void entityRemoved(Entity entity)
		{
			if (entity != null && entity == context.getEntity())
			{
				context.commandCanceled();
				ServerApi.getClient().removeEntityChangedListener(this);
			}
		}
	};
	
	/**
	 * Read by removeListener, so it is assigned before the listener is registered; otherwise an
	 * early removal event would dereference a null context.
	 */
	private CommandContext context;

	@Override
	public void performAction(Command command, final CommandContext context) throws CommandException
	{
		// Stops whatever command currently occupies the form view so this command can take it
		// over.
		context.getFormView(false).abortCommandExternal();
		command.getConfiguration().setForceShowFormDisabled(true);
		this.context = context;
		ServerApi.getClient().addEntityChangedListener(removeListener);
		if (context.getCommandParameter().hasParameter("dialog"))
		{
			try {
				// When a selection refresh is requested, entity info is fetched first; a failed
				// fetch is swallowed so the dialog still opens.
				if (context.isRefreshSelection()) ServerApi.getClient().getInfo(context.getEntity().getType(), context.getEntity());
            } catch (CommandException e1) {
            }
			Dialog dialog = (Dialog) context.getCommandParameter().getParameter("dialog");
			// Opens the passed dialog on the entity's type, using the values command from
			// getDialogValuesCommand.
			showDialogWithEntity(command, context, getDialogValuesCommand(context), context.getEntity().getType(), dialog);
		}
		else
		{
			try
            {
	            super.performAction(command, context);
            }
            catch (CommandException e)
            {
            	// A failure in the inherited flow closes the form and cancels the command instead
            	// of propagating the exception.
            	context.getFormView(false).close(true);
            	context.commandCanceled();
            }
		}
	}
	
	@Override
	public void onAbortExternal(Command command, CommandContext context)
	{
		ServerApi.getClient().removeEntityChangedListener(removeListener);
		super.onAbortExternal(command, context);
	}
	
	/**
	 * If applyButtonPressed throws, the unregister and close steps are skipped and the dialog
	 * stays open.
	 */
	public void okButtonPressed(Command command,CommandContext context) throws CommandException
	{
		applyButtonPressed(command, context);
		ServerApi.getClient().removeEntityChangedListener(removeListener);
		context.closeDialogAndFinish(null);
	}
	
	public void applyButtonPressed(Command command,CommandContext context) throws CommandException
	{
		// Overridable hook; a null result makes apply a no-op, while OK still closes the dialog.
		Dialog dialog = getDialogValues(command,context);
		if (dialog == null)
		{
			return;
	    }
		dialog.dumpModifiedAttributes();
		Entity entity = context.getEntity();
		// The dialog is the only argument; the returned EntityResult is not used.
		ServerApi.getClient().callObjectService(EntityResult.class, serverCommand, command.getCommandEntityType(), entity, new Object[]
		{ dialog });
		IView view = context.getEntityHandle().getEntityView();
		// Only a browser view with showResult set is reopened through getView with its
		// description.
		if (view instanceof IBrowser && context.isShowResult())
		{
			context.getView(view.getDescription(), true);
		}
	}
	
	protected Dialog getDialogValues(Command command,CommandContext context) throws CommandException
	{
		return context.getDialogValues();
	}
	
	public void revertButtonPressed(Command command,CommandContext context)
	{
		// Clearing first means fields for which the entity has no attribute lose the user's edits
		// instead of keeping them.
		context.getDialogForm().clearAllFields();
		context.getDialogForm().setAttributes(context.getEntity());
	}
}
