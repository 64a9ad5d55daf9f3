/*
 * Asks for confirmation and then starts the server import of issues into the "Issue Workflow". The
 * command always ends as finished, even when the user declines.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.translator.Translations;

import javax.swing.JOptionPane;

public class ImportWorkflowIssues extends DefaultExecutable
{

	@Override
	public void performAction(Command command, CommandContext context) throws CommandException
	{

		int choose = JOptionPane.showConfirmDialog(Application.instance().getDesktop(), Translations.get("command.ImportWorkflowIssues.display"),Translations.get("command.ImportWorkflowIssues.display"),
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

		// 0 is JOptionPane.YES_OPTION. Answering no or closing the dialog skips the server call,
		// but the command still reports finished, not canceled.
		if (choose ==0 )
		{
			ServerApi.getClient().callTypeService(null, "IssueWorkflow.importIssuesIntoWorkflow", command.getCommandEntityType(), new Object[] {"Issue Workflow"});
		}
		context.commandFinished();

	}

}
