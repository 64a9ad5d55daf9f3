/*
 * Puts the browser views behind the context's entity handles into edit-table mode and passes all
 * the handles to the inherited prepareHandles. Commands are re-enabled for the current selection
 * first, then each handle is collected, and the browser field ends up holding the last browser
 * view met in the loop.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.webservice.CommandException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class StartEditTreetableRow extends AbstractEditTreetableCommand {

	private static Logger log = Logger.getLogger(StartEditTreetableRow.class);

	IBrowser view;

	public StartEditTreetableRow()
	{
	}


	@Override
	public boolean isAvailable( Command command, CommandContext context )
	{
		if (!super.isAvailable( command, context )){
			return false;
		}else{
			return true;
		}
	}

	@Override
	public void performAction(Command command, CommandContext context)
			throws CommandException {
		CommandFactory.getInstance().enableCommands(SelectionContext.getInstance().getSelection());
		EntityHandle[] handles = context.getEntityHandles();
		List<EntityHandle> l = new ArrayList<EntityHandle>();

		// Every handle goes into the list whether or not its view is a browser; only browser views
		// are switched to edit mode, and one already in that mode is not switched again.
		for (EntityHandle handle : handles) {
			if(handle.getEntityView() instanceof IBrowser){
				view = (IBrowser)(handle.getEntityView());
				if (!view.isEditTableMode()) {
					view.setEditTableMode(true, null, this);
				}
			}
			l.add(handle);
		}

		// If no handle belongs to a browser, view still holds whatever it held before this call,
		// null on a fresh instance.
		prepareHandles( l, view, command, context);

		context.commandFinished();
	}

}
