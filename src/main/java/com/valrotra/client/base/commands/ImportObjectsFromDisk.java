/*
 * Lets the user pick an .xml or .zip file and uploads its contents as a stream to the server's
 * "IDataExport.importObjectStream" service for the command's entity type, with a null argument and
 * an empty parameter map. Cancelling ends the command as canceled, an exception during the upload
 * ends it as failed, and otherwise it finishes.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.dialog.fields.ExampleFileFilter;
import com.valrotra.client.gui.tools.RememberDirectoryFileChooser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.result.BooleanResult;
import com.valrotra.tools.translator.Translations;

import java.io.FileInputStream;
import java.util.Collections;

import javax.swing.JFileChooser;

public class ImportObjectsFromDisk extends DefaultExecutable {
	/**
	 * Holds the chooser result; it is a field because the anonymous Runnable cannot assign a local
	 * variable of performAction.
	 */
	int fileChooserResult;

	public void performAction(final Command command, CommandContext context) throws CommandException {
		final JFileChooser chooser =
			new RememberDirectoryFileChooser(
				context,
				"ImportObjectsFromDisk",
				Translations.get("command.ImportObjectsFromDisk.dialog.title"));
		final ExampleFileFilter filter = new ExampleFileFilter();
		filter.addExtension("xml");
		filter.addExtension("zip");
		chooser.setFileFilter(filter);

	    try {
	      // invokeAndWait blocks until the chooser has closed, so fileChooserResult is set before
	      // it is read.
	      SwingThreadRunner.invokeAndWait(new Runnable() {
	        public void run() {
	        	// The approve button is labelled "OK".
	        	fileChooserResult = chooser.showDialog(Application.instance().getFrame(), "OK");
	        }
	      });
	    } catch (Exception e) {
	      context.commandFailed(e);
	    }
		if (JFileChooser.APPROVE_OPTION != fileChooserResult) {
			context.commandCanceled();
			return;
		}
		try {
			// Any exception from opening the file or from the upload fails the command.
			ServerApi.getClient().upload(BooleanResult.class,
				command.getCommandEntityType(),
				null, "IDataExport.importObjectStream", Collections.emptyMap(),
				new FileInputStream(chooser.getSelectedFile()));
		} catch (Exception e) {
			context.commandFailed(e);
			return;
		}
		context.commandFinished();
	}
}
