/*
 * Lets the user change the display name of one entry in a file list. A dialog shows a text field
 * prefilled with the current name. On OK, the entry at the given index is replaced on the Swing
 * thread by a new FileWithNaming that keeps the same file and takes the typed name.
 */
package com.valrotra.client.core.commands.fields;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.core.fields.multiobjecttextfield.horizontallist.HorizontalListWithInput;
import com.valrotra.client.core.fields.multiobjecttextfield.multiplefileselection.FileWithNaming;
import com.valrotra.client.gui.tools.OptionDialog;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.translator.Translations;

import javax.swing.JTextField;

/**
 * Command that opens a dialog to rename a file.
 */
public class RenameFile extends DefaultExecutable
{
	/**
	 * These are translation keys for the dialog title and text. Both are formatted with the file's
	 * name on disk, not with its current display name.
	 */
	@CommandPlugin
	private String dialogTitle;
	@CommandPlugin
	private String dialogText;

	@Override
	public void performAction(Command command, CommandContext context) throws CommandException
	{
		@SuppressWarnings("unchecked")
		final HorizontalListWithInput<FileWithNaming> list = (HorizontalListWithInput<FileWithNaming>)command.getParameter().getParameter("list");
		final FileWithNaming fileWithNaming = (FileWithNaming)command.getParameter().getParameter("value");
		// The "index" parameter must hold an Integer, because unboxing a missing value throws
		// before any dialog is shown.
		final int index = (Integer)command.getParameter().getParameter("index");
		JTextField field = new JTextField(fileWithNaming.getNaming());
		String title = Translations.get(dialogTitle, fileWithNaming.getFile().getName());
		String message = Translations.get(dialogText, fileWithNaming.getFile().getName());

		boolean okPressed = OptionDialog.getOkCancel(title, message, true, field);
		if(okPressed)
		{
			final String name = field.getText();
			// An empty name or an unchanged name leaves the entry untouched, so pressing OK on the
			// prefilled text changes nothing.
			if(!name.isEmpty() && !name.equals(fileWithNaming.getNaming()))
			{
				SwingThreadRunner.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						// The entry is replaced rather than modified, so the list model sees a set
						// at that index.
						list.getModel().set(index, new FileWithNaming(fileWithNaming.getFile(), name));
					}
				});
			}
		}

		context.commandFinished();
	}
}
