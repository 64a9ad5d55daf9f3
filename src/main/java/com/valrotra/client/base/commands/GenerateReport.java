/*
 * Opens the "Report" dialog without an entity and, on OK, asks the server for a report on the
 * command's entity type built from the dialog values. The returned bytes go to a temporary
 * "report.pdf" that is opened with View.launchApplication; an IOException fails the command, else
 * the dialog closes and it finishes.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.commands.View;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.result.ObjectResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GenerateReport extends DefaultExecutable {

	public GenerateReport() {
		super();
	}

	public void performAction(Command command, CommandContext context) throws CommandException {
		showDialogWithoutEntity(command, context, "Report");
	}

	public void okButtonPressed(Command command, CommandContext context) throws CommandException {
		ObjectResult r =
			(ObjectResult) ServerApi.getClient().callTypeService(
				ObjectResult.class,
				"Report.generateReport",
				command.getCommandEntityType(),
				new Object[] { context.getDialogValues()});
		try {
			File f = Application.instance().createTempViewFile("report.pdf");
			FileOutputStream out = new FileOutputStream(f);
			out.write(r.getValue().getByteArrayValue());
			// Closing before launch makes sure all bytes are in the file when the viewer opens it.
			out.close();
			View.launchApplication(f);
		} catch (IOException ioe) {
			context.commandFailed(ioe);
			return;
		}
		context.closeDialogAndFinish(null);
	}
}
