/*
 * Opens the file wrapped by the FileWithNaming in the command's "value" parameter by running
 * another command. That command's name comes from the "command" entry of the injected
 * configuration node.
 */
package com.valrotra.client.core.commands.fields;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.core.fields.multiobjecttextfield.multiplefileselection.FileWithNaming;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.configuration.CfgNode;

/**
 * Opens the file of a FileWithNaming via the configured open command
 */
public class OpenFile extends DefaultExecutable
{
	@CommandPlugin
	private CfgNode openFileCommand;

	@Override
	public void performAction(Command command, CommandContext context) throws CommandException
	{
		FileWithNaming fileWithNaming = (FileWithNaming)command.getParameter().getParameter("value");
		// The target command is resolved for the current perspective and receives the bare File as
		// its "file" parameter. It runs before this command reports finished.
		Command openFileCmd = CommandElementLoader.getCommand(openFileCommand.get("command"), false, context.getPerspectiveName());
		openFileCmd.getParameter().setParameter("file", fileWithNaming.getFile());
		openFileCmd.execute();

		context.commandFinished();
	}
}
