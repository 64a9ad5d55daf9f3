package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.configuration.CfgNode;

public class ExpandRelationAndStartEditTreeTable extends DefaultExecutable {

	@Override
	public void performAction(Command command, CommandContext context)
			throws CommandException {
		// The expand and start-edit steps are configured commands; only the first of each is run,
		// and missing ones are skipped.
		Command[] commands = CommandElementLoader.loadCommands(
				(CfgNode) context.getCommandParameter().getParameter(
						"expandCommand"), "", "command");
		if (commands.length > 0) {
			Command expandCommand = commands[0];
			expandCommand.getParameter().setSourceHandles(new EntitySelection(context.getCommandParameter().getSourceHandles()));
			Object value = expandCommand.execute().getValue();

			// set the relation source handle to the command's source handle
			// note: the source handle of the command is the handler of the
			// entity to whom the relation
			// will be added.
			expandCommand.getCommandContext()
					.getTargetBrowser(false)
					.setRelationSourceHandle(
							context.getCommandParameter().getSourceHandle());

		}

		
		//wait that the expand operation made it over 
		SwingThreadRunner.waitForSwingUpdate();
		
		commands = CommandElementLoader.loadCommands(
				(CfgNode) context.getCommandParameter().getParameter(
						"startEditCommand"), "", "command");
		if (commands.length > 0) {
			Command startEditCommand = commands[0];
			startEditCommand.getParameter().setSourceHandles(new EntitySelection(context.getCommandParameter().getSourceHandles()));
			Object value = startEditCommand.execute().getValue();
		}

		context.commandFinished();
	}

}
