/*
 * Runs a selection dialog inside a floating view: it loads the configured query commands into a
 * browser, and copies the entities the user picks into the EntitySelectionList passed as the
 * "entitySelectionList" command parameter. performAction must run first, because it fills the
 * floating, browser, query and list fields that the button handlers and the double-click command
 * later read. OK and apply both turn each selected handle into a ValidValueObject; OK then closes
 * the dialog, while apply leaves it open. Cancel, external abort, OK and closing the floating view
 * all end in hideViewAndFinish, which finishes the command at most once.
 */
package com.valrotra.client.core.commands;

import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.core.fields.entityselectionlist.EntitySelectionList;
import com.valrotra.client.core.plugins.DefaultEntityToValidValueConverter;
import com.valrotra.client.core.plugins.IEntityToValidValueConverter;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IButtonBar;
import com.valrotra.client.gui.views.IFloatingView;
import com.valrotra.client.gui.views.IForm;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

@Deprecated
public class EntitySelectionListQuery extends DefaultExecutable
{
	private IFloatingView floating;
	private Command[] query;
	/**
	 * Set by the first hideViewAndFinish call under this object's lock, so a close event and a
	 * button press arriving together finish the command only once.
	 */
	private boolean hidden = false;
	/**
	 * Kept so hideViewAndFinish can detach the same listener instance that performAction
	 * registered.
	 */
	private IFloatingView.CloseListener listener;
	protected IBrowser browser;
	protected EntitySelectionList list;
	
	/**
	 * Optional; when null, getValidValueObject falls back to
	 * DefaultEntityToValidValueConverter.instance().
	 */
	@CommandPlugin(required=false)
	protected IEntityToValidValueConverter entityConverter = null;

	/**
	 * True makes a double click act like OK (add and close); false makes it act like apply (add
	 * and stay open).
	 */
	@CommandPlugin(required=false)
	protected Boolean closeOnDoubleClick = true;

	
	@Override
	public void performAction(Command command, final CommandContext context) throws CommandException
	{
		// The list comes from the invoking command's parameters; without it there is nowhere to
		// put the selection, so the command fails before any view is touched.
		list = (EntitySelectionList)command.getParameter().getParameter("entitySelectionList");
		if(list == null)
		{
			throw new CommandException("Missing parameter entitySelectionList");
		}
		floating = getFloating(context);
		browser = CommandTools.getView(context, "browser", "browser", IBrowser.class);
		// The browser must already be set here, because getQueryCommands points every query
		// command at the browser's description.
		query = getQueryCommands(context);
		configureButtonBar(context, command);
		context.getView(floating.getDescription(), true);
		// Captures the context so that closing the floating view by other means still runs the
		// same cleanup as cancel.
		listener = new IFloatingView.CloseListener()
		{
			@Override
			public void closed(IFloatingView view)
			{
				hideViewAndFinish(context);
			}
		};
		floating.addCloseListener(listener);
		// Only the first query runs now; getQueryCommands attached any later ones to their forms'
		// activation.
		query[0].execute();
		// The double-click command replays OK or apply against the original command and context,
		// not against its own.
		Command doubleClickCommand = CommandFactory.createCommand("DoubleClickPerformed", new DoubleClickPerformed(command, context));
		doubleClickCommand.getConfiguration().setSuppressStandardOutput(true);
		browser.setOnDoubleClickCommands(new Command[]{ doubleClickCommand });
	}

	private void configureButtonBar(CommandContext context, Command command) throws CommandException
	{
		IButtonBar buttonBar = CommandTools.getView(context, "buttonbar", "buttonbar", IButtonBar.class);
		buttonBar.setButtons(CommandTools.getButtonCommands(context, command, false));
	}

	/**
	 * Loads the commands under the required "query" parameter and wires each one. Example: with
	 * commands A and B and parameters form-0 and form-1, both target the browser, A gets form-0 as
	 * its form and is executed by performAction, and B gets form-1 and is set to run when form-1
	 * is activated.
	 */
	private Command[] getQueryCommands(CommandContext context) throws CommandException
	{
		CommandTools.checkParameter(context, "query", true);
		CfgNode parameter = (CfgNode)context.getCommandParameter().getParameter("query");
		Command[] query = CommandElementLoader.loadCommands(parameter, context.getPerspectiveName(), "command");
		int i = 0;
		for(Command command: query)
		{
			command.getConfiguration().setTargetDescription(browser.getDescription());
			ViewDescription formDesc = null;
			if(context.getCommandParameter().getParameter("form-" + i)!=null)
			{
				formDesc = new ViewDescription("form", context.getCommandParameter().getParameter("form-" + i).toString());
				command.getConfiguration().setFormDescription(formDesc);
				// A command already running in that form is aborted so the new query can take the
				// form over.
				IForm form = (IForm)context.getView(formDesc, false);
				if(form != null)
				{
					form.abortCommandExternal();
				}
				// Waits for pending Swing work so the abort has taken effect before the form is
				// looked up again.
				SwingThreadRunner.waitForSwingUpdate();
				if(i != 0)
				{
					// Index 0 is skipped because performAction executes the first command
					// directly.
					IView view = context.getView(formDesc, IForm.class, false);
					if(view == null)
					{
						throw new CommandException("Browser not found: " + formDesc);
					}
					view.setOnActivateCommands(new Command[]{ command });
				}
			}
			// Each query receives this command's whole parameter set nested under "query-<i>",
			// plus the dialog info and the current selection as source handles.
			command.getParameter().setNestedParameter("query-" + i, context.getCommandParameter().getParameter());
			command.getParameter().setParameter("IDialogInfo", context.getCommandParameter().getParameter("IDialogInfo"));
			command.getParameter().setSourceHandles(context.getCommandParameter().getSelection());
			i++;
		}
		return query;
	}

	private static IFloatingView getFloating(CommandContext context) throws CommandException
	{
		IFloatingView floating = (IFloatingView)context.getTargetView(IFloatingView.class, false);
		if(floating == null)
		{
			throw new CommandException("floating view not found.");
		}
		return floating;
	}
	
	/* Interface to dialog */
	public void okButtonPressed(Command command, CommandContext context) throws CommandException
	{
		// An empty selection raises a translated error and leaves the dialog open, so the user can
		// pick again.
		EntityHandle[] selectedHandles = browser.getSelection().getMultiSelection();
		if(selectedHandles.length == 0)
		{
			throw new CommandException(Translations.get("command.EntitySelectionListQuery.noselection"));
		}

		//Create an array of valid value objects that will be added to the entitySelectionList
		ValidValueObject[] values = new ValidValueObject[selectedHandles.length];
		// All handles are converted before anything is added, so a failing conversion leaves the
		// list unchanged; the values then go in with one addElements call.
		for (int i = 0; i < selectedHandles.length; i++) {
			EntityHandle o = selectedHandles[i];
			ValidValueObject value = getValidValueObject(command, context, o);
			values[i] = value;
		}
		list.addElements(values);
		
		hideViewAndFinish(context);
	}

	protected void hideViewAndFinish(final CommandContext context)
	{
		// Only the first caller gets past this block; any re-entry, including one through the
		// close listener, returns at once.
		synchronized (this)
		{
			if(hidden)
			{
				return;
			}
			hidden = true;
		}
		floating.hide();
		floating.removeCloseListener(listener);
		if(context.isClearBrowser())
		{
			browser.clear();
		}
		// query is still null if performAction failed before the query commands were loaded.
		if(query != null)
		{
			for(Command command: query)
			{
				// Each query command's own context is finished before the double-click hook is
				// cleared and the dialog's context is finished last.
				command.getCommandContext().commandFinished();
			}
		}
		browser.setOnDoubleClickCommands(null);
		context.commandFinished();
	}

	public void cancelButtonPressed(Command command, CommandContext context)
	{
		hideViewAndFinish(context);
	}

	public void onAbortExternal(Command command, CommandContext context)
	{
		hideViewAndFinish(context);
	}

	/* Interface to dialog end */
	
	public void applyButtonPressed(Command command, CommandContext context) throws CommandException
	{
		// Unlike OK, each value is added with its own addElement call as it is converted, and the
		// dialog stays open.
		EntityHandle[] selectedHandles = browser.getSelection().getMultiSelection();
		if(selectedHandles.length == 0)
		{
			throw new CommandException(Translations.get("command.EntitySelectionListQuery.noselection"));
		}
		
		for(EntityHandle o: browser.getSelection().getMultiSelection())
		{
			ValidValueObject value = getValidValueObject(command, context, o);
			list.addElement(value);
		}
	}
	
	protected ValidValueObject getValidValueObject(Command command, CommandContext context, EntityHandle handle) throws CommandException
	{
		// The converter is chosen on every call, so a plugin value set later is still picked up.
		IEntityToValidValueConverter converter = (entityConverter == null) ? DefaultEntityToValidValueConverter.instance() : entityConverter;
		return converter.convert(command, context, handle.getEntity());
	}

	/**
	 * Inner, non-static class so it can read closeOnDoubleClick and call the outer handlers.
	 */
	public class DoubleClickPerformed extends DefaultExecutable
	{
		Command originCommand;
		CommandContext originContext;
		
		public DoubleClickPerformed(Command originCommand, CommandContext originContext)
		{
			this.originCommand = originCommand;
			this.originContext = originContext;
		}
		
		@Override
		public void performAction(Command command, CommandContext context) throws CommandException
		{
			if(closeOnDoubleClick)
			{
				okButtonPressed(originCommand, originContext);
			}
			else
			{
				applyButtonPressed(originCommand, originContext);
			}

			// Finishes the double-click command's own context; the dialog's context is finished
			// only if OK closed it.
			context.commandFinished();
		}
	}
}
