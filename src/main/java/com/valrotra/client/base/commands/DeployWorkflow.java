/*
 * Deploys one or more workflow jar files, picked by the user, to the server. The file chooser is
 * filtered on the jar extension and allows several files at once. For each chosen file the status
 * line shows a running count and a fresh dialog is fetched from "Workflow.deployWorkflow" for the
 * Root type. The file's bytes are added to it as the ParFileData blob attribute, and the same
 * service is called with that dialog. The command finishes without a result whether or not any
 * files were chosen.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.dialog.fields.ExampleFileFilter;
import com.valrotra.client.gui.tools.RememberDirectoryFileChooser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.kernel.StatusContext;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.BlobAttribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.EntityResult;
import com.valrotra.tools.FileUtils;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;

public class DeployWorkflow extends DefaultExecutable {

	public void performAction(Command command, CommandContext context) throws CommandException {

		// The last used directory is remembered under the key "DeployWorkflowDirectory".
		JFileChooser fileChooser = new RememberDirectoryFileChooser("DeployWorkflowDirectory", null);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setMultiSelectionEnabled(true);

		ExampleFileFilter filter = new ExampleFileFilter();
		filter.addExtension("jar");
		fileChooser.setFileFilter(filter);
		if (fileChooser.showOpenDialog(Application.instance().getDesktop()) == JFileChooser.APPROVE_OPTION) {
			File[] file = fileChooser.getSelectedFiles();

			int i = 0;
			for (File file2 : file) {
				StatusContext statusLogger = context.getStatusLogger();
				// Because of the pre-increment the count starts at 1, so three files show 1 / 3, 2
				// / 3, then 3 / 3.
				statusLogger.info( ++i + " / " + file.length);
				// A new dialog is requested for each file, so attributes from one deployment are
				// not carried into the next.
				Dialog d = (Dialog)ServerApi.getClient().getDialogValues("Workflow.deployWorkflow", null, EntityType.getInstance(command.getCommandEntityType().getSystem(),"Root"),
						new Dialog());
				try {
					d.addAttribute(new Attribute( AttributeKey.getInstance("ParFileData", command.getCommandEntityType().getSystem()),
					new BlobAttribute(FileUtils.getContent(file2)) ));
				} catch (IOException e) {
					// A file that cannot be read stops the loop, and any files before it have
					// already been deployed.
					throw new CommandException(e.getMessage(), e);
				}
				ServerApi.getClient().callTypeService(EntityResult.class, "Workflow.deployWorkflow", EntityType.getInstance(command.getCommandEntityType().getSystem(),"Root"), d);
			}
		}

		context.commandFinished();

	}

}
