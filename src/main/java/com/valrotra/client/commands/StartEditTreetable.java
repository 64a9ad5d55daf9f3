package com.valrotra.client.commands;

import com.valrotra.client.gui.treetable.EditTreeTableDialogInfoProvider;
import com.valrotra.client.gui.treetable.EntityModel;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.webservice.CommandException;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Start editing a browser to configure the layout of the table.
 * The view switches in a mode where you can add new rows and columns, 
 * move, delete and edit the columns and set some attributes in the table (if the store button is pressed).
 * With this action the browser will be shown as treetable view
 *
 */
public class StartEditTreetable extends AbstractEditTreetableCommand implements EditTreeTableDialogInfoProvider {

	private static Logger log = Logger.getLogger(StartEditTreetable.class);

	IBrowser view;

	public StartEditTreetable()
	{
	}


	@Override
	public boolean isAvailable( Command command, CommandContext context )
	{
		if (!super.isAvailable( command, context )){
			return false;
		}
		
		if (context.getPerspective() == null || 
				!context.getPerspective().isRegistered(context.getCommandConfiguration().getTargetDescription()))
			return false;
		
		// Passes false, so this only looks up the view. An IBrowser already in edit table mode
		// makes the command unavailable.
		IBrowser view = (IBrowser)(context.getTargetView(false)); 

		return (view != null && !view.isEditTableMode());
	}
	
	
	@Override
	public void performAction(Command command, CommandContext context)
			throws CommandException {
		// Resolves and activates the target view; unlike isAvailable, this call passes true, and
		// the result is assumed to be an IBrowser.
		view = (IBrowser)(context.getTargetView(true));

		EntityModel model = view.getEntityModel();
		List<EntityHandle> entityHandles = model.getAllHandles();
		// The "UpdateTable" command runs AddEntityToTable, which adds further handles to the same
		// view later. It inherits this command's parameters.
		Command startEditTableEdit = CommandFactory.createCommand( "UpdateTable", new AddEntityToTable());
		startEditTableEdit.getConfiguration().fillParameter(command.getConfiguration());
		// Edit mode is switched on before the commands are re-enabled, so enablement is evaluated
		// against a view that is already in edit mode.
		view.setEditTableMode(true,startEditTableEdit,this);
		CommandFactory.getInstance().enableCommands(SelectionContext.getInstance().getSelection());

		prepareHandles( entityHandles, view, command, context);
		
		context.commandFinished();
	}

	/**
	 * Inner class so it can reach the view field set by the outer performAction; it relies on that
	 * action having run first.
	 */
	public final class AddEntityToTable extends DefaultExecutable {
		@Override
		public void performAction(Command command, CommandContext context)
		throws CommandException
		{
			EntityHandle[] handles = context.getEntityHandles();

			prepareHandles(Arrays.asList(handles), view, command, context);

			context.commandFinished();
		}
	}
}
