/*
 * Creates an issue from the Create dialog, optionally as a child of the current entity, then
 * uploads each file picked in the dialog as an attachment of the new issue. okButtonPressed reads
 * the Files attribute before calling doCreate, because doCreate removes it from the same dialog
 * before the EAService.create call. The files then go one by one to AddAttachment.addAttachment.
 * applyButtonPressed creates an issue without uploading and reopens the dialog with the remaining
 * values.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.datamodel.result.EntityResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CreateIssue extends DefaultExecutable {

	/**
	 * Set through the command plugin configuration. When true and an entity is selected, the new
	 * issue gets that entity's ID as PARENT_ISSUE and is appended under it in the browser.
	 */
	@CommandPlugin(required=false)
	Boolean dependent = false;
	
	/**
	 * Removes the Files attribute from the dialog so it is not sent with the create call; a dialog
	 * without Files is left unchanged.
	 */
	public static void uploadSelectedFilesAndSetToDialog(Dialog d,
			CommandContext context) throws CommandException {

		// files are uploaded separately after creation, so drop them from the dialog
		Attribute a = d.getAttribute("Files","BASE");
		if (a==null) return;
		d.removeAttribute(a.getKey());

	}

	@Override
	public void performAction(Command command, CommandContext context)
			throws CommandException {
		Dialog d = new Dialog();

		if (dependent)
			if (context.getEntity() != null)
				d.addAttribute(new Attribute(AttributeKey.getInstance("PARENT_ISSUE", "BASE"),context.getEntity().getID()));
		
		showDialogWithoutEntity(command, context, "Create", d);
		
	}

	@Override
	public void okButtonPressed(Command command, CommandContext context)
			throws CommandException {

		Dialog attributes = context.getDialogValues();
		Attribute filesAttr = attributes.getAttribute("Files", "BASE");
		ValidValueObject<File>[] files = null;
		if (filesAttr!=null)
			files = (ValidValueObject<File>[])filesAttr.getValue();
		EntityResult result = doCreate(command, context, attributes);

		/*
		 * now uploading the files
		 */
		if (filesAttr != null) {
			context.createDefaultProgressListener();
			ValidValueObject<File>[] refis = files;
			Map<String,String> parameter = null;
			
			// Each file is uploaded with the new issue's short ID and its displayed name. An
			// IOException stops the loop, leaving later files unsent and the dialog open.
			for(ValidValueObject<File> f : refis) {
				parameter = new HashMap<String, String>();
				parameter.put("id",result.getValue().getID().getShortRepresentation());
				parameter.put("name", f.getDisplayedValue());
				try {
				EntityResult rs = (EntityResult)ServerApi.getClient().upload(EntityResult.class, result.getValue().getType(), null, "AddAttachment.addAttachment", parameter, new FileInputStream((File)f.getValue()));
				} 
				catch (IOException e) {
					throw new CommandException(e.getMessage(),e);
				}				
			}
		}
		context.closeDialogAndFinish(result);
	}

	private EntityResult doCreate(Command command, CommandContext context, Dialog attributes) throws CommandException{
		if (dependent) {
			if (context.getEntity() != null)
				attributes.addAttribute(new Attribute(AttributeKey.getInstance("PARENT_ISSUE", "BASE"),context.getEntity().getID()));
		}
		
		uploadSelectedFilesAndSetToDialog(attributes, context);

		ensureTargetBrowserEditModeIsClosed(command, context, true);
		EntityResult result = (EntityResult) ServerApi.getClient()
				.callTypeService(EntityResult.class, "EAService.create",
						command.getCommandEntityType(), new Object[] {attributes});

		// A dependent issue is appended as a child of the command's entity handle in that handle's
		// browser; any other issue is displayed by showInBrowser.
		if (dependent) {
			IBrowser browser = (IBrowser) context.getEntityHandle().getEntityView();
			browser.append(context.getEntityHandle(), EntityHandle.createHandle(result.getValue()), browser.getRootBrowserConfig(),"default");
		}
		else
			showInBrowser(result.getValue(), context, command);

		context.refreshSelection(command);
		
		return result;
		
	}

	@Override
	public void applyButtonPressed(Command command, CommandContext context)
			throws CommandException {

		Dialog attributes = context.getDialogValues();
		doCreate(command, context, attributes);
		// Name is removed so the reopened dialog keeps the other values for the next issue. Files
		// are already gone after doCreate, so files picked before Apply are not uploaded.
		attributes.removeAttribute(AttributeKey.getInstance("Name", "BASE"));
		context.closeDialog();
		showDialogWithoutEntity(command, context, "Create", attributes);
	}	

}
