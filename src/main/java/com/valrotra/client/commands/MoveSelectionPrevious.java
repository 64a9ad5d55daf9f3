/*
 * Calls moveSelection(false) on the Swing thread when the current entity view is a browser, and
 * does nothing for other views.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;

public final class MoveSelectionPrevious extends DefaultExecutable {

	public void performAction(Command command,final CommandContext context) throws CommandException
	{
		
		SwingThreadRunner.invokeLater(new Runnable () {

			public void run() {
				if (context.getEntityHandle()!=null && context.getEntityHandle().getEntityView() instanceof IBrowser) {
					IBrowser browser=(IBrowser)context.getEntityHandle().getEntityView();
					browser.moveSelection(false);
				}
			}
			
		});
		// Finishes the command without waiting for the queued selection move to run.
		context.commandFinished();
	}	
	
}
