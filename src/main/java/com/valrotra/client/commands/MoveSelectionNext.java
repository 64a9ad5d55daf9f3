/*
 * Moves the selection of the current browser view one step forward by calling moveSelection(true)
 * on the Swing thread; other view kinds are left alone.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;

public final class MoveSelectionNext extends DefaultExecutable{
	

	public void performAction(Command command,final CommandContext context) throws CommandException
	{
		
		SwingThreadRunner.invokeLater(new Runnable () {

			public void run() {
				if (context.getEntityHandle()!=null && context.getEntityHandle().getEntityView() instanceof IBrowser) {
					IBrowser browser=(IBrowser)context.getEntityHandle().getEntityView();
					browser.moveSelection(true);
				}
			}
			
		});
		// The command is marked finished right after queuing, before the selection has actually
		// moved.
		context.commandFinished();
	}
	
}
