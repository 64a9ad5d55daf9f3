/*
 * Exchanges client-context objects in pairs between two configured lists, then may run a follow-up
 * command. Both lists are resolved from their configuration nodes against the command context. The
 * command is available only when both lists have the same length and any follow-up command passed
 * as the "postCommand" parameter is available too. The swap loop runs first, then the command is
 * marked finished, and only after that does the follow-up run.
 */
package com.valrotra.client.core.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.tools.ClientContextInfo;
import com.valrotra.client.tools.ClientContextManager;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.configuration.CfgNode;

/**
 * Vertauscht mehrere {@link ClientContextInfo}s
 *
 *
 */
public class SwapClientContextObjects extends DefaultExecutable {

	/**
	 * Entry i of this list is swapped with entry i of the right list.
	 */
	@CommandPlugin(required = true)
	private CfgNode leftClientContextInfos;

	@CommandPlugin(required = true)
	private CfgNode rightClientContextInfos;

	@Override
	public boolean isAvailable(Command command, CommandContext context) {
		if (!super.isAvailable(command, context))
			return false;
		Command postCommand = getPostCommand(command, context);
		if (null != postCommand && !postCommand.isAvailable()) {
			// The follow-up's disabled reason is copied so the user sees why this command is
			// unavailable.
			context.getCommandConfiguration().setDisabledReason(postCommand.getConfiguration().getDisabledReason());
			return false;
		}

		ClientContextInfo[] leftInfos =
				ClientContextInfo.getClientContextInfos(leftClientContextInfos, context);
		ClientContextInfo[] rightInfos =
				ClientContextInfo.getClientContextInfos(rightClientContextInfos, context);
		return leftInfos.length == rightInfos.length;
	}

	protected Command getPostCommand(Command command, CommandContext context) {
		// A parameter value that is not a Command, including a missing one, means there is no
		// follow-up.
		Object postCommand = command.getParameter().getParameter("postCommand");
		if (postCommand instanceof Command) {
			return (Command) postCommand;
		}
		return null;
	}

	@Override
	public void performAction(Command command, CommandContext context) throws CommandException {
		ClientContextInfo[] leftInfos =
				ClientContextInfo.getClientContextInfos(leftClientContextInfos, context);
		ClientContextInfo[] rightInfos =
				ClientContextInfo.getClientContextInfos(rightClientContextInfos, context);
		// Relies on both lists having the same length, which isAvailable requires.
		for (int i = 0; i < leftInfos.length; i++) {
			ClientContextInfo leftInfo = leftInfos[i];
			ClientContextInfo rightInfo = rightInfos[i];
			ClientContextManager.exchange(leftInfo, rightInfo);
		}
		context.commandFinished();
		Command postCommand = getPostCommand(command, context);
		// Availability is checked again after the swap; an unavailable follow-up is skipped
		// without a message.
		if (null != postCommand && postCommand.isAvailable()) {
			postCommand.execute();
		}
	}

}
