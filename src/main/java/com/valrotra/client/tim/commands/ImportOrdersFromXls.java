/*
 * Imports orders from an Excel file picked by the user. The whole file is read into memory and
 * sent as one byte array to the type service "ImportOrders". A relation list result is shown in
 * the target browser. Cancelling the chooser cancels the command, and I/O errors fail it.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.tools.RememberDirectoryFileChooser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.result.RelationListResult;
import com.valrotra.datamodel.result.Result;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.filechooser.FileNameExtensionFilter;

public class ImportOrdersFromXls extends DefaultExecutable
{

	@Override
	public void performAction(Command command, CommandContext context) throws CommandException
	{

		// The key "FileChooserDirectory" is what the chooser uses to remember its last directory.
		RememberDirectoryFileChooser fChooser = new RememberDirectoryFileChooser(context, "FileChooserDirectory");
		fChooser.setFileFilter(new FileNameExtensionFilter("Excel (*.xls, *.xlsx)", "xls", "xlsx"));

		if (javax.swing.JFileChooser.APPROVE_OPTION != fChooser.showOpenDialog(Application.instance().getFrame())) {
			context.commandCanceled();
			return;
		}

		File file = fChooser.getSelectedFile();
		FileInputStream stream;
		try
		{
			stream = new FileInputStream(file);
			// The buffer is sized from the file length cast to int, and the bytes are sent as the
			// single service argument.
			byte[] byteArray = new byte[(int) file.length()];
			stream.read(byteArray);
			stream.close();
			// No result class is given, so the result's type is checked below. Only a
			// RelationListResult is displayed, and any other result just finishes the command.
			Result result = ServerApi.getClient().callTypeService(null, "ImportOrders", command.getCommandEntityType(), new Object[] {byteArray});

			if (result instanceof RelationListResult)
			{
				context.getTargetBrowser(true).show(((RelationListResult) result).getValue(), context.getBrowserConfig(command.getCommandEntityType()), true);
			}
			context.commandFinished();
		}
		catch (FileNotFoundException e)
		{
			context.commandFailed(e);
		}
		catch (IOException e)
		{
			context.commandFailed(e);
		}

	}

}
