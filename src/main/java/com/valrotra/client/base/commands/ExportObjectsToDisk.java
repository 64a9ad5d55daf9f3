/*
 * Lets the user pick a target XML file in a save dialog and asks the server export service to
 * write the objects of the command's entity type there, passing "UTF-8" and the file's canonical
 * path. Cancelling the dialog ends the command as canceled, an IOException while resolving the
 * path ends it as failed, and otherwise it finishes normally.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.dialog.fields.ExampleFileFilter;
import com.valrotra.client.gui.tools.RememberDirectoryFileChooser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.result.BooleanResult;
import com.valrotra.tools.translator.Translations;

import java.io.IOException;

import javax.swing.JFileChooser;

public class ExportObjectsToDisk extends DefaultExecutable {

	public ExportObjectsToDisk() {
		super();
	}

	public void performAction(Command command, CommandContext context) throws CommandException {
		final JFileChooser chooser =
			new RememberDirectoryFileChooser(
				context,
				"DumpDatabaseToXml",
				Translations.get("command.ExportObjectsToDisk.dialog.title"));
		final ExampleFileFilter filter = new ExampleFileFilter();
		filter.addExtension("xml");
		chooser.setFileFilter(filter);
		final int result = chooser.showSaveDialog(Application.instance().getFrame());
		// Any chooser result other than approval, such as cancel or a dialog error, ends the
		// command as canceled before the server is contacted.
		if (JFileChooser.APPROVE_OPTION != result) {
			context.commandCanceled();
			return;
		}

		try {
			// getCanonicalPath can throw IOException, so the path is resolved inside the try and
			// the catch reports the error through commandFailed.
			BooleanResult r =
				(BooleanResult) ServerApi.getClient().callTypeService(
					BooleanResult.class,
					"IDataExport.exportObjectsToDisk",
					command.getCommandEntityType(),
					new Object[] { "UTF-8", chooser.getSelectedFile().getCanonicalPath()});
		} catch (IOException ioe) {
			context.commandFailed(ioe);
			return;
		}
		context.commandFinished();
	}
}
