/*
 * Runs a selection dialog inside a floating view and writes the entities the user picks either
 * into a single EntitySelection or into an EntitySelectionList, both optional plugins of which at
 * least one must be set. The browser and button bar are looked up by name, by default the floating
 * view's name plus ".browser" or ".buttonbar". Query commands are loaded from the "query"
 * parameter, aimed at that browser and tied to forms found by parameter or by naming convention;
 * the first runs at once. OK and apply convert each selected entity through
 * setEntityInEntitySelection, OK also closes, and every exit path ends in hideViewAndFinish, which
 * finishes the command at most once.
 */
package com.valrotra.client.core.commands;

import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.core.fields.EntitySelection;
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

import org.apache.log4j.Logger;

public class EntitySelectionQuery extends DefaultExecutable
{
	/**
	 * Used only to warn when a form with the conventional name cannot be found.
	 */
	private static Logger log = Logger.getLogger(EntitySelectionQuery.class);

	private IFloatingView floating;
	private Command[] query;
	/**
	 * Guarded by this object's lock in hideViewAndFinish so the command is finished only once.
	 */
	private boolean hidden = false;
	private IFloatingView.CloseListener listener;
	protected IBrowser targetBrowser;

	/**
	 * When both this and entitySelectionList are set, only this one receives values.
	 */
	@CommandPlugin(required=false)
	protected EntitySelection entitySelection;
	
	@CommandPlugin(required=false)
	protected EntitySelectionList entitySelectionList;

	@CommandPlugin(required=false)
	protected IEntityToValidValueConverter entityConverter = null;

	@CommandPlugin(required=false)
	protected Boolean closeOnDoubleClick = true;

	/**
	 * Overrides the browser view name; when null the name is derived from the floating view.
	 */
	@CommandPlugin(required=false)
	protected String browser = null;

	/**
	 * Overrides the button bar view name; when null the name is derived from the floating view.
	 */
	@CommandPlugin(required=false)
	protected String buttonbar = null;
	
	@Override
	public void performAction(Command command, final CommandContext context) throws CommandException
	{		
		if(entitySelectionList == null && entitySelection == null)
		{
			throw new CommandException("Missing parameter entitySelection/entitySelectionList");
		}
		floating = getFloating(context);
		
		// Example: a floating view named "search" with no browser plugin gives the browser name
		// "search.browser".
		String browserName = browser==null ? floating.getDescription().getName() + ".browser" : browser;
		targetBrowser = (IBrowser)context.getView(new ViewDescription("browser", browserName), false);
		// targetBrowser must be set first, since every query command is aimed at its description.
		query = getQueryCommands(context);
		configureButtonBar(context, command);
		context.getView(floating.getDescription(), true);
		// Only the first query runs here; later ones were attached to their forms' activation by
		// getQueryCommands.
		query[0].execute();
		listener = new IFloatingView.CloseListener()
		{
			@Override
			public void closed(IFloatingView view)
			{
				// Closing the floating view by other means runs the same cleanup as cancel.
				hideViewAndFinish(context);
			}
		};
		floating.addCloseListener(listener);
		
		// The double-click command replays OK or apply against the original command and context.
		Command doubleClickCommand = CommandFactory.createCommand("DoubleClickPerformed", new DoubleClickPerformed(command, context));
		doubleClickCommand.getConfiguration().setSuppressStandardOutput(true);
		targetBrowser.setOnDoubleClickCommands(new Command[]{ doubleClickCommand });
	}

	private void configureButtonBar(CommandContext context, Command command) throws CommandException
	{
		// Example: a floating view named "search" with no buttonbar plugin gives
		// "search.buttonbar".
		String buttonBarName = buttonbar == null ? floating.getDescription().getName() + ".buttonbar" : buttonbar;
		IButtonBar buttonBar = (IButtonBar)context.getView(new ViewDescription("buttonbar", buttonBarName), false);
		buttonBar.setButtons(CommandTools.getButtonCommands(context, command, false));
	}

	/**
	 * For each loaded command the form comes from a "form-<i>" parameter when present, otherwise
	 * from the name "<floating>.form-<i>", e.g. "search.form-1". A found form has its running
	 * command aborted, becomes the command's form, and for i > 0 gets the command registered
	 * through setOnActivateOnceCommands; a command without a form only targets the browser.
	 */
	private Command[] getQueryCommands(CommandContext context) throws CommandException
	{
		CommandTools.checkParameter(context, "query", true);
		CfgNode parameter = (CfgNode)context.getCommandParameter().getParameter("query");
		Command[] query = CommandElementLoader.loadCommands(parameter, context.getPerspectiveName(), "command");
		int i = 0;
		for(Command command: query)
		{
			command.getConfiguration().setTargetDescription(targetBrowser.getDescription());
			IForm form = null;
			if(context.getCommandParameter().getParameter("form-" + i)!=null)
			{
				ViewDescription formDesc = new ViewDescription("form", context.getCommandParameter().getParameter("form-" + i).toString());
				form = (IForm)context.getView(formDesc, false);
			}
			else
			{
				String formName = floating.getDescription().getName() + ".form-" + i;
				try
				{
					form = (IForm)context.getView(new ViewDescription("form", formName), false);
				}
				catch (Throwable e)
				{
					log.warn("Form view " + formName + " does not exist");
				}
			}
			if(form != null)
			{
				form.abortCommandExternal();
				// Waits for pending Swing work so the abort has taken effect before the form is
				// reused.
				SwingThreadRunner.waitForSwingUpdate();
				command.getConfiguration().setFormDescription(form.getDescription());
				// Index 0 is skipped because performAction executes the first command directly.
				if(i != 0)
				{
					IView view = context.getView(form.getDescription(), IForm.class, false);
					if(view == null)
					{
						throw new CommandException("Browser not found: " + form.getDescription());
					}
					view.setOnActivateOnceCommands(new Command[]{ command });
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
		// An empty selection raises a translated error and leaves the dialog open.
		if(targetBrowser.getSelection().getMultiSelection().length == 0)
		{
			throw new CommandException(Translations.get("command.EntitySelectionList.noselection"));
		}

		// Handles are processed in selection order; with entitySelection set, setValue is called
		// once for each of them.
		for(EntityHandle o: targetBrowser.getSelection().getMultiSelection())
		{
			setEntityInEntitySelection(command, context, o);
		}

		hideViewAndFinish(context);
	}

	protected void hideViewAndFinish(final CommandContext context)
	{
		// Only the first caller gets past this block; later calls, including re-entry through the
		// close listener, return at once.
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
			targetBrowser.clear();
		}
		// query is still null if performAction failed before the query commands were loaded.
		if(query != null)
		{
			for(Command command: query)
			{
				// Each query command's context is finished before the double-click hook is cleared
				// and the dialog's context is finished last.
				command.getCommandContext().commandFinished();
			}
		}
		targetBrowser.setOnDoubleClickCommands(null);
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
		// Works like OK but leaves the dialog open, so more entities can be added.
		if(targetBrowser.getSelection().getMultiSelection().length == 0)
		{
			throw new CommandException(Translations.get("command.EntitySelection.noselection"));
		}
		
		for(EntityHandle o: targetBrowser.getSelection().getMultiSelection())
		{
			setEntityInEntitySelection(command, context, o);
		}
	}

	/**
	 * Converts the entity with the plugin converter or the default one; entitySelection gets the
	 * entity with the converted display value and image, otherwise the whole converted object is
	 * appended to entitySelectionList.
	 */
	private void setEntityInEntitySelection(Command command, CommandContext context, EntityHandle entity) throws CommandException
	{
		IEntityToValidValueConverter converter = (entityConverter == null) ? DefaultEntityToValidValueConverter.instance() : entityConverter;
		ValidValueObject vvo = converter.convert(command, context, entity.getEntity());
		if(entitySelection != null)
		{
			entitySelection.setValue(entity.getEntity(), vvo.getDisplayedValue(), vvo.getImage());
		}
		else
		{
			entitySelectionList.addElement(vvo);
		}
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

			// Finishes the double-click command's own context, apart from the dialog's.
			context.commandFinished();
		}
	}
}
