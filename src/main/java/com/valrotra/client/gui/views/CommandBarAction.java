/*
 * Runs a configured command when its command-bar button is pressed and keeps the button's enabled
 * state and text in line with the command. The constructor reads the command's "selectionContext"
 * parameter to pick where the selection comes from: the global selection, the owner view's root
 * selection, or the owner view's selection. actionPerformed starts a worker thread. The thread
 * moves focus off the button, disables the action and builds a fresh command through getCommand.
 * It then executes the command, waits for it and recomputes availability through isAvailable.
 * getOwnerView resolves the owning view through the command context each time it is asked.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.Application;
import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandConfiguration;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;

import org.apache.log4j.Logger;

public class CommandBarAction extends AbstractAction
{
	private static Logger log = Logger.getLogger(CommandBarAction.class);

	/**
	 * Template command that each execution is built from; dismiss sets it to null.
	 */
	private Command command;
	/**
	 * When true, getCommand clones the template instead of reloading the command from its
	 * configuration usage node.
	 */
	private boolean cloneSimple;
   private boolean useCommandBarAction;
	private boolean ownerViewIsTreeTableHolder;
	private boolean iconAndTextDefault;
	
	/**
	 * These three flags pick the selection source; global is the default until the constructor
	 * clears it.
	 */
	private boolean useGlobalSelection = true;
	private boolean useRootSelection = false;
	private boolean selectionMustBeInOwnerView = false;
	
	private ViewDescription view;
	
   /**
    * The selection context is lowercased before matching, so "ViewRoot" becomes "viewroot" and
    * selects root selection, and "Browser" selects the owner view's selection; any value other
    * than global, browser, view, browserroot or viewroot throws IllegalArgumentException.
    */
   public CommandBarAction(Command command, boolean cloneSimple, boolean useCommandBarAction, boolean ownerViewIsTreeTableHolder, boolean iconAndTextDefault)
   {
      this.command = command;
      this.cloneSimple = cloneSimple;
      this.useCommandBarAction = useCommandBarAction;
      this.ownerViewIsTreeTableHolder = ownerViewIsTreeTableHolder;
		this.iconAndTextDefault = iconAndTextDefault;
      updateDisplay(command.getConfiguration(),null,false);
      
      String selectionContext = getSelectionContext(command);        
      if(!selectionContext.equals("global"))
	   {
	      useGlobalSelection = false;

	      if(selectionContext.equals("browserroot") || selectionContext.equals("viewroot"))
	         useRootSelection = true;
	      else if(selectionContext.equals("browser") || selectionContext.equals("view"))
	         selectionMustBeInOwnerView = true;
	      else throw new IllegalArgumentException("unknown selectionContext: " + selectionContext);
	   }
	   
		// Description that getOwnerView passes to the command context to find the owning view.
		view = (ViewDescription) command.getParameter().getParameter("ownerView");
   }

	/**
	 * Falls back to the "iconbar-default-selectioncontext" setting, or "browser" if that is
	 * absent; English-locale lowercasing keeps the comparisons independent of the default locale.
	 */
	private String getSelectionContext(Command command)
	{
		String defaultSelectionContext = Application.instance().getSetting("iconbar-default-selectioncontext", "browser");
		return command.getParameter().getParameter("selectionContext", defaultSelectionContext).toLowerCase(Locale.ENGLISH);
	}
	
   /**
    * The text is cleared only after the display update has set an icon, and only when
    * "displayIconAndTextInIconbar" (default iconAndTextDefault) is false.
    */
   public void updateDisplay(CommandConfiguration config, Font f, boolean isDarkTheme)
   {
		boolean clearTextIfIconIsSet = !command.getParameter().getBooleanParameter("displayIconAndTextInIconbar", iconAndTextDefault);
		Command.updateCommandActionDisplay(this, command.getConfiguration(), f, isDarkTheme);

		if(getValue(Action.SMALL_ICON)!=null && clearTextIfIconIsSet)
			putValue(Action.NAME, null);
   }

	/** components implementing this interface have to be manually excluded from the focus traversal when buttons in the command bar are disabled */
	public interface ExcludeFromFocusTraversal
	{
	}
	
	/**
	 * Walks the traversal policy in one direction from reference, and the visited set stops the
	 * walk once the cycle wraps around. Example: in the cycle button, A (marked), B, going forward
	 * skips A and returns B. If the walk finds nothing, the policy's default component is used
	 * unless it is reference itself or is marked, in which case the result is null.
	 */
	private static Component getNextSuitableComponent(Container root, FocusTraversalPolicy policy, Component reference, boolean backwards)
	{
		HashSet<Component> visited = new HashSet<>();
		Component current = reference;
		while(!visited.contains(current))
		{
			visited.add(current);
			current = backwards ? policy.getComponentBefore(root, current) : policy.getComponentAfter(root, current);
			if(current==reference) // ignore
				continue;
			if(current==null) // no suitable successor
				break;
			if(!(current instanceof ExcludeFromFocusTraversal))
				return current;
		}
		Component defaultComponent = policy.getDefaultComponent(root);
		if(defaultComponent==reference)
			return null;
		else if(!(defaultComponent instanceof ExcludeFromFocusTraversal))
			return defaultComponent;
		else
			return null;
	}
	
   @Override
	public void actionPerformed(final ActionEvent e)
   {
		// Dockable activation happens on the calling thread; everything after it runs on a
		// separate worker thread.
		ViewUtils.activateEnclosingDockable(getOwnerView());
		
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				boolean mayDisable = true;
				@SuppressWarnings("unchecked")
				WeakReference<JButton> buttonRef =  (WeakReference<JButton>) getValue("button");
				if(buttonRef!=null)
				{
					JButton button = buttonRef.get();
					if(button!=null && button.hasFocus()) // move the focus away from the button before it gets disabled
					{
						Container root = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner().getFocusCycleRootAncestor();
						FocusTraversalPolicy policy = root.getFocusTraversalPolicy();
						// The search runs only when the component directly after the button is
						// marked for exclusion: backwards first, then forwards.
						Component nextFocus = policy.getComponentAfter(root,button);
						if(nextFocus instanceof ExcludeFromFocusTraversal)
						{
							nextFocus = getNextSuitableComponent(root,policy,button,true);
							if(nextFocus==null)
								nextFocus = getNextSuitableComponent(root,policy,button,false);
							// if there is no next suitable component we must completely skip disabling the button, since this triggers the problem of 
							// "The component able to request focus was disabled in the moment unknown for the focus manager." when we select the next focused component
							// it is only a workaround for consistency only because changing the enabled state happens late and the caret is still in the enabled text component
							// Technically the command is executed successful and everything is fine, but the caret will not disappear, text is not grayed out
							if(nextFocus!=null)
								nextFocus.requestFocus();
							else
							{
								log.warn("no suitable component for next focus found, button will not be disabled");
								mayDisable = false;
							}
						}
					}
				}
				// Disabling the action keeps it from being triggered again while the command runs.
				if(mayDisable)   
					setEnabled(false);
				// Any Throwable is caught and logged, so the enabled state is still recomputed
				// after a failed command.
				try
		      {
	         	Command c = getCommand();
	         	CommandTools.setCommandSource(c, e.getSource());
	         	// getValue waits for the execution result, so availability is rechecked only after
	         	// the command has finished.
	         	c.execute().getValue();
		      }
		      catch (Throwable e)
		      {
		         log.warn("error during command execution:" +e.getMessage(), e);
		      }
				// tolerate shutdown (command == null)
				if(command!=null)
      			updateEnabledState();
			}
		};
		t.start();    	
	}

	void dismiss()
	{
		// After this call the worker thread skips its final enabled-state update.
		this.command = null;
	}

	public void updateEnabledState()
   {
     	boolean available = isAvailable();
      setEnabled(available);
   }

	/**
	 * Checks three things in turn. The command's perspective must be empty or match the current
	 * one. For owner-view contexts in a tree-table holder, every selected handle must belong to
	 * the owner view. Finally, the command's own availability check must pass. Any exception in
	 * that last check makes the result false.
	 */
	private boolean isAvailable()
   {
      Command command = getCommand();

      if(!command.getCommandKey().getPerspective().isEmpty() && !command.getCommandKey().getPerspective().equals(Application.instance().getCurrentPerspectiveName()))
         return false;

      if(selectionMustBeInOwnerView && ownerViewIsTreeTableHolder)
      {
      	EntitySelection selection = command.getParameter().getSelection();
	      IView ownerView = getOwnerView();
	      // A missing selection disables the command even when no selection is required.
	      if(selection==null)
	      	return false;
	      else
	      {
	      	EntityHandle handle = selection.getSelection();
	      	// A null handle counts as inside the view; a handle outside the view disables the
	      	// command only when its configuration requires a selection.
	      	if(!isInView(handle,ownerView) && command.getConfiguration().isSelectionRequired())
	      	{
	      		command.getConfiguration().setDisabledReason(Translations.get("command.CommandBar.disabled.reason"));
	      		return false;
	      	}
	      	EntityHandle[] arr = selection.getMultiSelection();
      		for(EntityHandle h : arr)
	      		if(!isInView(h,ownerView) && command.getConfiguration().isSelectionRequired())
		      	{
		      		command.getConfiguration().setDisabledReason(Translations.get("command.CommandBar.disabled.reason"));
		      		return false;
		      	}
	      }
      }

      try
      {
      	
      	boolean available = command.isAvailable();
      	// The generic "selection required" reason is replaced with getMessage's text for this
      	// action's selection source.
      	if(!available && command.getConfiguration().getDisabledReason().equals(Translations.get("command.CommandConfiguration.disabled.selection.required")))
      		command.getConfiguration().setDisabledReason(getMessage());
      	
      	// getDisabledReason() may have changed, so we need to refresh the command display.
      	updateDisplay(command.getConfiguration(),null,false);
      	
      	return available;
      }
      catch (Exception e)
      {
         log.warn("error during availability check:" +e.getMessage(), e);
         return false;
      }
   }

	/**
	 * Compares the handle's entity view to the owner by identity, not by description.
	 */
	private boolean isInView(EntityHandle handle, IView ownerView)
	{
		if(handle==null)
			return true;
		
		return handle.getEntityView()!=null && handle.getEntityView()==ownerView;
	}

   /**
    * Builds a new command for each execution. In clone mode, the clone only gets the owner view's
    * destination. Otherwise, the command is reloaded from the usage node, choosing a type for the
    * primary selected entity when there is one. It is then given the current selection as source
    * handles, and the template's target description is used if the new command still has none.
    */
   protected Command getCommand()
   {
   	Command c;

   	if(cloneSimple)
   	{
	      c = command.cloneCommand(false);
	      if( this.getOwnerView() != null )
	         CommandElementLoader.setDestinationIfNotSet(new Command[] {c}, this.getOwnerView().getDescription());
   	}
   	else
   	{
			EntitySelection selection = getSelection();

			CfgNode node = command.getConfiguration().getUsageNode();
	      String perspective = command.getCommandContext().getPerspectiveName();      
	
			if(selection!=null && selection.getSelection()!=null)
			{
				Entity entity = selection.getSelection().getEntity();
				EntityType commandType = CommandTools.getTypeForCommandWithSelection(node, entity);
				c = CommandElementLoader.getCommand(node,commandType,false,perspective,false);
			}
			else
				c = CommandElementLoader.getCommand(node,false,perspective,false);	
			
			// Make sure the command has the selection
			c.getParameter().setSourceHandles(selection);
			
			// Read from the template before the owner view's destination is applied to the new
			// command.
			ViewDescription destination = command.getConfiguration().getTargetDescription();
			
			if( this.getOwnerView() != null )
				CommandElementLoader.setDestinationIfNotSet(new Command[] {c}, this.getOwnerView().getDescription());
			
			if(c.getConfiguration().getTargetDescription()==null)
				c.getConfiguration().setTargetDescription(destination);
			
	   	// Sets the new command's "ownerView" parameter to the template's target description.
	   	if(useCommandBarAction)
	      	c.getParameter().setParameter("ownerView",destination);
   	}

		return c;
   }

	private String getMessage()
   {
   	// Global wins over root; view selection is the remaining case.
   	if(useGlobalSelection)
	      return Translations.get("command.CommandBar.disabled.reason.global.selection");
      
      if(useRootSelection)
      	return Translations.get("command.CommandBar.disabled.reason.root.selection");
      else
      	return Translations.get("command.CommandBar.disabled.reason.view.selection");
   }

	/**
	 * When the owner view is not a selection holder, an empty selection is returned instead of
	 * null.
	 */
	private EntitySelection getSelection()
   {
   	if(useGlobalSelection)
   		return SelectionContext.getInstance().getSelection(); 
   	else
   	{
   		ISelectionHolder ownerView = getOwnerSelectionHolder();
   		if(ownerView == null)
      		return new EntitySelection();
   		
   		if(useRootSelection)
   			return ownerView.getRootSelection();
   		else
   			return ownerView.getSelection();
   	}
   }

	private ISelectionHolder getOwnerSelectionHolder()
   {
   	IView ownerView = getOwnerView();
   	return (ownerView instanceof ISelectionHolder ? (ISelectionHolder) ownerView : null);
   }

	/**
	 * The loop unwraps nested multiple and placeholder views until a concrete view or null
	 * remains.
	 */
	private IView getOwnerView()
   {
		// unwrap multiple and placeholder views down to the actual view
		IView owner = command.getCommandContext().getView(this.view,false);
		while( owner instanceof IMultipleView || owner instanceof IPlaceholderView )
		{
			if( owner instanceof IMultipleView )
			{
				IMultipleView multipleView = (IMultipleView) owner;
				owner = multipleView.getCurrentView();
			}
			else
			{
				IPlaceholderView placeholderView = (IPlaceholderView) owner;
				owner = placeholderView.getView();
			}
		}
		return owner;
   }
}
