package com.valrotra.client.commands;

import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.restful.ExpandAttributes;
import com.valrotra.datamodel.result.EntityResult;

import org.apache.log4j.Logger;

/**
 * Update allows the editing of a object
 */
public class Update extends DefaultExecutable {
	private static Logger log = Logger.getLogger(Update.class);

	public Update() {
		super();
	}

	/**
	 * Command that launches dialog to get attributevalues and calls the
	 * dialogmethod
	 * 
	 * @param command
	 *            the command
	 * @param commandContext
	 *            command context for callbacks from the command
	 * @throws CommandException
	 */
	public void performAction(Command command, CommandContext commandContext) throws CommandException {
		// When the selection is marked for refresh, the entity is reloaded from the server first,
		// so the dialog shows current values instead of cached ones.
		if (commandContext.isRefreshSelection()) {
			ServerApi.getClient().getInfo(commandContext.getEntity().getType(), commandContext.getEntity());
		}
		showDialogWithEntity(command, commandContext, getDialogValuesCommand(commandContext));
	}

	/**
	 * Switches the attributevalues of the specified object.
	 * 
	 * @param command
	 *            the command
	 * @param commandContext
	 *            command context for callbacks from the command
	 * @throws CommandException
	 */
	public void okButtonPressed(Command command, CommandContext commandContext) throws CommandException {
		Dialog dialogValues = commandContext.getDialogValues();
		// Dumps the modified attributes before the dialog values are sent.
		dialogValues.dumpModifiedAttributes();

		EntityHandle handle = commandContext.getEntityHandle();
		// Browser-only steps below depend on this flag; other views get no expand attributes and
		// no view refresh.
		boolean handleIsInBrowser = handle.getEntityView() instanceof IBrowser;
		
		ExpandAttributes browserAttributes = null;
		if( handleIsInBrowser ) {
			IBrowser browser = (IBrowser)handle.getEntityView();
			// Uses the browser's configuration for this handle so the server returns the
			// attributes that browser shows.
			browserAttributes = browser.getBrowserConfigForHandle(handle).buildExpandAttributes();
		}
		
		// The returned result is not used further here.
		EntityResult result = (EntityResult)ServerApi.getClient().callObjectService(
		              EntityResult.class, 
		              browserAttributes,
		              getServerCommand(commandContext), 
					  command.getCommandEntityType(), 
					  commandContext.getEntity(),
                      new Object[] { dialogValues });

		if( commandContext.isShowResult() && handleIsInBrowser ) {
			// The browser view is looked up again by its description, passing true as the second
			// argument.
			commandContext.getView(handle.getEntityView().getDescription(), true);
		}
		commandContext.closeDialogAndFinish(null);
	}

	/**
	 * Getter for the parameter 'dialogValuesCommand'
	 * 
	 * @return dialog(query) command name for entity type
	 */
	protected String getDialogValuesCommand(CommandContext commandContext) {
		// The dialog definition name can be overridden with the "dialogValuesCommand" parameter;
		// it defaults to "Update".
		return commandContext.getParameter("dialogValuesCommand", "Update");
	}

	/**
	 * Getter for default server service
	 * 
	 * @return server function name
	 */
	protected String getServerCommand(CommandContext commandContext) {
		// The server method can be overridden with the "serverCommand" parameter, for example to
		// call a different service.
		return commandContext.getParameter("serverCommand", "EAService.update");
	}
}
