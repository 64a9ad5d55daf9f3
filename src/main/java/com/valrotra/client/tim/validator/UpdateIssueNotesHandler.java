/*
 * Saves the text of a dialog field as the UserNotes attribute of the dialog's selected entity.
 * saveNote wraps the text in a SaveNote command, and SaveNote's performAction sends the server an
 * update whose dialog holds only that attribute.
 */
package com.valrotra.client.tim.validator;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.result.EntityResult;

public class UpdateIssueNotesHandler
{

	public UpdateIssueNotesHandler()
	{
	}

	public void saveNote(IValueField valueField, IDialogInfo dialogInfo){
		Object value = valueField.getValue();
		// Values that are not strings send nothing, and that includes null from an empty field.
		if (value instanceof String){
			Command command = CommandFactory.createCommand("SaveNote", new SaveNote(dialogInfo));
			command.getParameter().setParameter("UserNotes", value);
			// The commandQueue flag goes on the parameter of the dialog's selected handle, not on
			// the general parameter that carries the note.
			command.getParameter(dialogInfo.getSelectedHandle()).setParameter("commandQueue", "true");
			command.execute();
		}
	}

	public static class SaveNote extends DefaultExecutable
	{
		IDialogInfo info;
		public SaveNote(IDialogInfo info)
		{
			this.info = info;
		}

		@Override
		public void performAction(Command command, CommandContext context)
				throws CommandException
		{
		    Dialog dialog = new Dialog(context.getEntity().getType());
		    String note = (String) context.getCommandParameter().getParameter("UserNotes");
		    dialog.setAttribute("UserNotes", note);
		    EntityResult e = ServerApi.getClient().callObjectService(EntityResult.class, "EAService.update", context.getEntity().getType(), context.getEntity(),
                    new Object[] { dialog });
		    // If the update call throws, the command is not marked finished here.
		    context.commandFinished();
		}

	}

}
