package com.valrotra.client.gui.views;

import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.ISelectionListener;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.Getter;

import java.lang.ref.WeakReference;

import org.apache.log4j.Logger;

/**
 * 
 * SelectionChangeHandler
 * 
 * Class for observing and executing commands on selection changed in a {@link SelectionContext}.<br>
 * During the execution of commands in {@link #executeCommands(EntitySelection)} tests are done if the commands can be executed
 * and then executed.<br>
 * An IView can implement {@link ISelectionAwareView#getOnSelectionChangeCommands()} to return the commands which should be 
 * executed on selection change. If no commands are returned nothing is done - no error. The IView can implement 
 * {@link ISelectionAwareView#getCommandsToExecute} and can add/delete commands which need to be
 * executed on selection change depending on the new selected entities.
 * Then for each command {@link Command#isAvailable()} is tested and executed.
 * 
 * <br>
 * Following Logging is supported:
 * <ul>
 *   <li><b>DEBUG</b> for each SelectionChange with messages from events</li>
 * </ul> 
 * The following attributes are supported:
 * <ul>
 *    <li>clearOnNoCommandsAvailable - if no commands are available on selection change, clear the content<br>
 *    Default: 'true'</li>
 *    <li>delayUnseenChangesToActivation - if the {@link ISelectionAwareView} is not visible for the user
 *    (see {@link IView#isVisibleForUser()}) executing the commands for selection changes has to be done with a delay<br>
 *      The last changes of the selection will be stored and commands will be executed, when 
 *      {@link #executeOnActivate()} is called.<br>
 *      If false all changes on the selection will be directly handled.<br>
 *    Default: 'true'</li>
 *    <li>debug - if {@link #log} should output debugging messages.
 *    Default: 'false'</li>
 * </ul>
 * <br>
 * It is possible to create a instance of SelectionChangeHandler for a view in the perspective xml and set attributes:<br>
 *        <pre>
 *       &lt;detailtableview description="ProgramStateHandlerViewProgramData" height="33%" name="Selection" ...&gt;
 *       
 *          &lt;SelectionChangeHandler delayUnseenChangesToActivation="true"/&gt;
 * 
 *       &lt;/detailtableview&gt;
 *       </pre>
 *  
 */
public class SelectionChangeHandler implements ISelectionListener
{

	private static final Logger log = Logger.getLogger(SelectionChangeHandler.class);

	/** True if the commands should not be executed for a target view containing the current selection */
	public static final String DISABLE_COMMAND_IF_TARGET_CONTAINS_SELECTION = "disableCommandIfTargetContainsSelection";
	
	/** Name of attribute to clear gui elements if no command is available for command execution on selection change. Default is true. */
	public static final String CLEAR_ON_NO_COMMANDS_AVAILABLE = "clearOnNoCommandsAvailable";

	/**	Name of attribute to delay executing the commands on selection change if the view is not visible to the user. 
		The commands are executed at the next activation of the view.
	 	Default is true.*/
	public static final String DELAY_UNSEEN_CHANGES_TO_ACTIVATION = "delayUnseenChangesToActivation";
	
	/** Name of attribute to enable debug output for this {@link SelectionChangeHandler}. Default is false. */
	public static final String DEBUG = "debug";
	
	/** 
	 * The {@link ISelectionAwareView} which uses this {@link SelectionChangeHandler} 
	 */
	private ISelectionAwareView view;
	
	/** 
	 * Was the selection changed since the last activation 
	 */
	private boolean selectionChangedSinceLastActivate = false;

	/** 
	 * The current selection
	 */
	private EntitySelection selection;

	/**
	 * True if gui-parts should be cleared if no command is available for command execution on selection change.
	 */
	private boolean clearOnNoCommandsAvailable = true;

	/**
	 * True if selection changes should be delayed to activation if the view is not visible to the user.
	 */
	private boolean delayUnseenChangesToActivation = true;

	/**
	 * True if this {@link SelectionChangeHandler} should create debug output.
	 */
	private boolean debug = false;

	/**
	 * Optional viewdescription child node; when set, the handler listens to the selection context
	 * of that view instead of the global one.
	 */
	private ViewDescription selectionViewDescription;
	
	/**
	 * Held weakly so this handler does not keep the selection view's context alive; a cleared
	 * reference makes getSelectionContext return null and selection events are then ignored.
	 */
	private WeakReference<SelectionContext> selectionContext = null;

	/**
	 * Constructs SelectionChangeHandler for specified {@code ISelectionAwareView} using optional arguments from {@code node}.
	 * @param view
	 * @param node
	 */
	public SelectionChangeHandler(ISelectionAwareView view, CfgNode node)
	{
		if (view == null)
		{
			throw new IllegalArgumentException("ISelectionAwareView needs to be != null!");
		}
		
		this.view = view;
		// Starts with an empty selection rather than null, so the first event compares against a
		// real object and fireSelectionChanged always has an old selection to pass on.
		this.selection = new EntitySelection();
		
		// load attributes from node
		if (node != null)
		{
			clearOnNoCommandsAvailable = Getter.getBooleanAttribute(node, CLEAR_ON_NO_COMMANDS_AVAILABLE, clearOnNoCommandsAvailable);
			delayUnseenChangesToActivation = Getter.getBooleanAttribute(node, DELAY_UNSEEN_CHANGES_TO_ACTIVATION, delayUnseenChangesToActivation);
			debug = Getter.getBooleanAttribute(node, DEBUG, debug);
		}
		
		if (debug())
		{
			log.debug("created SelectionChangeHandler(clearOnNoCommandsAvailable: " + clearOnNoCommandsAvailable + ", delayUnseenChangesToActivation: " + delayUnseenChangesToActivation + ") for " + view);
		}

		CfgNode descriptionNode = (node == null) ? null : CfgTools.getChild(node, "viewdescription");
		if ( descriptionNode != null)
		{
			selectionViewDescription = ViewDescription.load(descriptionNode);
		}

		// register as SelectionChangedListener for selectionContext of view and save it
		if ( selectionViewDescription == null)
		{
			// no selection view configured - use the global selection context
			SelectionContext.getInstance().addSelectionChangedListener(this);
		}
		else
		{
			// view selection change handler has to find selectionContext via viewDescription 
			final IPerspective perspective = view.getPerspective();
			final long started = System.currentTimeMillis();
			
			// The selection view may not be in the perspective yet, so the lookup is retried off
			// the calling thread every 100 ms for up to 10 seconds, after which a
			// CfgRuntimeException is thrown on this background thread, not to the constructor's
			// caller.
			Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					long now = System.currentTimeMillis();
					while (now - started < 10000) // sit in while loop trying to get the selectionView for up to 10 seconds
					{
						if (initSelectionContext(perspective, false))
						{
							return; // found selection view and selection context was initialized
						}

						// not found - sleep a bit
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e)
						{
							// whatever, just keep sitting in the while loop...
						}
						now = System.currentTimeMillis();
					}
					
					// after the while loop, force initSelectionContext to throw
					initSelectionContext(perspective, true);
				}
			};
			thread.start();
		}
	}

	// returns true if selection view was found and the selection context initialized, throws if selection view could not be found and exceptionIfViewNotFound is true
	private boolean initSelectionContext(IPerspective perspective, boolean exceptionIfViewNotFound)
	{
		// Returns false to request another retry, true once the view exists even if it has no
		// selection context.
		IView selectionView = perspective.get(selectionViewDescription);
		if (selectionView == null)
		{
			if (exceptionIfViewNotFound)
			{
				throw new CfgRuntimeException("selection view '" + selectionViewDescription + "' not found in perspective '" + perspective.getPerspectiveName() + "', unable to init selection change handler for view '" + view.getDescription() + "'");
			}
			return false;
		}

		SelectionContext selectionContext = selectionView.getSelectionContext();
		// Registration happens from the retry thread, so selection events for this handler cannot
		// arrive before the context is found; a view without a selection context still counts as
		// found and the handler stays unregistered.
		this.selectionContext = selectionContext == null ? null : new WeakReference<SelectionContext>(selectionContext);
		
		if (selectionContext != null)
		{
			selectionContext.addSelectionChangedListener(this);
		}
		
		return true;
	}

	/**
	 * Returns true if {@link #debug} is enabled and {@link #log} debugging is enabled.
	 * @return true if this instance and the log class should output debugging messages.
	 */
	private boolean debug()
	{
		// Both the per-instance debug attribute and the logger's DEBUG level are required.
		return this.debug && log.isDebugEnabled();
	}
	
	/**
	 * Unregisters from the selection context and releases the selection and the view.
	 */
	public void dismiss()
	{
		SelectionContext selectionContext = getSelectionContext();
		if (selectionContext != null)
		{
			selectionContext.removeSelectionChangedListener(this);
		}

		// After dismiss, view is null; fireSelectionChanged checks for this and only logs a
		// warning, and handleSelectionChanged tolerates the null selection.
		this.selection = null;

		this.view = null;		
	}

	/**
	 * Returns the selection context this handler listens to.
	 * @return the selection context, or null if it is not available
	 */
	private SelectionContext getSelectionContext()
	{
		// Without a configured selection view the global context is always used, so a null return
		// only happens for a view-specific context that was not found yet or was collected.
		if (selectionViewDescription == null)
		{
			return SelectionContext.getInstance();
		}
		
		return selectionContext == null ? null : selectionContext.get();
	}
	
	/**
	 * Executes commands on activation of {@link #view} if {@link #selection} has changed since last activation and 
	 * {@link #delayUnseenChangesToActivation} is true. <br/>
	 * If {@code selection} has not changed commands are not executed and false is returned.
	 * If {@link #delayUnseenChangesToActivation} is false the commands have already been executed and true is returned.
	 * 
	 * @return True if the selection has changed since the last activation.
	 */
	public boolean executeOnActivate()
	{
		if (!selectionChangedSinceLastActivate)
		{
			if (debug())
			{			
				log.debug("executeOnActivate ::: !selectionChangedSinceLastActivate, skipping ::: " + view);
			}
			return false;
		}
		// The flag is reset before running commands so that a change arriving during execution
		// sets it again instead of being lost.
		selectionChangedSinceLastActivate = false;

		// In non-delayed mode commands already ran when the change arrived, but true is still
		// returned so callers know the selection changed.
		if (!delayUnseenChangesToActivation)
		{
			// if not delay then actions are already executed
			if (debug())
			{			
				log.debug("executeOnActivate ::: !delayUnseenChangesToActivation, skipping ::: " + view);
			}
			return true;
		}

		if (debug())
		{
			log.debug("executeOnActivate ::: " + view);
		}
		executeCommands(selection);
		return true;
	}	
	
	/**
	 * Handles changes to {@link #selection} and executes commands if necessary.
	 * @param selection The new selection.
	 */
	private void handleSelectionChanged(EntitySelection selection)
	{
		// Identical selections are skipped to avoid re-running commands; a null old selection, as
		// after dismiss, always counts as a change.
		if (this.selection != null && this.selection.equals(selection)) // selection equals old selection
		{
			if (debug())
			{			
				log.debug("handleSelectionChanged ::: this.selection.equals(selection) ::: " + view);
			}
			return;
		}
		
		fireSelectionChanged(selection);
	}

	/**
	 * Takes over the new selection and executes the commands for it.
	 * @param selection
	 */
	private void fireSelectionChanged(EntitySelection selection)
	{
		if (view == null)
		{
			log.warn("Try to fireSelectionChanged on dismissed SelectionChangeHandler! (view == null)");
			return;
		}
		
		if (debug())
		{
			log.debug("handleSelectionChanged ::: empty = " + selection.isEmpty() + ", multi = " + selection.hasMultipleSourceHandles() + " ::: " + view);
		}
		
		EntitySelection oldSelection = this.selection;
		// The selection is copied so later changes to the context's object do not alter the stored
		// state; null becomes an empty selection.
		this.selection = selection == null ? new EntitySelection() : selection.copy();
		
		// The flag is sticky: once a change is missed while hidden, it stays set until
		// executeOnActivate consumes it, even if later changes happen while visible.
		selectionChangedSinceLastActivate = selectionChangedSinceLastActivate || !view.isVisibleForUser();
		// The old selection is passed on so clearContent can tell a deselect from a change to
		// another selection.
		executeCommands(oldSelection);
	}
	
	/**
	 * Executes commands for new {@code selection} on {@link #view} if {@link #delayUnseenChangesToActivation} is false <br>
	 * or if {@link #delayUnseenChangesToActivation} && view.isVisibleForUser is <b>true</b> or (if {@link #selection} has changed) after
	 * {@link #view} was activated {@link SelectionChangeHandler#executeOnActivate()}
	 * @param oldSelection
	 */
	private void executeCommands(EntitySelection oldSelection)
	{
		// While hidden and delaying, nothing runs; executeOnActivate later replays the stored
		// selection.
		if (delayUnseenChangesToActivation && !view.isVisibleForUser())
		{
			// delayUnseenChangesToActivation is true and the view is not visible to the user - delay update content
			if (debug())
			{			
				log.debug("executeCommands ::: !view.isVisibleForUser(), delaying ::: " + view);
			}
			return;
		}
		
		EntitySelection newSelection = selection.copy();
		
		// test for each command if it is available for the new selection and execute it
		// Commands from configuration
		Command[] commands = view.getOnSelectionChangeCommands();
		Command[] commandsToExecute = view.getCommandsToExecute(commands, newSelection, null);

		boolean noCommandAvailable = true;
		boolean allDisabledDueToSelectionInTarget = true;
		for (Command command : commandsToExecute)
		{
			boolean available = true;
			// Commands flagged with disableCommandIfTargetContainsSelection are skipped when the
			// selected entity's view, or any of its parents, has the same description as the
			// command's target view.
			if (!newSelection.isEmpty()
					&& command.getParameter().getBooleanParameter(DISABLE_COMMAND_IF_TARGET_CONTAINS_SELECTION, false))
			{
				IView targetView = command.getCommandContext().getTargetView(false);
				IView selectionView = newSelection.getSelection().getEntityView();
				while (selectionView != null)
				{
					if (selectionView.getDescription().equals( targetView.getDescription()))
					{
						available = false;
						break;
					}
					selectionView = selectionView.getParent();
				}
			}
			if (available)
			{
				allDisabledDueToSelectionInTarget = false;
				if (command.isAvailable())
				{
					command.execute();
					noCommandAvailable = false;
				}
			}
			
		}  
		// Clearing only happens if at least one command was allowed yet none was available; if
		// every command was skipped because the target holds the selection, content is kept, and
		// an empty command array also keeps it.
		if (noCommandAvailable && !allDisabledDueToSelectionInTarget) // report no-commands to view if not handled by commands in target
		{
			// no command is available - clear the content
			if (isClearOnNoCommandAvailable())
			{
				if (log.isDebugEnabled())
				{
					log.debug("executeCommands ::: " + view.getDescription() + " ::: no commands available, clearing content");
				}
				
				clearContent(oldSelection, newSelection);
			}
			else
			{
				if (log.isDebugEnabled())
				{
					log.debug("executeCommands ::: " + view.getDescription() + " ::: no commands available, skipping");
				}
			}
		}
	}

	private void clearContent(EntitySelection oldSelection, EntitySelection newSelection)
	{
		// When the selection is cleared and the current tab still shows the old selection's view,
		// the content is kept.
		if (newSelection.isEmpty() && !oldSelection.isEmpty())
		{
			// keep the content if the current tab contains the view of the old selection
			if (oldSelection.getSelection().getEntityView() != null && view instanceof ITabbedView)
			{
				IView currentTab = ((ITabbedView) view).getCurrentView();
				IView oldSelectionView = oldSelection.getSelection().getEntityView();
				
				if (currentTab != null && currentTab.contains(oldSelectionView.getDescription()))
				{
					return;
				}
			}
				
		}
		
		Command[] onClearCommands = view.getOnClearCommands();
		// Configured clear commands replace the view's own clearContent; note the argument order
		// new, old here.
		if (onClearCommands == null || onClearCommands.length == 0)
		{
			view.clearContent(newSelection, oldSelection);
		}
		else
		{
			Command[] commandsToExecute = view.getCommandsToExecute(onClearCommands, newSelection, null);
			for (Command command : commandsToExecute)
			{
				command.execute();
			}
		}
	}
	
	/**
	 * Re-runs commands for the current selection, bypassing the equality check in
	 * handleSelectionChanged.
	 */
	public void fireSelectionChanged()
	{
		fireSelectionChanged(selection);
	}

	/** {@inheritDoc} */
	@Override
	public void selectionChanged(EntitySelection entitySelection)
	{
		SelectionContext selectionContext = getSelectionContext();
		if (selectionContext == null)
		{
			// selectionContext not initialized 
			return;
		}
		
		// The argument is ignored; the context's current selection is read instead, so the handler
		// always acts on the latest state.
		handleSelectionChanged(selectionContext.getSelection());
	}

	public boolean isClearOnNoCommandAvailable()
	{
		return clearOnNoCommandsAvailable;
	}

	public boolean isDelayUnseenChangesToActivation()
	{
		return delayUnseenChangesToActivation;
	}

	public boolean isSelectionChangedSinceLastActivate()
	{
		return selectionChangedSinceLastActivate;
	}
	
	
}
