/*
 * Lets the user pick one or more files and adds each one to the list passed in the command's
 * "list" parameter, as a FileWithNaming named after the file itself. The chooser runs on the
 * calling thread. Only the change to the list model is handed to the Swing thread. The command
 * reports finished whether or not any files were chosen.
 */
package com.valrotra.client.core.commands.fields;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.core.fields.multiobjecttextfield.horizontallist.HorizontalListWithInput;
import com.valrotra.client.core.fields.multiobjecttextfield.multiplefileselection.FileWithNaming;
import com.valrotra.client.gui.tools.RememberDirectoryFileChooser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.translator.Translations;

import java.io.File;

/**
 * Command that Opens a File Chooser and adds all selected files to the list.
 */
public class AddFilesToMultipleFilesChooser extends DefaultExecutable
{
	public final static String FileChooser_Title_Key = "horizontallist.multiplefileselection.filechooser.title";

	@Override
	public void performAction(Command command, final CommandContext context) throws CommandException
	{
		@SuppressWarnings("unchecked")
		final HorizontalListWithInput<FileWithNaming> list = (HorizontalListWithInput<FileWithNaming>)command.getParameter().getParameter("list");
		// If the lookup returns the key unchanged, the title is treated as untranslated and a
		// fixed English title is used instead.
		String fileChooserTitle = Translations.get(FileChooser_Title_Key);
		if(FileChooser_Title_Key.equals(fileChooserTitle))
			fileChooserTitle = "Choose File";

		RememberDirectoryFileChooser fileChooser = new RememberDirectoryFileChooser("FileChooser", fileChooserTitle);
		fileChooser.setMultiSelectionEnabled(true);
		final int chosenOption = fileChooser.showOpenDialog(Application.instance().getFrame());
		// Cancelling or closing the chooser leaves the list untouched, but the command still
		// finishes below.
		if(chosenOption == RememberDirectoryFileChooser.APPROVE_OPTION)
		{
			final File[] files = fileChooser.getSelectedFiles();
			// The files are added later on the Swing thread, so commandFinished can run before
			// they appear in the list.
			SwingThreadRunner.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					for (File file : files)
						list.getModel().addElement(new FileWithNaming(file, file.getName()));
				}
			});
		}
		context.commandFinished();
	}
}
