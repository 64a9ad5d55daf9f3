/*
 * Removes the elements currently selected in the list from the command's "list" parameter. The
 * removal is queued onto the Swing thread, so this command reports finished before it has
 * happened.
 */
package com.valrotra.client.core.commands.fields;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.core.fields.multiobjecttextfield.horizontallist.HorizontalListWithInput;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;

/**
 * Removes the selected elements/item of the supplied multiobjecttextfild that a command is attached to.
 */
public class RemoveSelectedElements extends DefaultExecutable
{
	@Override
	public void performAction(Command command, CommandContext context) throws CommandException
	{
		@SuppressWarnings("unchecked")
		final HorizontalListWithInput<Object> list = (HorizontalListWithInput<Object>)command.getParameter().getParameter("list");
		SwingThreadRunner.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				// The selection is read when the queued task runs, not when the command started.
				list.removeSelectedElements();
			}
		});
		context.commandFinished();
	}
}
