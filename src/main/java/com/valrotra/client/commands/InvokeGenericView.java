/*
 * Forwards the command to the target view, cast to IGenericView. The "action" parameter, which
 * defaults to "invoke", closes that view when it is "close"; otherwise the view runs the command
 * itself.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.views.IGenericView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;

public final class InvokeGenericView extends DefaultExecutable
{
	@Override
	public void performAction(Command cmd, CommandContext cmdContext) throws CommandException
	{		
		IGenericView view = (IGenericView)cmdContext.getTargetView(true);
		if (cmdContext.getParameter("action","invoke").equals("close"))
		{
			view.close();
		}
		else
		{
			view.invokeCommand(cmd, cmdContext);
		}		
		cmdContext.commandFinished();
	}
}
