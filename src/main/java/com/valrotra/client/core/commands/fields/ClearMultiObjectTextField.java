/*
 * Empties the model of the list held in the command's "list" parameter. It then moves keyboard
 * focus back to that list's input component, doing both on the Swing thread.
 */
package com.valrotra.client.core.commands.fields;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.core.fields.multiobjecttextfield.horizontallist.HorizontalListWithInput;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;

/**
 * Clears the list of the supplied multi object field that a command is attached to.
 */
public class ClearMultiObjectTextField extends DefaultExecutable
{
	@Override
	public void performAction(Command command, CommandContext context) throws CommandException
	{
		@SuppressWarnings("unchecked")
		final HorizontalListWithInput<Object> list = (HorizontalListWithInput<Object>)command.getParameter().getParameter("list");
		// Clearing and focusing are queued on the Swing thread, so the command reports finished
		// before the list is actually empty.
		SwingThreadRunner.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				list.getModel().clear();
				list.getInputComponent().requestFocus();
			}
		});
		context.commandFinished();
	}
}
