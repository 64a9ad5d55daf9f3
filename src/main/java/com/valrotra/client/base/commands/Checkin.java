/*
 * Checks in one or more entities through the multi-object command framework, uploading any files
 * the server asks for. preProcess records whether any selected entity was not already checked out.
 * getExecutionOrder puts those entities first, and displayDialog shows the Checkin dialog only for
 * them, using given or non-interactive values for the rest. For each entity, performAction
 * prepares the checkin, uploads the listed files, finishes the checkin, deletes the uploaded local
 * copies and reports a CheckinResult. postProcess shows the checked-in entities in the browser,
 * clears the selection and, for a single-object run, makes the one entity the global result.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.commands.Upload;
import com.valrotra.client.commands.multiobject.AbstractMultiObjectExecutable;
import com.valrotra.client.commands.multiobject.IExecutionStatus;
import com.valrotra.client.commands.multiobject.MultiObjectResult;
import com.valrotra.client.commands.multiobject.SingleObjectResult;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.plugins.IFileTransfer;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.result.EntityResult;
import com.valrotra.datamodel.result.FileListResult;

import java.util.Vector;

import org.apache.log4j.Logger;

public class Checkin extends AbstractMultiObjectExecutable {

	/**
	 * Per-entity result passed to commandFinished; postProcess reads only checkedIn, the entity
	 * returned by finishCheckin.
	 */
	private static class CheckinResult {
		Entity checkedIn;
		Dialog attributes;
		public CheckinResult(Entity checkedIn, Dialog attributes) {
			super();
			this.checkedIn = checkedIn;
			this.attributes = attributes;
		}
	}

	@SuppressWarnings("unused")
	private static Logger log = Logger.getLogger(Checkin.class);

	/**
	 * Key under which preProcess stores the mustShowDialog flag in the execution status.
	 */
	public static final String EXECUTION_MUST_SHOW_DIALOG = ".execution.mustShowDialog.";

	@CommandPlugin
	public IFileTransfer fileTransferPlugin;

	@Override
	public boolean displayDialog(Command command, CommandContext context, EntityHandle entityHandle, Dialog lastDialog) throws CommandException {

		// A "dialogValues" parameter, when present, sends even entities that were not checked out
		// down the non-interactive path.
		if (CommandTools.wasAlreadyCheckedOut(entityHandle.getEntity()) || context.getCommandParameter().hasParameter("dialogValues")){
			// use given dialog values if given!
			context.setNonInteractiveDialog((Dialog)context.getCommandParameter().getParameter("dialogValues"));
			return super.displayDialog(command, context, entityHandle, lastDialog);
		} else {
			// Pre-filled with the last dialog from the execution status, so values entered for an
			// earlier entity are offered again.
			showDialogWithEntity(command, context, "Checkin", command.getCommandEntityType(), getExecutionStatus().getLastDialog());
			return true;
		}
	}
	
	// perform non-checked-out entities first
	@Override
	public EntityHandle[] getExecutionOrder(Command command, CommandContext context, EntityHandle[] entityHandles) {
		EntityHandle[] entityHandles2 = context.getEntityHandles();
		Vector result = new Vector();
		for (EntityHandle entityHandle : entityHandles2) {
			if (CommandTools.wasAlreadyCheckedOut(entityHandle.getEntity())) {
				result.add(entityHandle);
			} else {
				// Inserting at index 0 reverses the relative order of entities that were not
				// checked out. For example, new entities A and B plus checked-out C come out as B,
				// A, C.
				result.add(0,entityHandle);
			}
		}
		return (EntityHandle[]) result.toArray(new EntityHandle[0]); 
	}

	@Override
	public void preProcess(Command command, CommandContext context, IExecutionStatus executionStatus) throws CommandException {
		// Evaluated once over all context handles before any entity is processed.
		executionStatus.set(EXECUTION_MUST_SHOW_DIALOG, mustShowDialog(context.getEntityHandles()));
	}

	@SuppressWarnings("unchecked")
	private boolean mustShowDialog(EntityHandle[] entityHandles) {
		for (EntityHandle entityHandle : entityHandles) {
			// Returns true at the first entity that was not already checked out; it returns false
			// only when every entity was, or when there are none.
			if (!CommandTools.wasAlreadyCheckedOut(entityHandle.getEntity())){
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public void performAction(Command command, CommandContext context, EntityHandle entityHandle) throws CommandException {
		try {
			// The same Dialog is passed to both prepareCheckin and finishCheckin for this entity.
			Dialog attributes = getDialog(command, context, true);

			FileListResult fileListResult = ServerApi.getClient().prepareCheckin(command.getCommandEntityType(), entityHandle.getEntity(), attributes);

			// The upload is skipped when the server lists no files, whether the list is null or
			// empty.
			if (fileListResult.getValue() != null && fileListResult.getValue().length > 0) {

				CommandTools.upload(fileTransferPlugin, fileListResult, command.getCommandContext().createDefaultProgressListener(), command.getCommandContext(), Upload.getNetworkDrivePrefixes(context));
			}


			// finishCheckin receives the file list that the prepare step returned.
			EntityResult entityResult = ServerApi.getClient().finishCheckin(command.getCommandEntityType(), entityHandle.getEntity(), fileListResult.getValue(), attributes);
			CommandTools.deleteUploaded(fileListResult, context, false);
			context.commandFinished(new CheckinResult(entityResult.getValue(), context.getDialogValues()));
		} catch (Exception ex) {
			throw new CommandException(ex);
		}
	}

	public void postProcess(Command command, CommandContext context, MultiObjectResult multiObjectResult) throws CommandException {
		SingleObjectResult[] successfulResults = multiObjectResult.getSuccessfulResults();
		// When no entity succeeded, nothing is shown and the selection is left as it was.
		if (successfulResults.length == 0)
			return;
		Entity[] checkedinEntities = new Entity[successfulResults.length];
		for (int i = 0; i < successfulResults.length; i++) {
			checkedinEntities[i] = ((CheckinResult)successfulResults[i].getResultObject()).checkedIn;
		}
		showInBrowser(checkedinEntities, context, command);
		// replace selection with checked in entities
		SelectionContext.getInstance().unselectAll();

		// The global result is set only when the run was single and exactly one entity was checked
		// in.
		if (multiObjectResult.isSingle() && checkedinEntities.length == 1) {
			// single row multiobjects set result to the Checked in entity
			multiObjectResult.setGlobalResult(checkedinEntities[0]);
		}
	}


}
