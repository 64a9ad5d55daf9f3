/*
 * Shows a group of views in a separate JDialog owned by the perspective's main frame, with a
 * single CompositeView root holding the child views. setPerspective must be called before
 * configure, because configure uses the perspective to build the dialog, the GUI context and the
 * root. configure also loads the activate, activate-once, dismiss and close-button command lists
 * from the config node. show makes the dialog visible and runs the activate commands when it was
 * hidden, hide posts its work to the Swing queue and notifies close listeners, and dismiss runs
 * the dismiss commands, disposes the dialog and tears down the root.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.ContextMenu;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.FailedException;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.plaf.GuiContext;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IFace;
import com.valrotra.client.plaf.IGuiManager;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.docking.DockableFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * dialog, context and root are created only in configure, and most methods dereference them, so an
 * instance cannot be used before configuration.
 */
class FloatingView implements IFloatingView {
	/**
	 * Shared zero-length result for the command getters, so callers get a non-null array without a
	 * new allocation each time.
	 */
	private static final Command[] NO_COMMANDS = new Command[0];
	private static Logger log = Logger.getLogger(FloatingView.class);

	/**
	 * Kept in a field so that dismiss can remove the same listener that configure added.
	 */
	private WindowAdapter adapter;

	private ViewDescription description;

	private JPanel content;

	private IPerspective perspective;

	private boolean outline;

	private CfgNode cfgNode;

	private Command[] onActivateCommands;

	private Command[] onActivateOnceCommands;

	private Command[] onDismissCommands;

	/**
	 * Cleared by centerOnFirstShow, so the dialog is centred over the frame only on its first
	 * display.
	 */
	private boolean firstShow = true;

	/**
	 * Gates the activate-once commands; setOnActivateOnceCommands sets it back to true, so newly
	 * set commands run on the next activation.
	 */
	private boolean firstActivation = true;

	/**
	 * Read from the "focus" attribute, default true; when false, showing a non-modal dialog hands
	 * focus back to the parent window and the previous focus owner.
	 */
	private boolean requestFocusOnShow = true;

	private JDialog dialog;

	private CompositeView root;

	private ViewContext context;

	private IFace face;

	private ILocal local;

	/**
	 * Run when the user presses the dialog's close button; without an "onclosebutton" config child
	 * this is a single HideFloatingView command.
	 */
	private Command[] onCloseButtonCommands;

	/**
	 * Set first thing in dismiss; volatile so threads other than the one calling dismiss see the
	 * change.
	 */
	private volatile boolean dismissend = false;

	/**
	 * Source of the "display" property events fired by setDisplay.
	 */
	private PropertyChangeSupport changes = new PropertyChangeSupport(this);



	public FloatingView(String name) throws HeadlessException {
		this(null, name);
	}

	/**
	 * The parent argument is ignored, and getParent always returns null; the description has the
	 * type "floating".
	 */
	public FloatingView(IView parent, String name) throws HeadlessException {
		this.description = new ViewDescription("floating", name);
	}

	public ViewDescription getDescription() {
		return this.description;
	}

	/**
	 * Floating views cannot save or restore state, so both state methods always throw with a
	 * translated message.
	 */
	public IViewState getState() {
		throw new IllegalStateException(Translations.get("views.exception.unableToRestoreState"));
	}

	public void restoreState(IViewState state) {
		throw new IllegalStateException(Translations.get("views.exception.unableToRestoreState"));
	}

	/**
	 * With no commands, the callback still receives an empty list, so a caller waiting on it is
	 * released. Otherwise the commands are copied through getCommandsToExecute and handed to an
	 * AsynchronCommandInvoker, which reports to the callback when they are finished.
	 */
	private void executeCommands(Command[] commands, AbstractView.ICommandFinished callback,
			String commandsDisplay) {
		if (commands == null || commands.length == 0) {
			if (log.isDebugEnabled()) {
				log.debug("no " + commandsDisplay + " commands to execute for " + this + " in "
						+ getPerspective());
			}
			if (callback != null) {
				callback.executionFinished(new ArrayList<Command>());
			}
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("executing " + commands.length + " " + commandsDisplay
					+ " command(s) for " + this + " in "
					+ getPerspective());
			for (Command command : commands) {
				log.debug("    " + command);
			}
		}
		Command[] commandsToExecute = getCommandsToExecute(commands, null, null);
		AbstractView.AsynchronCommandInvoker cmi = new AbstractView.AsynchronCommandInvoker(Arrays
				.asList(commandsToExecute), callback);
		cmi.start();
	}

	/**
	 * Blocks the calling thread until the asynchronous dismiss commands finish. A Future completed
	 * from the callback is used for the wait, and abort or failure is logged rather than thrown.
	 */
	private void executeOnDismiss() {
		if (!Application.isLoggedIn()) {
			// No dismiss commands are executed when no user is logged in.
			return;
		}

		// The finally block below sets this to null, so a second call after the commands have run
		// returns here.
		if (onDismissCommands == null) {
			return;
		}

		final Future<Void> future = new Future<Void>();
		this.executeCommands(onDismissCommands, new AbstractView.ICommandFinished() {

			@Override
			public void executionFinished(List<Command> commands) {
				future.commandFinished();
			}
		}, "<ondismiss>");
		try {
			// Released by commandFinished in the callback, which is also reached on the
			// empty-command path of executeCommands.
			future.getValue();
		} catch (AbortException e) {
			log.error(e.getMessage(), e);
		} catch (FailedException e) {
			log.error(e.getMessage(), e);
		} finally {
			onDismissCommands = null;
		}
	}

	/**
	 * Order matters: the dismiss commands run while the dialog, perspective and root still exist.
	 * The window listener is then removed so that no close-button commands run during disposal.
	 */
	public void dismiss() {
		dismissend = true;
		executeOnDismiss();
		dialog.removeWindowListener(adapter);
		// hide() runs before dispose, which makes the dialog invisible and so would leave hide()
		// nothing to do. It posts its work for later and checks root for null, because root is
		// cleared on the last lines, possibly before that work runs.
		this.hide();

		// Swapping in an empty pane detaches the root's component tree from the dialog before the
		// dialog is disposed.
		dialog.setContentPane(new JPanel());
		dialog.dispose();

		if (perspective != null) {
			perspective.deregister(this);
		}
		perspective = null;

		root.dismiss();
		root = null;
	}

	public boolean isDismissed() {
		return dismissend;
	}

	public IPerspective getPerspective() {
		return perspective;
	}

	public void setPerspective(IPerspective perspective) {
		this.perspective = perspective;

	}

	public IView getParent() {
		return null;
	}

	/**
	 * Returns this view when the description matches, otherwise delegates to root. Unlike
	 * contains, it does not check root for null, so it needs a configured, undismissed view.
	 */
	public IView get(ViewDescription viewDesc) {
		if (description.matches(viewDesc)) {
			return this;
		}
		return root.get(viewDesc);
	}

	public boolean contains(ViewDescription viewDesc) {
		if (description.matches(viewDesc)) {
			return true;
		}
		if(root == null){
			return false;
		}
		return root.contains(viewDesc);
	}

	/**
	 * Must run on the Swing thread. If a child matches, the dialog is shown first, then root shows
	 * the nested view. For a child description, contains is true and then root.contains is true,
	 * so both show calls run.
	 */
	@Override
	public void show(ViewDescription viewDesc) {
		ViewUtils.checkSwingThread(this);
		
		if (description.matches(viewDesc)) {
			this.show();
			return;
		}
		
		if (this.contains(viewDesc)) {
			this.show();
		}
		
		if (root.contains(viewDesc)) {
			root.show(viewDesc);
		}
	}

	public Command[] getViewContextCommands() {
		return NO_COMMANDS;
	}

	public Command[] getOnActivateCommands() {
		return onActivateCommands;
	}

	public Command[] getExecuteOnceCommands() {
		return NO_COMMANDS;
	}

	public Command[] getOnDropCommands(EntitySelection selected) {
		return CommandElementLoader.getOnDropCommands(this, selected);
	}

	public void setViewContextCommands(Command[] commands) {
	}

	/**
	 * On the first activation the once commands run before the regular ones; both run
	 * synchronously through the public executeCommands, and then the root activates its children.
	 */
	public void executeOnActivate() {
		log.debug("executeOnActivate ::: " + firstActivation + " ::: " + this);
		if (firstActivation) {
			this.executeCommands(onActivateOnceCommands);
			firstActivation = false;
		}
		this.executeCommands(this.getOnActivateCommands());
		root.activateChildren();
	}

	/**
	 * Visibility is sampled immediately, and the work is posted only when the dialog is visible
	 * now. The posted code tolerates a null dialog and root. It iterates a copy of the listener
	 * keys, so a listener may remove itself inside closed.
	 */
	public void hide() {
		boolean willBeHidden = dialog.isVisible();
		if (willBeHidden) {
			SwingThreadRunner.invokeLater(new Runnable() {
				public void run() {
					if(dialog != null){
						dialog.setVisible(false);
					}
					
					if (root != null) {
						root.deactivateChildren();
					}
					
					ArrayList<CloseListener> list = new ArrayList<CloseListener>(
							closeListener.keySet());
					for (CloseListener listener : list) {
						if (listener != null) {
							listener.closed(FloatingView.this);
						}
					}

				}
			});
		}
	}

	/**
	 * Used as a set: the value is always an empty string, so adding a listener twice keeps one
	 * entry and it is notified once.
	 */
	private HashMap<CloseListener, String> closeListener = new HashMap<CloseListener, String>();

	public void addCloseListener(CloseListener listener) {
		closeListener.put(listener, "");
	}

	public void removeCloseListener(CloseListener listener) {
		closeListener.remove(listener);
	}

	/**
	 * The order of steps matters. The context must be configured before its UI node sizes the
	 * dialog, and initGuiContext must run before getLocal is used for the header font. The root is
	 * registered with the perspective before it is configured, and the command lists are loaded
	 * last.
	 */
	public void configure(CfgNode node) throws CfgException {
		this.cfgNode = node;
		// TODO: This would fail for non-perspective., i.e. child
		//		 dialogs.
		dialog = new JDialog(getPerspective().getViewFactory().getFrameWrapper().getFrame());
		context = new ViewContext(this);
		this.initGuiContext(node);
		context.configure(node);
		
		content = new JPanel(new GridLayout(1, 1));
		dialog.setContentPane(content);
		ComponentFactory.configureSize(context.getUiNode(), dialog);
		ComponentFactory.configureSize(context.getUiNode(), content);
		dialog.setModal(Getter.getBooleanAttribute(node, "modal", false));
		// The close button itself does nothing; the window adapter below runs
		// onCloseButtonCommands instead.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		adapter = new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				executeCommands(onCloseButtonCommands);
			}
		};

		dialog.addWindowListener(adapter);

		this.requestFocusOnShow = Getter.getBooleanAttribute(node, "focus", true);

		// Reads cfgNode, which was stored at the start of this method, so this must stay after
		// that assignment.
		String newDisplay = getOriginalDisplay();
		updateDisplay(newDisplay);
		context.setHeaderFont(GuiGetter.getFont(this, this.getLocal(), "docking-tab-font"));
		root = new CompositeView(this, this.getDescription().getName() + ".[root]");
		root.setPerspective(this.getPerspective());
		this.getPerspective().register(root);
		root.configure(node);

		content.add(root.getContent());
		content.revalidate();
		dialog.pack();
		
		onActivateCommands = CommandElementLoader.loadOnActivateCommands(node, perspective.getPerspectiveName(), this.getDescription());
		onActivateOnceCommands = CommandElementLoader.loadOnActivateOnceCommands(node, perspective.getPerspectiveName());
		onDismissCommands = CommandElementLoader.loadCommands(node, this.getPerspective().getPerspectiveName(), "ondismiss");

		if (node.hasChild("onclosebutton")) {
			onCloseButtonCommands = CommandElementLoader.loadCommands(node, perspective.getPerspectiveName(), "onclosebutton");
		} else {
			onCloseButtonCommands = new Command[]{CommandFactory.getInstance().get("HideFloatingView")};
		}
	}

	/**
	 * The loaded local is kept only when it is non-null and non-empty; otherwise the field keeps
	 * its previous value.
	 */
	protected void initGuiContext(CfgNode node) throws CfgException {
		this.face = this.getViewFace();
		ILocal local = getManager().loadLocal(node);
		if (local != null && local.size() != 0) {
			this.local = local;
		}
	}

	protected IFace getViewFace() {
		return GuiContext.getFace(getManager(), this.getCfgNode(), getPerspective().getPerspectiveName());
	}
	
	public IFace getFace() {
		return face;
	}

	public IGuiManager getManager() {
		return this.getPerspective().getViewFactory().getGuiManager();
	}

	public ILocal getLocal() {
		return this.local;
	}
	
	/**
	 * The title comes from the node's "display" attribute, then from the "display" of its first
	 * child that passes the non-floating filter, then "No Title". It needs at least one such
	 * child, because children[0] is evaluated before the lookup.
	 */
	private String getOriginalDisplay() {
		ViewDefinitionManager manager = this.getPerspective().getViewFactory().getViewDefinitionManager();
		CfgNode[] children = this.getCfgNode().getChildren(manager.NON_FLOATING_VIEW_NODE_FILTER);
		return Translations.getTranslator().translateWithWarning(
				getCfgNode().getAttribute("display",children[0].getAttribute("display","No Title")),
				"floating view " + this.getDescription());
	}
	
	/**
	 * The context is updated at once, so getDisplay returns the new value immediately; the dialog
	 * title follows later on the Swing thread.
	 */
	private void updateDisplay(String newDisplay) {
		context.setDisplay(newDisplay);
		SwingThreadRunner.invokeLater(new Runnable() {
			public void run() {
				dialog.setTitle(context.getDisplay());
			}
		});
	}	

	/**
	 * A null display restores the configured title. PropertyChangeSupport does not fire when the
	 * old and new values are equal and non-null.
	 */
	@Override
	public void setDisplay(String display) {
		String oldDisplay = this.getDisplay();
		updateDisplay((display == null ? getOriginalDisplay()
				: display));
		String newDisplay = this.getDisplay();
		this.changes.firePropertyChange("display", oldDisplay,
				newDisplay);
	}



	@Override
	public void setIcon(Icon icon) {
	}



	@Override
	public void setSmallIcon(Icon icon) {
	}



	public Icon getIcon() {
		return context.getIcon();
	}

	public Icon getSmallIcon() {
		return context.getSmallIcon();
	}

	public CfgNode getCfgNode() {
		return this.cfgNode;
	}

	public boolean containsHandle(EntityHandle entityHandle) {
		return false;
	}

	/**
	 * Visibility is sampled before showing, so the activate commands run only on a change from
	 * hidden to visible. For a modal dialog, executeOnActivate runs while the ShowThread shows it.
	 */
	public void show() {
		boolean visible = isVisibleForUser();
		if (dialog.isModal()) {
			new ShowThread().start();
		} else {
			this.centerOnFirstShow();
		}
		if(!visible){
			this.executeOnActivate();
		}
		
	}

	/**
	 * The focus owner is captured before setVisible. When focus is not requested, the parent gets
	 * focus and the previous owner then asks for focus back within its window.
	 */
	private void centerOnFirstShow() {
		if (firstShow) {
			firstShow = false;
			GuiTools.center(getPerspective().getViewFactory().getFrameWrapper().getFrame(), dialog);
		}
		if (!dialog.isVisible()) {
			Component owner = FocusManager.getCurrentManager().getFocusOwner();
			dialog.setVisible(true);
			if (!dialog.isModal()) {
				if (!requestFocusOnShow) {
					dialog.getParent().requestFocus();
					if (owner != null) {
						owner.requestFocusInWindow();
					}
				}
			}
		}
	}

	/**
	 * Showing a modal dialog blocks in setVisible, so a separate thread lets show() return while
	 * the dialog is open.
	 */
	private class ShowThread extends Thread {
		@Override
		public void run() {
			centerOnFirstShow();
		}
	}

	public IView[] getContainedViews() {
		return this.root.getContainedViews();
	}

	public boolean isHidden() {
		return !dialog.isVisible();
	}

	public String getDebugDescription() {
		return this.getDescription().toString();
	}

	public void collectViews(Views views, IViewFilter filter) {
		this.root.collectViews(views, filter);
	}

	public boolean isVisibleForUser() {
		return dialog.isVisible();
	}

	public DockableFrame getDockableFrame() {
		return null;
	}

	public void setDockableFrame(DockableFrame dockableFrame) {
		
	}

	public JPanel getContent() {
		return this.content;
	}

	public void executeOnDrop(EntitySelection selected,
			EntityHandle destination, Point location,
			JComponent dropComponent) {
		
	}

	/**
	 * Unlike the private overload, this runs the copies synchronously on the calling thread, in
	 * array order.
	 */
	public void executeCommands(Command[] commands) {
		Command[] commandsToExecute = getCommandsToExecute(commands, null, null);
		for (Command command : commandsToExecute) {
			command.execute();
		}
	}

	public IViewContext getContext() {
		return context;
	}

	public boolean isOutline() {
		return outline;
	}

	public void setOutline(boolean outline) {
		this.outline = outline;
	}

	public IViewOutline createOutline() {
		return null;
	}

	public String getDisplay() {
		return this.context.getDisplay();
	}
	
	public String toString() {
		return StringUtils.getLastComponent(getClass().getName(),".") + getDescription() + " (" + getDisplay() + ")";
	}

	public void updateComponentTreeUI() {
		SwingThreadRunner.updateComponentTreeUI(content);
		root.updateComponentTreeUI();
	}

	/**
	 * Does nothing right now.
	 */
	public void updateCommandBar() {
		
	}

	public boolean isDndHandledByParent() {
		return false;
	}

	public boolean isShowViewTitleBar() {
		return false;
	}
	
	private CfgNode contextMenu = null;
	
	/**
	 * Computed lazily and cached; a null result is not cached, so the customizer is asked again on
	 * the next call.
	 */
	public CfgNode getContextMenuNode() {
		if (contextMenu == null) {
			contextMenu = ViewPopupMenuCustomizer.getContextMenuNode(this);
		}
		return contextMenu;
	}

	/**
	 * Builds a new menu on each call with the current global selection and a "target" parameter
	 * set to this view; entries are added from the node's children only when a node exists.
	 */
	public ContextMenu getContextMenu() {
		CfgNode menuNode = this.getContextMenuNode();

		HashMap<String,Object> additionalParameters = new HashMap<String,Object>();
		additionalParameters.put("target", this);
		ContextMenu contextMenu = new ContextMenu(this, NO_COMMANDS, this.getPerspective().getPerspectiveName(), SelectionContext.getInstance().getSelection(), null, additionalParameters, true);
		if (menuNode != null) {
			contextMenu.addFromNodeChildren(menuNode);
		}

		return contextMenu;
	}

	
	public boolean isFloating() {
		return true;
	}

	public void setOnActivateCommands(Command[] commands) {
		onActivateCommands = commands;
	}

	public void setOnActivateOnceCommands(Command[] onActivateOnceCommands) {
		this.onActivateOnceCommands = onActivateOnceCommands;
		firstActivation = true;
	}

	public void executeOnFileDrop(JComponent c, List<File> files, Point point) {
		
	}

	public Command[] getOnFileDropCommands() {
		return new Command[0];
	}

	public void executeOnStringDrop(JComponent c, String droppedText, Point point) {
		
	}

	public Command[] getOnStringDropFileDropCommands() {
		return new Command[0];
	}

	public void abortCommandExternal() {
		
	}

	public CompositeView getRoot() {
		return root;
	}

	public Dimension getSize() {
		return dialog.getSize();
	}

	private Dimension offset = null;
	/**
	 * With total set, size is the whole dialog; otherwise it is the content size, and the insets
	 * are added. For example, insets of 4 left, 4 right, 30 top and 4 bottom give an offset of
	 * 8x34, so a 400x300 request becomes 408x334. The offset is taken from the insets at the first
	 * call and then reused.
	 */
	public void setSize(final Dimension size, final boolean total) {
		if (offset == null) {
			Insets i = dialog.getInsets();
			offset = new Dimension(i.left+i.right, i.top+i.bottom);
		}
		SwingThreadRunner.invokeLater(new Runnable() {
			public void run() {
				if (total) {
					dialog.setSize(size);
				} else {
					dialog.setSize(new Dimension(size.width+offset.width,size.height+offset.height));
				}
			}
		});
	}
	
	public Point getLocation() { 
		return dialog.getLocation();
	}
	
	/**
	 * The parameter holds the dialog's new position; it is applied later on the Swing thread.
	 */
	public void setLocation(final Point size) {
		SwingThreadRunner.invokeLater(new Runnable() {
			public void run() {
				dialog.setLocation(size);
			}
		});
	}

	public boolean showInViewsMenuIfHidden() {
		return false;
	}

	public Command[] getOnSelectionChangeCommands() {
		return NO_COMMANDS;
	}

	public Command[] getOnClearCommands() {
		return NO_COMMANDS;
	}

	/**
	 * Each command is cloned, and a non-null destination or selection is applied to the clone.
	 * This view's description fills in a destination when none is set. The force-disabled flags
	 * are set when the command's target or form description matches this view. A null array yields
	 * null, and an empty one yields an empty array.
	 */
	public Command[] getCommandsToExecute(Command[] commands,
			EntitySelection selection, EntityHandle destination) {
		if( commands == null ) {
			return null;
		}
		Command[] commandsToExecute = new Command[commands.length];
		for( int i = 0; i < commands.length; ++i  )
		{
			Command command = commands[i].cloneCommand( true );
			if (destination != null) {
				command.getParameter().setDestinationHandle( destination );
			}
			if (selection != null) {
				command.getParameter().setSourceHandles( selection );
			}
			CommandElementLoader.setDestinationIfNotSet( new Command[] { command }, this.getDescription() );

			command.getConfiguration().setForceShowTargetDisabled( this.getDescription().matches( command.getConfiguration().getTargetDescription()) );
			command.getConfiguration().setForceShowFormDisabled( this.getDescription().matches( command.getConfiguration().getFormDescription()) );
			commandsToExecute[ i ] = command;			
		}
		return commandsToExecute;
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		changes.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		changes.removePropertyChangeListener(l);	
	}

	public void updatePresentation() {
		this.getContext().configureTitlebar();
	}

	/**
	 * Both background getters return the content panel's background, whatever docking is.
	 */
	public Color getBottomBackground(boolean docking) {
		return this.content.getBackground();
	}

	public Color getTopBackground(boolean docking) {
		return this.content.getBackground();
	}
	
	public IViewBar detachTitleViewBar(){
		return null;
	}

	public boolean hasTitleViewBar(){
		return false;
	}

	/**
	 * Returns the application-wide selection context rather than one owned by this view.
	 */
	public SelectionContext getSelectionContext() {
		return SelectionContext.getInstance();
	}
}
