/*
 * Provides the shared base behaviour for views: a content panel, a ViewContext holding display,
 * icons and docking flags, command arrays read from configuration, and the wiring to a docking
 * frame. configure(node) expects the perspective to be set already, because the face, GUI manager,
 * translations and command loading are all reached through it. configure fills the context, loads
 * the onActivate, drop, dismiss and selection-change commands, and schedules the iconbars and the
 * custom title bar on the Swing thread. Configured commands are cloned by getCommandsToExecute
 * before each run, then run on background threads or offered in a popup. A listener on the
 * dockable frame keeps the close and maximize buttons in step, and dismiss tears the view down and
 * detaches it from its perspective.
 */
package com.valrotra.client.gui.views;

import com.veltaren.client.kernel.IStackTraceProvider;
import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.ContextMenu;
import com.valrotra.client.gui.GuiSettings;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.gui.perspectives.PerspectiveManager;
import com.valrotra.client.gui.tools.DockingDragAndDropAdapter;
import com.valrotra.client.gui.tools.DockingMenuAdapter;
import com.valrotra.client.gui.tools.HoverButton;
import com.valrotra.client.gui.tools.ViewBarBuilder;
import com.valrotra.client.gui.treetable.ShowPopup;
import com.valrotra.client.gui.widgets.ViewTitleArea;
import com.valrotra.client.gui.widgets.WidgetFactory;
import com.valrotra.client.gui.widgets.WidgetTools;
import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.FailedException;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.kernel.KeyboardCommands;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.plaf.GuiContext;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IFace;
import com.valrotra.client.plaf.IGuiManager;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.configuration.NodeFilter;
import com.valrotra.tools.translator.Translations;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.docking.DockableFrame;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Subclasses supply getContainedViews and the other IView members not implemented here. Many
 * methods recurse through contained views or walk up through the parent, so the parent link set in
 * the constructor and cleared in dismiss ties the hierarchy together.
 */
public abstract class AbstractView implements IView, ISelectionAwareView
{
	public static final String DISPLAY_ICON_AND_TEXT_IN_ICONBAR_PARAMETER = "displayIconAndTextInIconbar";
	
	private static Logger log = Logger.getLogger(AbstractView.class);
	
	// -----------------------------------------------------------------------
	// attributes
	// -----------------------------------------------------------------------
	
	private IPerspective perspective;
	
	private IView parent;
	private ViewDescription description;
	
	private BackgroundImagePanel content;
	
	/**
	 * Stays true until the first executeOnActivate that passes mayExecuteOnActivate.
	 * setOnActivateOnceCommands sets it back to true so that newly assigned once-commands run on
	 * the next activation.
	 */
	private boolean firstActivate = true;
	/**
	 * Volatile because it is set on the calling thread in executeOnActivate but cleared in the
	 * completion callback, which runs on the AsynchronCommandInvoker thread.
	 */
	private volatile boolean inActivate = false;
	/**
	 * Every command array starts empty rather than null so that getters and loops work before
	 * configure. configure replaces them only for views that have a perspective and are not
	 * outlines.
	 */
	private Command[] onActivateOnceCommands = new Command[0];
	private Command[] onActivateCommands = new Command[0];
	private Command[] additionalContextCommands = new Command[0];
	protected Command[] onSelectionChangeCommands = new Command[0];
	protected Command[] onClearCommands = new Command[0];
	protected Command[] onFileDropCommands = new Command[0];
	protected Command[] onStringDropCommands = new Command[0];
	protected Command[] onDismissCommands = new Command[0];
	
	/**
	 * Created only when the configuration defines at least one selection-change command; otherwise
	 * it stays null and executeOnActivate and dismiss skip it.
	 */
	protected SelectionChangeHandler selectionChangeHandler;
	protected CfgNode cfgNode;
	
	protected ViewContext context;

	/**
	 * These bar references are filled by buildViewBars, which runs later on the Swing thread.
	 * Until then they are null, and setRedoCommand, updateIconbarForBrowserview and
	 * updateCommandBar all check for that.
	 */
	private IViewBar commandBarForRedoCommand = null;
	private IViewBar commandBarForBrowserSpecificCommands = null;
	private IViewBar commandBarForTypeSpecificCommands = null;
	private IViewBar[] commandBars = null;
	private Command redoCommand = null;
	
	/**
	 * An outline view loads no commands, gets the outline component instead of a background mouse
	 * handler, and is refused by mayExecuteOnActivate and executeOnDrop.
	 */
	private boolean outline;
	private boolean floating;
	private boolean firstShow = true;
	
	public static final IView[] NO_VIEWS = new IView[0];
	private IFace face;
	private com.valrotra.client.plaf.ILocal local;
	
	private ViewBackgroundMouseHandler viewBackgroundMouseHandler;
	
	/**
	 * Read in configure. When true, a drop that yields exactly one command runs it directly; when
	 * false, even a single command is offered in the popup.
	 */
	protected boolean noninteractiveDropOnView;
	protected boolean noninteractiveDropOnEntity;
	
	private boolean showInViewsMenuIfHidden = true;
	
	/**
	 * Set to <code>true</code> as soon as {@link #dismiss()} is called.
	 */
	volatile boolean dismissed = false;

	/**
	 * Set by updateIconbarForBrowserview. When non-null it takes precedence over the configured
	 * display attribute in getConfiguredDisplay.
	 */
	private String browserviewDisplay = null;

	/**
	 * Fires the "display", "icon" and "smallicon" changes from setDisplay, setIcon and
	 * setSmallIcon to listeners added through addPropertyChangeListener.
	 */
	private PropertyChangeSupport changes = new PropertyChangeSupport( this );

	/**
	 * dockable frame change listener
	 */
	private PropertyChangeListener dockableFrameListener = new PropertyChangeListener()
	{
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			if (evt.getPropertyName() == null)
				return;
			
			// Each frame property is routed to the refresh it affects: hidable drives the close
			// button, showTitleBar the title area, and the floating, docking and maximize flags
			// the toggle-maximize button. Other property names and a null name are ignored.
			switch (evt.getPropertyName())
			{
			case "hidable":
				updateCloseButton();
				break;
			case "showTitleBar":
				updateViewTitleArea();
				break;
			case "floated":
			case "dockable":
			case "maximizable":
			case "maximized":
				updateToggleMaximizeButton();
				break;
			}
		}
	};

	/**
	 * Computed once in configure from the local settings; the icon getters pass it on so that
	 * themed icon variants are loaded.
	 */
	protected boolean viewDarkTheme;

	/**
	 * Shows or hides the custom title area according to isShowViewTitleBar, touching the component
	 * only when its visibility actually changes. It then recurses into contained AbstractView
	 * children, because their title-bar decision depends on this view's context and frame.
	 */
	protected void updateViewTitleArea()
	{
		if (viewTitleArea != null)
		{
			boolean showTitleBar = isShowViewTitleBar();
			if (viewTitleArea.getComponent().isVisible() != showTitleBar)
				viewTitleArea.getComponent().setVisible(showTitleBar);
		}
		
		for (IView child : getContainedViews())
		{
			if (child instanceof AbstractView)
			{
				AbstractView abstractView = (AbstractView) child;
				abstractView.updateViewTitleArea();
			}
		}
	}
	
	/**
	 * Does nothing until buildViewBars has created the button. updateCloseButtonCommand also
	 * rebinds the button's action; a null frame from it hides the button, and otherwise the button
	 * follows the frame's hidable flag.
	 */
	protected void updateCloseButton()
	{
		if (closeButton == null)
			return;
		DockableFrame frame = updateCloseButtonCommand();
		if (frame == null)
		{
			closeButton.setVisible(false);
			return;
		}
		boolean hidable = frame.isHidable();
		if (closeButton.isVisible() != hidable)
			closeButton.setVisible(hidable);
	}
	
	/**
	 * Does nothing until buildViewBars has created the button. updateToggleMaximizeButtonCommand
	 * also swaps the maximize or restore action, and a null frame from it hides the button.
	 */
	protected void updateToggleMaximizeButton()
	{
		if (toggleMaximizeButton == null)
			return;
		DockableFrame frame = updateToggleMaximizeButtonCommand();
		if (frame == null)
		{
			toggleMaximizeButton.setVisible(false);
			return;
		}
		// A frame counts as maximizable only if it allows maximizing and is either dockable or not
		// floated. For example, a frame with maximizable=true, dockable=false and floated=true
		// gives true && (false || false), so the button is hidden.
		boolean maximizable = frame.isMaximizable() && (frame.isDockable() || !frame.isFloated());
		if (toggleMaximizeButton.isVisible() != maximizable)
			toggleMaximizeButton.setVisible(maximizable);
	}
	
	/**
	 * Prefers the view's own frame. Without one, it falls back to the frame of the nearest
	 * enclosing dockable view, but only when useParentDockableForViewActions allows it. It returns
	 * null if neither is available.
	 */
	protected DockableFrame getDockableFrameForViewActions()
	{
		DockableFrame frame = getDockableFrame();
		if (frame != null)
			return frame;
		if (!useParentDockableForViewActions())
			return null;
		IView view = ViewUtils.getEnclosingDockable(this);
		return view == null ? null : view.getDockableFrame();
	}
	
	/**
	 * If <code>true</code> then the view will try to determine its enclosing view's dockable frame.
	 * Read from the configuration attribute <code>useParentDockableForViewActions</code>.
	 * @return
	 * 		<code>true</code> by default
	 */
	protected boolean useParentDockableForViewActions()
	{
		return Getter.getBooleanAttribute(getCfgNode(), "useParentDockableForViewActions", true);
	}

	// -----------------------------------------------------------------------
	// constructors
	// -----------------------------------------------------------------------

	/**
	 * Creates abstract view using the given layout of main panel.
	 * 
	 * @param parent
	 * @param layout
	 * @param description
	 */
	public AbstractView(IView parent, LayoutManager layout, ViewDescription description)
	{
		// The content panel and the context are created before anything else, because configure
		// and every getter rely on both being non-null.
		this.content = new BackgroundImagePanel(layout);
		this.content.setTransparentAdd(false);
		context = new ViewContext(this);
		this.parent = parent;
		this.description = description;
	}

	/**
	 * Creates abstract view without parent using the given layout of main panel.
	 * 
	 * @param layout
	 * @param description
	 */
	public AbstractView(LayoutManager layout, ViewDescription description)
	{
		this(null, layout, description);
	}

	/**
	 * Creates abstract view using <code>BorderLayout</code> of main panel.
	 * 
	 * @param parent
	 * @param description
	 */
	public AbstractView(IView parent, ViewDescription description)
	{
		this(parent, new BorderLayout(), description);
	}

	/**
	 * Creates abstract view using <code>BorderLayout</code> of main panel.
	 * 
	 * @param description
	 */
	public AbstractView(ViewDescription description)
	{
		this(null, new BorderLayout(), description);
	}

	/**
	 * Always throws an IllegalStateException with a translated message. Restoring state therefore
	 * works only in a subclass that overrides this method, and the same holds for getState below.
	 */
	@Override
	public void restoreState(IViewState state)
	{
		throw new IllegalStateException(Translations.get("views.exception.unableToRestoreState"));
	}

	@Override
	public Command[] getOnActivateCommands()
	{
		return onActivateCommands;
	}

	@Override
	public Command[] getExecuteOnceCommands()
	{
		return onActivateOnceCommands;
	}

	/**
	 * Unlike the other command getters, drop commands are not cached in a field; they are looked
	 * up through CommandElementLoader for each selection.
	 */
	@Override
	public Command[] getOnDropCommands(EntitySelection selection)
	{
		return CommandElementLoader.getOnDropCommands(this, selection);
	}

	@Override
	public Command[] getOnClearCommands()
	{
		return onClearCommands;
	}

	@Override
	public Command[] getOnSelectionChangeCommands()
	{
		return onSelectionChangeCommands;
	}

	/**
	 * Returns <code>true</code> while this view is running
	 * {@link #executeOnActivate()} and its <code>onActivate</code> commands
	 * have not finished yet.
	 */
	protected boolean isInActivate()
	{
		return inActivate;
	}

	/**
	 * Checks if this view may execute <code>onActivate</code> commands.
	 * <ul>
	 * <li>{@link #isOutline()} returns <code>true</code> for template views,
	 * here we <b>must</b> avoid <code>onActivate</code> commands.
	 * <li>{@link #belongsToCurrentPerspective()} returns <code>true</code> for
	 * the active perspective only.
	 * <li>no <code>onActivate</code> execution is currently running.
	 * </ul>
	 * 
	 * @return
	 * 		<code>true</code> if the view is used an active UI element.
	 * 
	 * @see #isOutline()
	 * @see #isVisibleForUser()
	 */
	protected boolean mayExecuteOnActivate()
	{
		// Checked in order: outlines never run onActivate commands, views outside the current
		// perspective are skipped, and a run that is still in progress blocks a second one.
		if(isOutline()) return false;
		if(!belongsToCurrentPerspective()) return false;
		if(inActivate) return false;
		return true;
	}

	/**
	 * Executes "onActivate" and "executeOnce" (first time) commands.
	 */
	@Override
	public void executeOnActivate()
	{
		if (GuiSettings.isLogDockingEvents())
		{
			if (log.isDebugEnabled())
				log.debug("executeOnActivate ::: mayExecute=" + mayExecuteOnActivate()+", inActivate=" + inActivate+", firstActivate=" + firstActivate + " ::: " + this );
			else
				log.info("executeOnActivate ::: mayExecute=" + mayExecuteOnActivate()+", inActivate=" + inActivate+", firstActivate=" + firstActivate + " ::: " + this );
		}

		// The debug or info log above evaluates mayExecuteOnActivate once; it is evaluated again
		// here, so the logged value and the decision are taken separately.
		if(!mayExecuteOnActivate()) return;
		// Set before any commands start, so a second activation arriving while commands are still
		// running is rejected by mayExecuteOnActivate.
		inActivate = true;
		// Once-commands run only on the first permitted activation. They are started on their own
		// invoker thread and are not waited for, so they are not ordered relative to the
		// onActivate commands started below.
		if (firstActivate)
		{

			Command[] commands = getExecuteOnceCommands();
			executeCommands(commands, null, "<onactivateonce>");
			firstActivate = false;
		}

		// The selection-change handler gets its own activation hook before the regular onActivate
		// commands are started.
		if (selectionChangeHandler != null)
			selectionChangeHandler.executeOnActivate();

		Command[] commands = getOnActivateCommands();

		// The callback only clears inActivate. executeCommands calls it immediately when there are
		// no commands, and otherwise calls it from the invoker thread's finally block after every
		// command has been tried.
		ICommandFinished callback = new ICommandFinished()
		{
			@Override
			public void executionFinished(List<Command> notAbortedCommands)
			{
				inActivate = false;
			}
		};

		executeCommands(commands, callback, "<onactivate>");

	}

	/**
	 * Runs the ondismiss commands only while a user is logged in and only if there are any. The
	 * array is set to null in every path after the commands are started, so a second call returns
	 * at the null check.
	 */
	protected void executeOnDismiss()
	{
		if (!Application.isLoggedIn())
			return;
		if (onDismissCommands == null || onDismissCommands.length == 0)
			return;

		// Command execution is asynchronous, so this Future is completed from the invoker's
		// callback and lets the caller block until all ondismiss commands have finished.
		final Future<?> future = new Future<Object>();
		executeCommands(onDismissCommands, new ICommandFinished()
		{
			@Override
			public void executionFinished(List<Command> commands)
			{
				future.commandFinished();
			}
		}, "<ondismiss>");

		// wait for completion, command execution is asynchronous
		if (SwingUtilities.isEventDispatchThread())
		{
			// Blocking here would stall the Event Dispatch Thread while the commands may
			// themselves need it. The commands are left running without waiting for them, and the
			// stack is dumped to show which caller dismissed the view on that thread.
			log.warn("Will not synchronize on <ondismiss>-command execution in Event Dispatch Thread");
			Thread.dumpStack();

			onDismissCommands = null;
			return;
		}

		// Abort and failure are only logged; dismiss carries on with its teardown either way.
		try
		{
			future.getValue();
		}
		catch (AbortException e)
		{
			log.error(e.getMessage(), e);
		}
		catch (FailedException e)
		{
			log.error(e.getMessage(), e);
		}
		finally
		{
			onDismissCommands = null;
		}
	}

	@Override
	public void executeOnDrop(EntitySelection source, EntityHandle destination, Point location, JComponent dropComponent)
	{
		// Outline views ignore drops entirely. Otherwise the drop commands for the source
		// selection are cloned with source and destination set, and then run or offered according
		// to noninteractiveDropOnView.
		if(isOutline()) return;
		Command[] commands = getOnDropCommands(source);
		commands = getCommandsToExecute(commands, source, destination);
		showCommandSelectionPopup(this, commands, this.noninteractiveDropOnView, location, dropComponent, source, destination);
	}
	
	/**
	 * Executes a single command immediately or shows the given commands in a
	 * popup menu, e.g. after a drop.
	 * @param view
	 *			The view to which the commands are defined
	 * @param commands
	 *			The commands to show
	 * @param executeSingleCommandImmediatly
	 *			If just one command is to be shown and this parameter is <code>true</code>, the 
	 *			command is executed immediately without showing a popup menu
	 * @param location
	 *			The <code>Point</code> at which the popup menu is to be shown
	 * @param component
	 *			The <code>JComponent</code> above which the popup menu is to be shown
	 * @param source
	 *			The source <code>EntitySelection</code>
	 * @param destination
	 *			The destination <code>EntityHandle</code> (might be null)
	 */
	public static void showCommandSelectionPopup(IView view, Command[] commands, boolean executeSingleCommandImmediatly, Point location, JComponent component, EntitySelection source, EntityHandle destination)
	{
		// Exactly one command with the flag set is executed at once, after its source and
		// destination are set. Two or more commands, or one command with the flag cleared, go to a
		// context menu. An empty array does nothing at all.
		if (commands.length == 1 && executeSingleCommandImmediatly)
		{
			commands[0].getParameter().setDestinationHandle(destination);
			commands[0].getParameter().setSourceHandles(source);
			commands[0].execute();
		}
		else if (commands.length > 0)
		{
			// The menu is built for the view's perspective with no extra menu nodes, and is titled
			// "Available commands".
			ContextMenu contextMenu = ContextMenu.get(view, commands, view.getPerspective().getPerspectiveName(), source, destination, new CfgNode[0], null, true, "Available commands");
			// The popup is posted to the Swing thread at the drop location in the coordinates of
			// the given component. Without a location only an error is logged and no menu is
			// shown.
			if (location != null)
				SwingThreadRunner.invokeLater(new ShowPopup(contextMenu, component, location.x, location.y));
			else
				log.error("location is NULL --> ShowPopup suppressed");
		}
	}
	
	/**
	 * Same as {@link #showCommandSelectionPopup(IView, Command[], boolean, Point, JComponent, EntitySelection, EntityHandle)} 
	 * but first uses a separate thread to generate a mouse click at the given location (converted to screen 
	 * coordinates of the screen device containing it), waits for the Swing update and then shows the popup.
	 */
	public static void showDNDCommandSelectionPopup(
			final IView view, 
			final Command[] commands, 
			final boolean executeSingleCommandImmediatly, 
			final Point location, 
			final JComponent component, 
			final EntitySelection source, 
			final EntityHandle destination)
	{
		
		// A separate thread is used because the Robot's events are processed by the Event Dispatch
		// Thread, and waitForSwingUpdate blocks until they have been handled.
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The location is copied before conversion, so the caller's Point keeps its
				// component coordinates for the popup shown at the end.
				Point click = new Point(location);
				SwingUtilities.convertPointToScreen(click, component);

				GraphicsDevice device = getDevice(click);
				// Robot coordinates are relative to the chosen screen device, so the device's
				// origin is subtracted. For example, with a second screen starting at x=1920, a
				// screen point at x=2000 becomes x=80 on that device.
				Point offset = device.getDefaultConfiguration().getBounds().getLocation();
				Robot robot = null;
				try
				{
					robot = new Robot(device);
				}
				catch (AWTException e)
				{
					log.error(e.getMessage(), e);
				}

				// With auto-wait-for-idle and a 30 ms delay after each generated event, the move,
				// press and release are each processed before the next one is sent.
				robot.setAutoWaitForIdle(true);
				robot.setAutoDelay(30);
				robot.mouseMove(click.x - offset.x, click.y - offset.y);
				robot.mousePress(InputEvent.BUTTON1_MASK);
				robot.mouseRelease(InputEvent.BUTTON1_MASK);
				SwingThreadRunner.waitForSwingUpdate();

				// The popup is shown with the original component-relative location, not the screen
				// point used for the click.
				showCommandSelectionPopup(view, commands, executeSingleCommandImmediatly, location, component, source, destination);
			}

			// returns the screen device whose bounds contain the given point
			public GraphicsDevice getDevice(final Point p)
			{
				// Screens are scanned in the order the environment reports them, and the first one
				// whose default bounds contain the point wins. If the point is on no screen, the
				// result is null.
				GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
				GraphicsDevice gs[] = ge.getScreenDevices();

				for (GraphicsDevice device : gs)
				{

					GraphicsConfiguration configuration = device.getDefaultConfiguration();
					Rectangle bounds = configuration.getBounds();
					if (bounds.contains(p))
					{
						return device;
					}
				}
				return null;
			}

		});
		t.start();
	}

	/**
	 * Executes the given {@link Command}s.
	 * 
	 * @param commands
	 *            they are to be executed
	 * @param callback
	 *            may be <code>null</code>
	 * @param once
	 *            indicates a <code>onActivateOnce</code> command.
	 */
	protected void executeCommands(Command[] commands, ICommandFinished callback, boolean once)
	{
		// The boolean form only chooses the debug label. The commands and callback are passed
		// through unchanged to the String form below.
		executeCommands(commands, callback, once ? "<onactivateonce>" : "<onactivate>");
	}

	/**
	 * @param commands
	 *            they are to be executed
	 * @param callback
	 *            may be <code>null</code>
	 * @param typeText
	 *            describes the commands for debugging, "<onactivateonce>", etc.
	 */
	protected void executeCommands(Command[] commands, ICommandFinished callback, String typeText)
	{
		// if there are commands defined, execute them asynchronously
		if (commands != null && commands.length != 0)
		{
			// The configured commands are listed at debug level before they are cloned, so the log
			// shows the array exactly as stored in the view.
			if (log.isDebugEnabled())
			{
				log.debug("executing " + commands.length + " " + typeText + " command(s) for " + this + " in " + getPerspective());
				for (Command command : commands)
				{
					log.debug("    " + command);
				}
			}

			// The commands are cloned without a selection or destination, so the stored arrays are
			// never modified by a run. Each call starts a new thread, so separate calls may run at
			// the same time.
			commands = getCommandsToExecute(commands, null, null);
			new AsynchronCommandInvoker(Arrays.asList(commands),  callback).start();
		}
		else
		{
			if (log.isDebugEnabled())
				log.debug("no " + typeText + " commands to execute for " + this + " in " + getPerspective());
			// With nothing to run, the callback is still called, synchronously and with an empty
			// list, so callers such as executeOnActivate can always rely on it to reset their
			// state.
			if (callback != null)
				callback.executionFinished(new ArrayList<Command>());

		}
	}

	@Override
	public ViewDescription getDescription()
	{
		return description;
	}

	/**
	 * Returns a simple description of this view.
	 * <p>
	 * Note: The appended {@link #getDisplay()} might be <code>null</code>.
	 */
	@Override
	public String toString()
	{
		// Combines the simple class name, the description and the current display, for example
		// "MyView" followed by the description and then "(Title)".
		return StringUtils.getLastComponent(getClass().getName(), ".") + getDescription() + " (" + getDisplay() + ")";
	}

	@Override
	public Command[] getViewContextCommands()
	{
		return additionalContextCommands;
	}

	@Override
	public void setViewContextCommands(Command[] commands)
	{
		// Commands that have no target yet are bound to this view's description before the array
		// is stored. The array itself is kept as given.
		for (Command command : commands)
		{
			if (command.getConfiguration().getTargetDescription() == null)
				command.getConfiguration().setTargetDescription(getDescription());
		}
		this.additionalContextCommands = commands;
	}

	/**
	 * Created lazily and reused, so that dismiss removes the same listener instance that configure
	 * added to the content panel.
	 */
	protected ViewBackgroundMouseHandler getViewBackgroundMouseHandler()
	{
		if (viewBackgroundMouseHandler == null)
			viewBackgroundMouseHandler = new ViewBackgroundMouseHandler(this);
		return viewBackgroundMouseHandler;
	}

	@Override
	public void configure(final CfgNode node) throws CfgException
	{
		// Stored first because initGuiContext, getViewFace, initContext and
		// useParentDockableForViewActions all read the node back through getCfgNode.
		cfgNode = node;
		
		// A floating view later has its docking flags narrowed. Because initContext first sets
		// every flag to true, those restrictions must come after it.
		this.floating = Getter.getBooleanAttribute(node, "floating", false);
		
		this.noninteractiveDropOnView = Getter.getBooleanAttribute( node, "noninteractiveDropOnView", true);
		this.noninteractiveDropOnEntity = Getter.getBooleanAttribute( node, "noninteractiveDropOnEntity", false);
		
		this.showInViewsMenuIfHidden = Getter.getBooleanAttribute( node, "showInHiddenViews", true);

		// configure gui context
		
		initGuiContext(node); // face and local
		
		// The face and local loaded by initGuiContext are needed for the theme check, the panel
		// styling and the button creation that follow.
		ILocal local = getLocal();

		this.viewDarkTheme = ComponentFactory.isDarkTheme(this, local, "view");
		
		//config context
		
		initContext();
		// A floating view may only float: docking, auto-hide, tabbing and maximizing are all
		// switched off. A view nested inside an enclosing floating view keeps its other flags but
		// cannot be maximized.
		if (this.floating)
		{
			context.setFloatable(true);
			context.setDockable(false);
			context.setAutoHidable(false);
			context.setTabbable(false);
			context.setMaximizable(false);
		}
		else
		{
			if (ViewUtils.getEnclosingFloatingView(this) != null)
				context.setMaximizable(false);
		}
		// Applied after the defaults and the floating restrictions, so whatever the node
		// configures explicitly overrides both.
		context.configure(node);
		
		// configure panel background, border, etc
		
		ComponentFactory.PANEL.configure(getContent(), this, local);
		ComponentFactory.configureSize(this.context.getUiNode(), getContent());

		// Cached only after the panel has been configured, so the docking and tab colors are
		// resolved for this view's face and local.
		cacheColors();
		
		// The border is cleared after the PANEL configuration, so any border set there does not
		// remain on the content panel.
		getContent().setBorder(BorderFactory.createEmptyBorder());
		ComponentFactory.configureBackgroundImagePanel(content, node);

		// configure view elements

		
		if (getPerspective() != null)
		{
			// Outline views load no commands, build no iconbars and get no keyboard bindings, so a
			// template view never triggers actions.
			if (!isOutline())
			{
				onActivateCommands = CommandElementLoader.loadOnActivateCommands(node, getPerspective().getPerspectiveName(), getDescription());
				onActivateOnceCommands =  CommandElementLoader.loadOnActivateOnceCommands(node, getPerspective().getPerspectiveName());
				
				onFileDropCommands = CommandElementLoader.loadOnFileDropCommands(node, getPerspective().getPerspectiveName());
				onStringDropCommands = CommandElementLoader.loadOnStringDropCommands(node, getPerspective().getPerspectiveName());
				onDismissCommands = CommandElementLoader.loadCommands(node, getPerspective().getPerspectiveName(), "ondismiss");
				// This also loads the onClear commands, even when no selection-change commands
				// exist and no handler is created.
				initSelectionChangeHandler(node);
				KeyboardCommands.installListener(getContent(), node, getPerspective().getPerspectiveName());
				
				// The bars are built later on the Swing thread. Because dismiss sets perspective
				// to null, the check skips building them for a view that was dismissed before the
				// task ran.
				SwingThreadRunner.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						// the view may have been dismissed in the meantime
						if (perspective != null)
							buildViewBars(node);
					}
				});
			}
		}
		else
		{
			log.warn("configure ::: no perspective set for view.");
		}
		// Outline content replaces the panel's layout. Only interactive views get the background
		// mouse handler, which dismiss removes again.
		if (isOutline())
		{
			addOutlineContent();
		}
		else
		{
			getContent().addMouseListener(getViewBackgroundMouseHandler());
		}
	}

	private ViewTitleArea viewTitleArea = null;
	private IViewBar titleAreaBar = null;
	private JPanel viewTitlePanel = null;
	private JPanel viewButtonPanel = null;
	private HoverButton closeButton = null;
	private HoverButton toggleMaximizeButton = null;
	/**
	 * Starts true and is set to false by buildViewBars, which places the title-area bar in the
	 * first row. updateViewTitleAreaDisplay compares against it so that the bar is moved only when
	 * the wanted row changes.
	 */
	private boolean extraLineForViewTitleArea = true;
	private boolean hasTopIconbar = false;
	private boolean hasBottomIconbar = false;
	
	public boolean hasTopIconbar()
	{
		return hasTopIconbar;
	}
	
	public boolean hasBottomIconbar()
	{
		return hasBottomIconbar;
	}
	
	/**
	 * Only "iconbar" and "dynamicmenu" children become bars. A configuration error is logged and
	 * stops the build at that point, so the bar and button fields set before it stay set and the
	 * later ones remain null.
	 */
	protected void buildViewBars(CfgNode node)
	{
		CfgNode barNodes[] = node.getChildren(new NodeFilter()
		{
			public boolean accepts(CfgNode n)
			{
				return n.getKey().equals("iconbar") || n.getKey().equals("dynamicmenu");
			}
		});
		try
		{
			ViewBarBuilder viewBarBuilder = new ViewBarBuilder(this, this.getLocal(), node);
			HashMap<String, List<IViewBar>> map = viewBarBuilder.getBarMap(barNodes);
			IViewBar[] bars = viewBarBuilder.getBarArray(map);
			List<IViewBar> barsNorth = map.get(BorderLayout.NORTH);
			// Derived from the bars assigned to BorderLayout.NORTH; getTopBackground passes it on
			// to the subclass hook.
			hasTopIconbar = barsNorth!=null && !barsNorth.isEmpty();
			boolean showViewTitleBar = isShowViewTitleBar();
			// The custom title panel is built only when isShowViewTitleBar is true. Otherwise no
			// title panel and no buttons exist, and the button update methods return early.
			if(showViewTitleBar)
			{
				// The first north bar is moved into the title panel. With no north bars there is
				// no title-area bar, and hasTitleViewBar returns false.
				titleAreaBar = (barsNorth!=null && !barsNorth.isEmpty())?barsNorth.get(0):null;
				if(isShowViewTitle())
				{
					// The title area is built from a generated widget node, left-aligned with
					// revertGradient set to false, rather than from the view's own configuration.
					CfgNode viewTitleAreaNode = new ListNode(WidgetFactory.instance().getFirstTagForWidget(ViewTitleArea.class, true));
					CfgTools.addParameterNode(viewTitleAreaNode, "alignment", "left");
					CfgTools.addParameterNode(viewTitleAreaNode, "revertGradient", "false");
					
					viewTitleAreaNode.setAttribute("name", "ViewTitleArea");
					viewTitleArea = (ViewTitleArea)WidgetFactory.instance().create(this, viewTitleAreaNode);
				}
				// Three columns hold the title area, the growing bar column and the buttons. The
				// second row is used only when the bar needs an extra line beneath them.
				viewTitlePanel = new JPanel(new FormLayout("p, f:p:g, p", "f:p:g, p"));
				viewTitlePanel.setOpaque(true);
				viewTitlePanel.setBackground(GuiGetter.getColor(this, getLocal(), "iconbar-background"));

				// Mouse presses on the title panel open the docking menu for this view, and drags
				// move this view, as the frame's own title bar would.
				MouseAdapter dockingMenuAdapter = new DockingMenuAdapter()
				{
					@Override
					protected IView getView()
					{
						return AbstractView.this;
					}
				};
				viewTitlePanel.addMouseListener(dockingMenuAdapter);
				DockingDragAndDropAdapter dockingDragAndDropAdapter = new DockingDragAndDropAdapter()
				{
					

					@Override
					protected IView getView(AWTEvent e)
					{
						return AbstractView.this;
					}
				};
				viewTitlePanel.addMouseListener(dockingDragAndDropAdapter);
				viewTitlePanel.addMouseMotionListener(dockingDragAndDropAdapter);

				// The close button exists before updateCloseButtonCommand runs, because that
				// method binds its action directly to the button.
				closeButton = createFlatButton();
				if (GuiGetter.getBoolean(this, local, "docking-hidebutton-useextrabackground"))
				{
					Color hideButtonMouseOverBackground = GuiGetter.getColor(this, local, "docking-hidebutton-mouseoverbackground");
					closeButton.setBackground(hideButtonMouseOverBackground);
				}
				updateCloseButtonCommand();

				toggleMaximizeButton = createFlatButton();
				
				viewButtonPanel = new JPanel(new FormLayout("p, p", "f:p:g"));
				viewButtonPanel.setOpaque(true);
				viewButtonPanel.setBackground(GuiGetter.getColor(this, getLocal(), "iconbar-background"));
				viewButtonPanel.add(toggleMaximizeButton, new CellConstraints(1, 1));
				viewButtonPanel.add(closeButton, new CellConstraints(2, 1));
				
				// The two update calls run after both buttons are in the panel, so their
				// visibility reflects the current frame from the start.
				updateCloseButton();
				updateToggleMaximizeButton();
				

				if(viewTitleArea!=null)
				{
					viewTitlePanel.add(viewTitleArea.getComponent(), new CellConstraints(1, 1, CellConstraints.FILL, CellConstraints.FILL));
				}
				// The button panel always sits in column 3 of row 1. The title area and the bar
				// fill columns 1 and 2 only when they exist.
				viewTitlePanel.add(viewButtonPanel, new CellConstraints(3, 1, CellConstraints.FILL, CellConstraints.FILL));
				if(titleAreaBar!=null)
				{
					viewTitlePanel.add(titleAreaBar.getComponent(), new CellConstraints(2, 1));
				}
				// Each resize rechecks whether the bar still fits beside the title area or has to
				// move to the second row.
				viewTitlePanel.addComponentListener( new ComponentAdapter()
				{
					@Override
					public void componentResized( ComponentEvent e )
					{
						updateViewTitleAreaDisplay();
					}
				} );
			}
			extraLineForViewTitleArea = false;
			List<IViewBar> barsSouth = map.get( BorderLayout.SOUTH );
			hasBottomIconbar = barsSouth!=null && !barsSouth.isEmpty();
			// The builder places the remaining bars into the view and fills the title panel. The
			// redo, browser-specific and type-specific bars are then chosen from the full bar
			// array.
			viewBarBuilder.addAndInitBars(map, viewTitleArea, viewTitlePanel, titleAreaBar);
			commandBarForRedoCommand = viewBarBuilder.getRedoCommandBar(bars);
			commandBarForBrowserSpecificCommands = viewBarBuilder.getBrowserSpecificCommandsBar(bars);
			commandBarForTypeSpecificCommands = viewBarBuilder.getTypeSpecificCommandsBar(bars);
			commandBars = bars;
			// When no title panel was built, the first north bar is still recorded, so
			// hasTitleViewBar and detachTitleViewBar also work for a view without a custom title
			// bar.
			if(titleAreaBar==null)
			{
				titleAreaBar = ( barsNorth != null && !barsNorth.isEmpty() ) ? barsNorth.get( 0 ) : null;
			}
		}
		catch (CfgException ex)
		{
			AbstractView.log.error("Error during load of iconbar", ex);
		}
	}
	
	protected HoverButton createFlatButton()
	{
		return WidgetTools.getFlatButton(this, local, "view-button", true, false, true, 4, null);
	}

	/**
	 * Returns null, leaving the button unbound, when the context is not hidable or when no frame
	 * exists and the parent fallback is off. With the fallback on but no frame found, it binds
	 * HideView to this view's own description and still returns null, so updateCloseButton hides
	 * the button.
	 */
	protected DockableFrame updateCloseButtonCommand()
	{
		if (!context.isHidable())
			return null;
		DockableFrame frameForCloseButton = getDockableFrameForViewActions();
		if (frameForCloseButton == null && !useParentDockableForViewActions())
			return null;
		
		// The command targets the view that owns the frame, which may be an enclosing view rather
		// than this one when the parent's frame is used.
		ViewDescription viewToCloseDescription = frameForCloseButton == null ? getDescription() : DockableViewManager.get(frameForCloseButton).getDescription();
		// The display is emptied because this is an icon-only button. The display and icon size
		// are then fitted to the button's font and to whether it is dark-themed.
		Command command = CommandFactory.getInstance().get("HideView");
		command.getConfiguration().setTargetDescription(viewToCloseDescription);
		command.getConfiguration().setDisplay("");
		Command.CommandAction action = command.getAction();
		closeButton.setAction(action);
		boolean darkTheme = ComponentFactory.isDarkTheme(closeButton);
		action.updateDisplayAndIconSize(closeButton.getFont(), darkTheme );

		action.updateDisplay(command.getConfiguration(), closeButton.getFont(), darkTheme);
		
		return frameForCloseButton;
	}
	
	/**
	 * Mirrors updateCloseButtonCommand, except that the action is rebound only when a frame
	 * exists; without a frame the button keeps its previous action and is hidden by the caller.
	 */
	protected DockableFrame updateToggleMaximizeButtonCommand()
	{
		if (!context.isMaximizable())
			return null;
		DockableFrame frameForToggleButton = getDockableFrameForViewActions();
		if (frameForToggleButton == null && !useParentDockableForViewActions())
			return null;
		
		ViewDescription viewToToggleDescription = frameForToggleButton == null ? getDescription() : DockableViewManager.get(frameForToggleButton).getDescription();
		// The maximized state of the frame decides the command: a maximized frame gets RestoreView
		// and any other gets MaximizeView. The frame listener calls this again whenever
		// "maximized" changes.
		if (frameForToggleButton != null)
		{
			// determine maximize/restore not from context state
			// (changes when button pressed the first time) but from real frame state
			Command command;
			if (frameForToggleButton.isMaximized())
				command = CommandFactory.getInstance().get("RestoreView");
			else
				command = CommandFactory.getInstance().get("MaximizeView");
			command.getConfiguration().setTargetDescription(viewToToggleDescription);
			command.getConfiguration().setDisplay(""); // no display, this is an iconbar button
			Command.CommandAction action = command.getAction();
			toggleMaximizeButton.setAction(action);
			boolean darkTheme = ComponentFactory.isDarkTheme(toggleMaximizeButton);
			action.updateDisplayAndIconSize(toggleMaximizeButton.getFont(), darkTheme );
			action.updateDisplay(command.getConfiguration(), toggleMaximizeButton.getFont(), darkTheme );
		}
		return frameForToggleButton;
	}
	
	/**
	 * Does nothing without a custom title bar, without a title-area bar, or after the bar has been
	 * detached. Otherwise the bar is moved between row 1 and row 2 only when the required
	 * placement differs from the current one.
	 */
	protected void updateViewTitleAreaDisplay()
	{
		if(!isShowViewTitleBar()) return;
		if(titleAreaBar!=null && !titleAreaBarDetached)
		{
			boolean extraLineForViewTitleArea = requiresExtraLineForTitleAreaBar();
			if(this.extraLineForViewTitleArea==extraLineForViewTitleArea) return;
			viewTitlePanel.remove(titleAreaBar.getComponent());
			// In the extra line the bar spans all three columns of row 2; otherwise it returns to
			// column 2 of row 1 between the title and the buttons.
			if(extraLineForViewTitleArea)
			{
				viewTitlePanel.add(titleAreaBar.getComponent(), new CellConstraints(1, 2, 3, 1));
			}
			else
			{
				viewTitlePanel.add(titleAreaBar.getComponent(), new CellConstraints(2, 1));
			}
			this.extraLineForViewTitleArea = extraLineForViewTitleArea;
			// The layout of the whole content panel is invalidated and repainted, because moving
			// the bar changes the title panel's height.
			getContent().invalidate();
			getContent().revalidate();
			getContent().repaint();
		}
	}

	/**
	 * Without a title area there is nothing to share the row with, so no extra line is needed.
	 */
	protected boolean requiresExtraLineForTitleAreaBar()
	{
		if(viewTitleArea==null) return false;
		int vtaWidth = viewTitleArea.getComponent().getWidth();
		int vtpWidth = viewTitlePanel.getWidth();
		// The bar needs its own line once the title area is wider than half the title panel.
		// Integer division applies: a panel of 301 pixels gives 150, so a 151-pixel title area
		// moves the bar while a 150-pixel one keeps it in place.
		return (vtpWidth/2)<vtaWidth;
	}
	
	/**
	 * The title text is shown only when this context allows a title bar, and a StackedView parent
	 * must allow one as well.
	 */
	protected boolean isShowViewTitle() {
		if(!getContext().isShowTitleBar())
			return false;
		if(parent instanceof StackedView)
			return parent.getContext().isShowTitleBar();
		return true;
	}
	
	/**
	 * The global replace-titlebar setting is checked first, and placeholder and tabbed parents
	 * always suppress the bar. A stacked parent decides on its own flags. Otherwise a view with
	 * its own showTitleBar shows the bar; failing that, it needs a frame or a composite parent and
	 * must be maximizable or hidable, since the buttons are then the reason to show it.
	 */
	@Override
	public boolean isShowViewTitleBar()
	{
		// configuration
		if(!GuiSettings.isDockingReplaceTitlebar())
			return false;
		
		// special parents, on top of configuration --> never a view title bar
		IView parent = getParent();
		if(parent instanceof PlaceholderView)
			return false;
		if(parent instanceof TabbedView)
			return false;

		// this or this.parent -> show view title bar as given
		if(parent instanceof StackedView)
		{
			// Under a StackedView, the parent's flags decide. For example, a parent with
			// showTitleBar=false but hidable=true still gives the child a title bar.
			return parent.getContext().isShowTitleBar() || parent.getContext().isMaximizable() || parent.getContext().isHidable();
		}
		
		if(getContext().isShowTitleBar())
			return true;
		
		// docking?
		if(getDockableFrame()==null && !(getParent() instanceof ICompositeView))
			return false;
		if(!getContext().isMaximizable() && !getContext().isHidable())
			return false;
		
		return true;
	}

	private void initSelectionChangeHandler(CfgNode node)
	{
		onSelectionChangeCommands = CommandElementLoader.loadOnSelectionChangeCommands(node, getPerspective().getPerspectiveName(), getDescription());
		onClearCommands = CommandElementLoader.loadOnClearCommands(node, getPerspective().getPerspectiveName(), getDescription());

		// The handler is created only when selection-change commands exist; the onClear commands
		// loaded above are kept either way.
		if ((onSelectionChangeCommands == null || onSelectionChangeCommands.length == 0))
			return;

		selectionChangeHandler = new SelectionChangeHandler(this, CfgTools.getChild(node, "selectionchangehandler"));
	}

	/**
	 * Resolves and caches every docking, tab, table-header and iconbar color this view's
	 * decorations read later through getCachedColor. The two docking-unselectedtab top and bottom
	 * entries name docking-unselectedtab-background as their second argument.
	 */
	protected void cacheColors()
	{
		GuiGetter.cacheColor( this, "underconstruction-docking-inactivetitle-background" );
		GuiGetter.cacheColor( this, "underconstruction-docking-activetitle-background" );
		GuiGetter.cacheColor( this, "underconstruction-docking-unselectedtab-background" );
		GuiGetter.cacheColor( this, "underconstruction-docking-selectedtab-bottom-background" );
		GuiGetter.cacheColor( this, "underconstruction-docking-selectedtab-top-background" );
		GuiGetter.cacheColor( this, "underconstruction-tabbed-unselectedtab-background" );
		GuiGetter.cacheColor( this, "underconstruction-tabbed-selectedtab-bottom-background" );
		GuiGetter.cacheColor( this, "underconstruction-tabbed-selectedtab-top-background" );
		GuiGetter.cacheColor( this, "underconstruction-tabbed-disabledtab-background");
		GuiGetter.cacheColor( this, "underconstruction-tabbed-disabledselectedtab-background");

		GuiGetter.cacheColor(this, "tabbed-selectedtab-bottom-background");
		GuiGetter.cacheColor(this, "tabbed-selectedtab-top-background");
		GuiGetter.cacheColor(this, "tabbed-unselectedtab-background");
		
		GuiGetter.cacheColor(this, "tabbed-disabledtab-background");
		GuiGetter.cacheColor(this, "tabbed-disabledselectedtab-background");
		GuiGetter.cacheColor(this, "tabbed-selectedtab-foreground");
		
		GuiGetter.cacheColor(this, "tabbed-mouseoverbackground");
		
		GuiGetter.cacheColor(this, "docking-selectedtab-foreground");
		GuiGetter.cacheColor(this, "docking-unselectedtab-background");
		GuiGetter.cacheColor(this, "docking-unselectedtab-top-background", "docking-unselectedtab-background");
		GuiGetter.cacheColor(this, "docking-unselectedtab-bottom-background", "docking-unselectedtab-background");
		GuiGetter.cacheColor(this, "docking-activetitle-background");
		GuiGetter.cacheColor(this, "docking-activetitle-foreground");
		GuiGetter.cacheColor(this, "docking-inactivetitle-background");
		GuiGetter.cacheColor(this,"docking-inactivetitle-foreground");
		GuiGetter.cacheColor(this, "docking-title-background");
		GuiGetter.cacheColor(this, "docking-tabarea-background");
		
		GuiGetter.cacheColor(this, "tableheader-background");
		GuiGetter.cacheColor(this, "view-decoration-background");

		GuiGetter.cacheColor(this, "iconbar-background");
		
		
		GuiGetter.cacheColor(this, "form-unselectedtab-background");
	}

	/**
	 * Configures view face and local.
	 */
	protected void initGuiContext(CfgNode node) throws CfgException
	{
		// The face is always replaced. The local is replaced only when the manager returns a
		// non-empty one, so an empty or missing local leaves the previous value, which is null on
		// a fresh view.
		this.face = getViewFace();
		ILocal local = getManager().loadLocal(node);
		if(local==null || local.size()==0) return;
		this.local = local;
	}

	protected IFace getViewFace()
	{
		CfgNode node = getCfgNode();
		// The face name comes from the "face" attribute and defaults to the node's own key.
		String face = node.getAttribute("face", node.getKey());
		return GuiContext.getFace(getManager(), face, getPerspective().getPerspectiveName(), this);
	}

	@Override
	public IFace getFace()
	{
		return face;
	}

	@Override
	public IGuiManager getManager()
	{
		// The manager is reached through the perspective's view factory, so it is not available
		// before setPerspective or after dismiss.
		return getPerspective().getViewFactory().getGuiManager();
	}

	@Override
	public ILocal getLocal()
	{
		return local;
	}
	
	protected void addOutlineContent()
	{
		// Outline content comes from the perspective's outline controller factory. The minimum
		// size of 1x1 lets the docking layout shrink the outline freely.
		if(getPerspective()==null) return;
		
		IViewOutlineControllerFactory viewOutlineControllerFactory = getPerspective().getViewFactory().getViewOutlineControllerFactory();
		IViewOutlineController viewOutlineController = viewOutlineControllerFactory.getViewOutlineController(this);
		JComponent content = viewOutlineController.getViewOutline().getComponent();
		content.setMinimumSize(new Dimension(1,1));
		getContent().setLayout(new BorderLayout());
		getContent().add(BorderLayout.CENTER, content);
	}

	@Override
	public CfgNode getCfgNode()
	{
		return cfgNode;
	}

	@Override
	public IView getParent()
	{
		return parent;
	}

	@Override
	public IPerspective getPerspective()
	{
		return perspective;
	}

	@Override
	public void setPerspective(IPerspective perspective)
	{
		// A null perspective is rejected here; only dismiss sets the field back to null.
		if(perspective==null) throw new IllegalArgumentException(Translations.get("views.exception.nullPerspective"));
		this.perspective = perspective;
	}
	
	/**
	 * @return <code>true</code> If this view has been dismissed and is no
	 *         longer available.
	 */
	@Override
	public boolean isDismissed(){ return dismissed; }

	/**
	 * The flag is set first, so isDismissed is already true while the ondismiss commands run.
	 * Those commands may block this thread until they finish when it is not the Event Dispatch
	 * Thread.
	 */
	@Override
	public void dismiss()
	{
		dismissed = true;
		
		executeOnDismiss();
		
		// The frame listener, keyboard bindings and background mouse handler are removed, so a
		// dismissed view no longer reacts to frame changes or input.
		if (getDockableFrame() != null)
			getDockableFrame().removePropertyChangeListener(dockableFrameListener);
		KeyboardCommands.uninstallListener(getContent());
		if (getContent() != null)
			getContent().removeMouseListener(getViewBackgroundMouseHandler());

		if (selectionChangeHandler != null)
		{
			selectionChangeHandler.dismiss();
			selectionChangeHandler = null;
		}

		// Each bar is dismissed and its component taken out of the content panel. A title-area bar
		// that sits inside the title panel is not a direct child of the content panel.
		if (commandBars != null) 
			for (IViewBar bar : commandBars)
			{
				bar.dismiss();
				getContent().remove(bar.getComponent());
			}
		
		if (viewTitleArea != null)
		{
			viewTitleArea.dismiss();
		}
		
		// Parent and perspective are cleared last. This makes the pending buildViewBars task skip
		// its work and makes belongsToCurrentPerspective return false from now on.
		if (perspective != null)
		{
			perspective.deregister(this);
		}
		

		parent = null;
		perspective = null;
	}
	
	@Override
	public boolean containsHandle(EntityHandle handle)
	{
		return false;
	}
	
	protected String annotateDisplay(String display)
	{
		return display;
	}
	
	private void updateIcon(Icon icon)
	{
		context.setIcon(icon);
	}
	
	/**
	 * Views configured with removeOnClose get the "view-cloned-indicator" overlay on their small
	 * icon, at size 16, when that setting is non-empty and the icon is an ImageIcon. In every case
	 * the frame icon is refreshed afterwards.
	 */
	private void updateSmallIcon(Icon icon)
	{
		if (	Getter.getBooleanAttribute(cfgNode, "removeOnClose", false) == true &&
				icon instanceof ImageIcon)
		{
			String overlay = GuiGetter.getString( this, null, "view-cloned-indicator", "" );
			if (!overlay.isEmpty())
			{
				ImageIcon overlayedIcon = getResourceLoader().loadAndCacheOverlayedIcon(overlay, (ImageIcon)icon, overlay, 16);
				context.setSmallIcon(overlayedIcon);
				updateFrameIcon();
				return;
			}
		}
		context.setSmallIcon(icon);
		updateFrameIcon();
	}
	
	/**
	 * The frame icon is updated later on the Swing thread, so the icon setters can be called from
	 * any thread.
	 */
	private void updateFrameIcon()
	{
		SwingThreadRunner.invokeLater( new Runnable()
		{
			@Override
			public void run()
			{
				// update the frame icon if docked view
				AbstractView.this.context.configureFrameIcon();
			}
		});
	}

	@Override
	public String getDebugDescription()
	{
		return getDescription().toString();
	}
	
	/**
	 * The base view collects only itself if the filter accepts it.
	 */
	@Override
	public void collectViews(Views views, IViewFilter filter)
	{
		if(filter.accepts(this))
		{
			views.add(this);
		}
	}
	
	/**
	 * Inspects this components visibility state depending on its residence.
	 * <p>
	 * A view without parent is visible if it belongs to the current perspective.
	 * Otherwise the parent must be visible and
	 * <ul>
	 * <li>without dockable frame, the view must be the current view of an
	 * <code>IMultipleView</code> parent (any other parent suffices)
	 * <li>with dockable frame, the enclosing composite view's dockable view
	 * manager must report the view as visible
	 * </ul>
	 */
	@Override
	public boolean isVisibleForUser()
	{
		// A top-level view depends only on its perspective being current; otherwise the check
		// walks up through every ancestor, and any hidden ancestor hides this view.
		if(getParent()==null) 
			return belongsToCurrentPerspective();
		
		if(!getParent().isVisibleForUser()) 
			return false;
		
		// Without a frame, an IMultipleView parent shows only its current child; under any other
		// parent the view is visible.
		if(!context.hasDockableFrame())
		{
			if (getParent() instanceof IMultipleView)
			{
				IView currentViewInParent = ((IMultipleView)getParent()).getCurrentView();
				return currentViewInParent == this;
			}
			else
				return true;
		}
		
		// determine if docked frame is visible
		ICompositeView view = ViewUtils.getEnclosingCompositeView(this);
		// A docked view is visible only if its enclosing composite view exists and has a dockable
		// view manager that reports it as visible.
		if(view==null) 
			return false;
		DockableViewManager dockableViewManager = view.getDockableViewManager();
		return dockableViewManager!=null && 
			dockableViewManager.isVisible(this);
	}

	/**
	 * Returns <code>true</code> if this view's perspective is the current
	 * perspective of the application, or the login perspective if no
	 * perspective is current.
	 */
	private boolean belongsToCurrentPerspective()
	{
		// There is no match without an application or a perspective, or when neither a current nor
		// a login perspective name is available.
		Application application = Application.instance();
		if (application == null)
			return false;
		IPerspective perspective = getPerspective();
		if (perspective == null)
			return false;
		
		// Before any perspective is current, for example during login, the login perspective's
		// name is used instead.
		String currentPerspective = application.getCurrentPerspectiveName();
		if( currentPerspective == null || currentPerspective.equals("") ) {
			currentPerspective = 
				application.getFrame().getLoginPerspective().getPerspectiveName();
		}
		if( currentPerspective == null || currentPerspective.equals("") ) {
			return false; 
		}
		else {
			return currentPerspective.equals( perspective.getPerspectiveName() );
		}
	}

	/**
	 * Copies the array into a new one with the command appended, so arrays previously returned by
	 * getOnActivateCommands are not changed.
	 */
	public void addOnActivateCommand(Command expandCommand)
	{
		List<Command> commands = new ArrayList<Command>(Arrays.asList(getOnActivateCommands()));
		commands.add(expandCommand);
		onActivateCommands = commands.toArray(new Command[0]);

	}
	
	@Override
	public void setOnActivateCommands(Command[] onActivateCommands)
	{
		this.onActivateCommands = onActivateCommands;
	}

	@Override
	public DockableFrame getDockableFrame()
	{
		return this.context.getDockableFrame();
	}
	
	@Override
	public void setDockableFrame(final DockableFrame frame)
	{
		// The listener moves from the old frame to the new one only when the frame actually
		// changes, so setting the same frame twice never registers the listener twice.
		DockableFrame oldFrame = context.getDockableFrame();
		if (! Objects.equals( frame, oldFrame ))
		{
			if (oldFrame != null)
				oldFrame.removePropertyChangeListener(dockableFrameListener);
			context.setDockableFrame( frame );
			if (frame != null)
				frame.addPropertyChangeListener(dockableFrameListener);
		}
		
		// Each child is given its current frame back, which makes every child run its own button
		// and title-area refresh under the new parent frame.
		IView[] containedViews = getContainedViews();
		for (IView view : containedViews)
			view.setDockableFrame( view.getDockableFrame() );
		
		// update view title area if necessary
		updateViewTitleArea();
		// The buttons are refreshed even when the frame has not changed, so a call with the same
		// frame still updates them.
		updateCloseButton();
		updateToggleMaximizeButton();
	}
	
	protected ImageIcon getDefaultIcon(Font f)
	{
		return getDefaultIcon(f, false);
	}
	
	protected ImageIcon getDefaultIcon(Font f, boolean darkTheme)
	{
		// The default is the generic window icon at the 32x32 path, themed according to darkTheme.
		return ResourceLoader.getInstance().loadImageIcon("icons/32x32/window.png", f, darkTheme);
	}
	

	protected ImageIcon getConfiguredIcon(Font f)
	{
		CfgNode node = getCfgNode();
		return getConfiguredIcon(node, true, f, viewDarkTheme);
	}
	
	/**
	 * Uses the same lookup as getConfiguredIcon, including the fallback to the default icon when
	 * none is configured.
	 */
	protected Icon getConfiguredSmallIcon(Font f)
	{
		CfgNode node = getCfgNode();
		return getConfiguredIcon(node, true, f, viewDarkTheme);
	}
	
	/**
	 * Fills the context from the node: display, header font, both icons and the tooltip, then sets
	 * every docking flag to true. configure narrows these flags afterwards for floating views, and
	 * context.configure(node) overrides them from configuration.
	 */
	protected void initContext() throws CfgException
	{	
		CfgNode node = getCfgNode();
		String display = getConfiguredDisplay(node);
		context.setDisplay(display);
		context.setHeaderFont(GuiGetter.getFont(this, getLocal(), "docking-tab-font"));
		updateSmallIcon(getConfiguredSmallIcon(context.getHeaderFont()));
		updateIcon(getConfiguredIcon(context.getHeaderFont()));
		// The tooltip comes from the cleaned "description" attribute. In development mode it is
		// always set and suffixed with the view's name, falling back to the display when there is
		// no description.
		String tooltip = getTranslations().translate(ComponentFactory.getCleanToolTip(node.getAttribute("description", null)));
		if(Application.isDevelopment())
		{
			context.setToolTipText((tooltip == null ? display : tooltip) + " (" + description.getName() + ")");
		}
		else
		{
			if (tooltip != null)
				context.setToolTipText(tooltip);
		}
		context.setAutoHidable(true);
		context.setDockable(true);
		context.setFloatable(true);
		context.setHidable(true);
		context.setMaximizable(true);
		context.setShowTitleBar(true);
		context.setTabbable(true);
		context.setInitMode(4);
		// The initial side and index depend on whether the view sits inside an enclosing floating
		// view.
		if (ViewUtils.getEnclosingFloatingView(this) != null)
		{
			context.setInitSide(1);
			context.setInitIndex(0);
		}
		else
		{
			context.setInitSide(4);
			context.setInitIndex(1);
		}
		
		context.configureDockingForSubcomposites();
	}

	/**
	 * The precedence is: display from the browser configuration, then the "display" attribute,
	 * then the description's name. Only the last is translated without a warning.
	 */
	String getConfiguredDisplay(CfgNode node)
	{
		if(browserviewDisplay!=null)
		{
			return getTranslations().translateWithWarning(browserviewDisplay, "view "+description+" display");
		}
		if (node.hasAttribute("display"))
		{
			return getTranslations().translateWithWarning(node.getAttribute("display", description.getName()), "view "+description+" display");
		}
		
		return getTranslations().translate(node.getAttribute("display", description.getName()));
	}

	/**
	 * With defaultIfMissing set, a node without an icon yields the default window icon rather than
	 * null.
	 */
	private ImageIcon getConfiguredIcon(CfgNode node, boolean defaultIfMissing, Font f, boolean darkTheme)
	{
		ImageIcon icon = CfgTools.getIcon(node,false, f, darkTheme);
		return icon == null && defaultIfMissing ? getDefaultIcon(f, darkTheme) : icon;
	}
	
	/**
	 * Falls back to the global translator when the view has no perspective, the perspective has no
	 * view factory, or the factory has no translations.
	 */
	protected Translations getTranslations()
	{
		if(perspective==null) return Translations.getTranslator();
		IViewFactory viewFactory = getPerspective().getViewFactory();
		if( viewFactory==null ) return Translations.getTranslator();
		Translations translations = viewFactory.getTranslations();
		return translations==null?Translations.getTranslator():translations;
	}

	protected ResourceLoader getResourceLoader()
	{
		return getTranslations().getResourceLoader();
	}

	protected PerspectiveManager getPerspectiveManager()
	{
		return Application.instance().getPerspectiveManager();
	}
	
	@Override
	public JPanel getContent()
	{
		return content;
	}
	
	@Override
	public IViewContext getContext()
	{
		return context;
	}

	@Override
	public void setOutline(boolean outline)
	{
		this.outline = outline;
	}
	
	/**
	 * Creates a <code>TabbedViewOutline</code> for tabbed views,
	 * else a <code>DefaultViewOutline</code>.
	 */
	@Override
	public IViewOutline createOutline()
	{
		// Views that are TabbedView instances get the tabbed outline; every other view gets the
		// default outline.
		if(this instanceof TabbedView)
			return new TabbedViewOutline( this );
			
		return new DefaultViewOutline(this);
	}

	@Override
	public boolean isOutline()
	{
		return outline;
	}

	protected boolean isFirstActivate()
	{
		return firstActivate;
	}

	/**
	 * Returns the custom display.
	 * <br><em>Please note</em> that {@link #setDisplay(String)} could reset the
	 * return value.
	 */
	@Override
	public String getDisplay()
	{
		return context.getDisplay();
	}
	
	/**
	 * If <code>customDisplay</code> is <code>null</code>, the configured display
	 * will additionally be translated.
	 */
	@Override
	public void setDisplay(String customDisplay)
	{
		// A null argument recomputes the configured display, so getConfiguredDisplay, and
		// therefore browserviewDisplay, is applied again. annotateDisplay lets subclasses decorate
		// either value before it is stored.
		String oldDisplay = getDisplay();
		context.setDisplay(annotateDisplay(customDisplay==null? getConfiguredDisplay(cfgNode) : customDisplay));
		
		// Frame titles and the parent's tab display are updated later on the Swing thread, while
		// the value in the context is already changed when this method returns.
		SwingThreadRunner.invokeLater( new Runnable()
			{
				@Override
				public void run()
				{
					context.configureFrameTitles();
					updateParentDisplay();
				}
			});
		
		String newDisplay = getDisplay();
		// PropertyChangeSupport does not notify listeners when the old and new display are equal
		// and non-null.
		changes.firePropertyChange( 
			"display", 
			oldDisplay, 
			newDisplay );

		// A custom title bar reads the display from the context, so its panel is re-laid out and
		// repainted to show the new text.
		if( isShowViewTitleBar() )
		{
			// we have a custom view title bar, request update of title area
			if( viewTitlePanel!=null )
			{
				viewTitlePanel.invalidate();
				viewTitlePanel.revalidate();
				viewTitlePanel.repaint();
			}
		}
	}

	@Override
	public Icon getIcon()
	{
		return context.getIcon();
	}

	@Override
	public Icon getSmallIcon()
	{
		return context.getSmallIcon();
	}

	@Override
	public void setIcon(Icon icon)
	{
		Icon oldIcon = getIcon();
		// A null icon restores the configured icon, or the default icon if none is configured.
		updateIcon(icon == null ? getConfiguredIcon(context.getHeaderFont()) : icon);
		updateParentDisplay();
		Icon newIcon = getIcon();
		
		changes.firePropertyChange(
				"icon",
				oldIcon,
				newIcon);
	}
	
	/**
	 * Only an IMultipleView parent is told, because it shows its children's display and icons in
	 * its own tabs or headers.
	 */
	protected void updateParentDisplay()
	{
		if(parent instanceof IMultipleView)
		{
			((IMultipleView)parent).updateDisplay(this);
		}
	}

	@Override
	public void setSmallIcon(Icon icon)
	{
		Icon oldIcon = getSmallIcon();
		updateSmallIcon(icon == null ? getConfiguredSmallIcon(context.getHeaderFont()) : icon);
		updateParentDisplay();
		Icon newIcon = getSmallIcon();
		
		changes.firePropertyChange(
				"smallicon",
				oldIcon,
				newIcon);
	}

	/**
	 * The base implementation only forwards to contained views.
	 */
	@Override
	public void updateComponentTreeUI() 
	{
		IView[] containedViews = getContainedViews();
		for (IView containedView : containedViews)
			containedView.updateComponentTreeUI();
		}
	
	@Override
	public IViewState getState()
	{
		throw new IllegalStateException(Translations.get("views.exception.unableToRestoreState"));
	}
	
	/**
	 * Convenience accessor, used only for DnD.
	 */
	@Override
	public boolean isDndHandledByParent()
	{
		// DnD is handled by the parent only when the parent is an IMultipleView that declares
		// itself the handler for its children.
		return parent instanceof IMultipleView && 
			((IMultipleView)parent).isDndHandlerForChildren();
	}
	
	@Override
	public void updateCommandBar()
	{
		// Every bar recomputes its command states, then the title area. The refresh then moves up
		// into IMultipleView and IPlaceholderView parents, which may show this view's commands.
		if (commandBars != null)
		{
			for (IViewBar bar : commandBars)
			{
				bar.updateCommandStates();
			}
		}
		if( viewTitleArea != null ) {
			updateViewTitleAreaState();
		}
		if(parent!=null && (parent instanceof IMultipleView || parent instanceof IPlaceholderView)) parent.updateCommandBar();
	}

	protected void updateViewTitleAreaState()
	{
		ViewTitleArea viewTitleArea = getViewTitleArea();
		if( viewTitleArea != null ) {
			viewTitleArea.updateCommandStates();
		}
	}

	/**
	 * Runs a list of commands one after another on its own thread. It keeps the stack trace from
	 * where it was created so that failures can be traced back to the code that started the run.
	 */
	protected static class AsynchronCommandInvoker extends Thread implements IStackTraceProvider
	{
		List<Command> commands;
		ICommandFinished callback;
		String stackTrace;

		public AsynchronCommandInvoker(List<Command> commands, ICommandFinished callback)
		{
			this.commands = commands;
			this.callback = callback;

			// get stack trace now!
			try
			{
				// The exception is thrown and caught only to capture the constructing thread's
				// stack, which is filtered and kept for getInvocationStackTrace.
				throw new Exception("trace");
			}
			catch (Exception ex)
			{
				stackTrace = Command.getFilteredStacktrace(ex);
			}
		}

		@Override
		public void run()
		{
			try
			{
				for (Command command : commands)
				{
					// Commands that are not available are skipped. They are logged only in debug
					// or development mode.
					if (command.isAvailable())
					{
						try
						{
							// getValue blocks until the command completes, so the next command
							// starts only after the previous one has finished.
							command.execute().getValue();
						}
						catch (Throwable e)
						{
							// Any failure, including a Throwable, is logged at debug level only
							// and does not stop the remaining commands.
							log.debug("Command " + command.toString() + " failed.");
						}
					}
					else
					{
						if ((log.isDebugEnabled() || Application.isDevelopment()))
						{
							log.info("executeCommands ::: " + command + " is not available ::: " + command.getConfiguration().getDebugDescription());
						}
					}
				}
			}
			finally
			{
				// The callback runs in the finally block, even if the loop is left by an
				// exception, and it receives the whole list given to the constructor, whether or
				// not each command ran.
				if (callback != null)
					callback.executionFinished(this.commands);
			}
		}

		@Override
		public String getInvocationStackTrace()
		{
			return stackTrace;
		}
	}
	
	interface ICommandFinished
	{
		/**
		 * @param commands
		 *            the commands that were to be executed
		 */
		void executionFinished(List<Command> commands);
	}
		
	private CfgNode contextMenu = null;
	
	@Override
	public CfgNode getContextMenuNode()
	{
		// The menu node is looked up once through ViewPopupMenuCustomizer and cached for the
		// lifetime of the view.
		if( contextMenu == null ) {
			contextMenu = ViewPopupMenuCustomizer.getContextMenuNode( this );
		}
		return contextMenu;
	}

	@Override
	public boolean isFloating()
	{
		return floating;
	}
	
	/**
	 * Builds a fresh menu on each call with the current global selection and this view as the
	 * "target" parameter. The static commands come first, then the configured entries.
	 */
	@Override
	public ContextMenu getContextMenu()
	{
		CfgNode menuNode = getContextMenuNode();
		
		HashMap<String,Object> additionalParameters = new HashMap<String, Object>();
		additionalParameters.put( "target", this );
		ContextMenu contextMenu = 
			new ContextMenu(
					this, 
					new Command[0], 
					getPerspective().getPerspectiveName(), 
					SelectionContext.getInstance().getSelection(),
					null,
					additionalParameters,
					true );
		
		Command[] staticContextCommands = getStaticContextCommands();
		for( Command staticContextCommand : staticContextCommands ) {
			contextMenu.addCommand(null, staticContextCommand);
		}
		if( menuNode != null ) {
			// A separator is inserted only when there are both static commands and configured
			// entries to separate.
			if( staticContextCommands.length != 0 && menuNode.getChildCount() != 0 ) {
				contextMenu.addSmartSeparator(null, "", null);
			}
			contextMenu.addFromNodeChildren(menuNode);
		}
		
		return contextMenu;
	}
	
	/**
	 * Returns view-specific commands that are added to the context menu before
	 * the configured menu entries. Subclasses may override this method.
	 * 
	 * @return the view-specific standard commands for context menue.
	 */
	protected Command[] getStaticContextCommands()
	{
		return new Command[0];
	}
		
	public void setRedoCommand(final Command command)
	{
		// The redo command is stored and passed to the redo bar on the Swing thread, so
		// getRedoCommand may still return the previous command right after this call.
		SwingThreadRunner.invokeLater( new Runnable() {
			@Override
			public void run() {
				AbstractView.this.redoCommand = command;
				if( commandBarForRedoCommand != null ) {
					commandBarForRedoCommand.setRedoCommand(command, AbstractView.this);
				}
			}
		});
	}

	public Command getRedoCommand()
	{
		return redoCommand;
	}
	
	/**
	 * Formats a selection for logging: "<null>" for none, "0" for an empty selection, the count
	 * when no entity view is known, and otherwise the count and the view, for example "3@"
	 * followed by the view's description.
	 */
	private static String toString(EntitySelection sel)
	{
		if(sel==null)
			return "<null>";
		if(sel.getMultiSelection().length==0)
			return "0";
		IView entityView = sel.getSelection().getEntityView();
		if(entityView==null)
			return Integer.toString(sel.getMultiSelection().length);
		return sel.getMultiSelection().length+"@"+entityView.getDescription();
	}
	
	/**
	 * Default implementation only logs the new and the old selection.
	 */
	@Override
	public void clearContent( EntitySelection newSelection, EntitySelection oldSelection )
	{
		if(log.isDebugEnabled())
		{
			log.debug("clearContent ::: "+getDescription()
				+" ::: new="+toString(newSelection)+" ::: old="+toString(oldSelection));
		}
	}
	
	/**
	 * Runs at most once, and only for a floating view that already has a frame. firstShow is
	 * cleared before scheduling, so repeated calls do nothing more.
	 */
	protected void handleFirstShow()
	{
		if (!floating)
			return;
		if (getDockableFrame() == null)
			return;
		if (!firstShow)
			return;
		
		firstShow = false;
		
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				DockableFrame frame = getDockableFrame();
				// The undocked bounds are centered on the application frame before floating, and
				// the resulting window is then positioned relative to the main frame.
				Rectangle r = GuiTools.getCenteredPosition(getPerspective().getViewFactory().getFrameWrapper().getFrame(), frame, true);
				frame.setUndockedBounds(r);
				frame.getDockingManager().floatFrame(frame.getKey(), r, true);
				Window containingWindow = GuiTools.getContainingWindow(getDockableFrame());
				if (containingWindow != null)
				{
					containingWindow.setLocationRelativeTo(Application.instance().getFrame());
				}
			}
		};

		SwingThreadRunner.invokeDelayed(runnable);
	}
	
	/**
	 * Resetting firstActivate makes the new once-commands run on the next activation, even if the
	 * view has been activated before.
	 */
	@Override
	public void setOnActivateOnceCommands(Command[] onActivateOnceCommands)
	{
		this.onActivateOnceCommands = onActivateOnceCommands;
		this.firstActivate = true;
	}

	/**
	 * Select command to be executed
	 */
	@Override
	public void executeOnFileDrop(JComponent component, List<File> files, Point location)
	{
		if(log.isDebugEnabled())
		{
			log.debug("executeOnFileDrop ::: "+this);
		}
		executeOnFileDropCommands(getOnFileDropCommands(), component, files, location);
	}
	
	@Override
	public Command[] getOnFileDropCommands()
	{
		return onFileDropCommands;
	}
	
	@Override
	public void executeOnStringDrop(JComponent c, String droppedText, Point location)
	{
		if(log.isDebugEnabled())
		{
			log.debug("executeOnStringDrop ::: "+this);
		}
		executeOnStringDropCommands(getOnStringDropFileDropCommands(), c, droppedText, location);
	}

	@Override
	public Command[] getOnStringDropFileDropCommands()
	{
		return onStringDropCommands;
	}

	/**
	 * Does nothing by default.
	 */
	@Override
	public void abortCommandExternal(){ /* NOP */ }

	
	/**
	 * Initiated in {@link #configure(CfgNode)} from attribute 
	 * <code>showInHiddenViews</code> (default = <code>true</code>).
	 * 
	 * @return <code>true</code> if the view must be shown in
	 *          the views menu when hidden
	 */
	@Override
	public boolean showInViewsMenuIfHidden()
	{
		return showInViewsMenuIfHidden;
	}
	
	public void setOnStringDropCommands( Command[] onStringDropCommands )
	{
		this.onStringDropCommands = onStringDropCommands;
	}

	public void setOnFileDropCommands( Command[] onFileDropCommands )
	{
		this.onFileDropCommands = onFileDropCommands;
	}
	
	/**
	 * Nothing happens for a null or empty file list. Otherwise the commands are cloned, each gets
	 * the whole list, the first file as "file", the component and this view, and they are then run
	 * or offered as a popup.
	 */
	protected void executeOnFileDropCommands(Command[] onFileDropCommands, JComponent component, List<File> files, Point location)
	{
		if (files == null || files.isEmpty())
			return;

		onFileDropCommands = getCommandsToExecute(onFileDropCommands, null, null);
		for (Command command : onFileDropCommands)
		{
			command.getParameter().setParameter("fileList", files);
			command.getParameter().setParameter("file", files.get(0));
			command.getParameter().setParameter("jcomponent", component);
			command.getParameter().setParameter("droppedview", this);
		}
		showCommandSelectionPopup(this, onFileDropCommands, this.noninteractiveDropOnView, location, component, new EntitySelection(), null);
	}
	
	/**
	 * Same pattern as for file drops: a null or empty string is ignored; otherwise cloned commands
	 * receive the string, the component and this view.
	 */
	protected void executeOnStringDropCommands(Command[] onStringDropCommands, JComponent component, String s, Point location)
	{
		if (s == null || s.isEmpty())
			return;

		onStringDropCommands = getCommandsToExecute(onStringDropCommands, null, null);
		for (Command command : onStringDropCommands)
		{
			command.getParameter().setParameter("string", s);
			command.getParameter().setParameter("jcomponent", component);
			command.getParameter().setParameter("droppedview", this);
		}
		showCommandSelectionPopup(this, onStringDropCommands, this.noninteractiveDropOnView, location, component, new EntitySelection(), null);
	}
	
	/**
	 * Returns a new array of the same length holding clones, so parameters set for one run never
	 * reach the stored commands. A null input returns null.
	 */
	@Override
	public Command[] getCommandsToExecute(Command[] commandsFromView, EntitySelection selection, EntityHandle destination)
	{
		if(commandsFromView==null) 
			return null;
		
		Command[] commandsToExecute = new Command[commandsFromView.length];
		for(int i = 0; i < commandsFromView.length; i++)
		{
			// Destination and source are set only when given; clones made with null arguments keep
			// whatever the stored command had.
			Command command = commandsFromView[i].cloneCommand(true);
			if(destination!=null)
			{
				command.getParameter().setDestinationHandle(destination);
			}
			if(selection!=null)
			{
				command.getParameter().setSourceHandles(selection);
			}
			// Each clone without a destination is pointed at this view's description. The
			// force-show flags are set when the command's target or form description matches this
			// view.
			CommandElementLoader.setDestinationIfNotSet(new Command[]{command}, getDescription());
			command.getConfiguration().setForceShowTargetDisabled(getDescription().matches(command.getConfiguration().getTargetDescription()));
			command.getConfiguration().setForceShowFormDisabled(getDescription().matches(command.getConfiguration().getFormDescription()));
			commandsToExecute[i] = command;
		}
		return commandsToExecute;
	}
	
	/**
	 * The "viewdisplay" child of the matching browser configuration, if present, becomes the
	 * display source. The type-specific and browser-specific bars are switched to the new
	 * configuration, and setDisplay(null) then recomputes the title.
	 */
	public void updateIconbarForBrowserview(BrowserConfig config)
	{
		BrowserConfig configWithDisplay = Application.instance().getTypeConfigurationLoader().getBrowserConfig(config.getEntityType(), config.getName(), "viewdisplay");
		// Without such a configuration or child, the browser display is cleared and the configured
		// display applies again.
		if(configWithDisplay==null || !configWithDisplay.getConfigNode().hasChild("viewdisplay"))
		{
			browserviewDisplay = null;
		}
		else
		{
			browserviewDisplay = configWithDisplay.getConfigNode().getChild("viewdisplay").getAttribute("name", null);
		}
		
		if(commandBarForTypeSpecificCommands!=null)
		{
			commandBarForTypeSpecificCommands.setBaseBrowserConfigForTypeSpecificCommands(config);
		}
		if(commandBarForBrowserSpecificCommands!=null)
		{
			try
			{
				commandBarForBrowserSpecificCommands.setBrowserSpecificCommands(config);
			}
			catch(CfgException ex)
			{
				log.error("Error setting browser specific commands", ex);
			}
		}
		
		setDisplay(null);
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener l)
	{
		changes.addPropertyChangeListener(l);
	}
	
	@Override
	public void removePropertyChangeListener(PropertyChangeListener l)
	{
		changes.removePropertyChangeListener(l);
	}
	
	/**
	 * Returns non <code>null</code> if view title is shown.
	 */
	protected ViewTitleArea getViewTitleArea()
	{
		return viewTitleArea;
	}
	

	@Override
	public void updatePresentation()
	{
		getContext().configureTitlebar();
		updateContentBorder();
	}

	protected boolean isUpdateContentBorder()
	{
		return false; 
	}

	protected void updateContentBorder()
	{
		// Subclasses should override if they need to perform additional steps.
	}
	
	/**
	 * Returns the bottom background color of the view
	 * 
	 * @param docking
	 *            Specifies greater granularity by distinguishing whether docking 
	 *            background is required.
	 */
	@Override
	public Color getBottomBackground(boolean docking)
	{
		// The docking offset applies only when tab-docking adjustment is enabled, the subclass
		// reports a content border update, and the view is tab-docked.
		boolean hasDockingOffset = GuiSettings.isDockingAdjustTabbedWhenTabDocked() && isUpdateContentBorder() && ViewUtils.isTabDocked(this); 
		boolean isContainedInTabbed = ViewUtils.getParentView(this) instanceof ITabbedView;
		return getBottomBackground(docking, hasBottomIconbar, hasDockingOffset, isContainedInTabbed);
	}
	
	/**
	 * Provides internal implementation of {@link #getBottomBackground(boolean)}
	 * with the derived properties already determined.
	 * 
	 * @param docking
	 *            Specifies greater granularity by distinguishing whether docking 
	 *            background is required.
	 * @param hasDockingOffset
	 *            Specifies whether the view is contained in a special tabbed structure
	 * @param isContainedInTabbed
	 *            Specifies whether the view is contained in a tabbed directly
	 */
	protected Color getBottomBackground( boolean docking, boolean hasBottomIconbar, boolean hasDockingOffset, boolean isContainedInTabbed)
	{
		// Java evaluates && before ||. A bottom iconbar alone selects the decoration color, as
		// does a docking request when there is a docking offset; everything else uses the content
		// background.
		if(docking && hasDockingOffset || hasBottomIconbar)
			return GuiGetter.getCachedColor(this, "view-decoration-background");
		return content.getBackground();
	}
	
	/**
	 * Returns the top background color of the view
	 * 
	 * @param docking
	 *            Specifies greater granularity by distinguishing whether docking 
	 *            background is required.
	 */
	@Override
	public Color getTopBackground(boolean docking)
	{
		boolean hasDockingOffset = GuiSettings.isDockingAdjustTabbedWhenTabDocked() && isUpdateContentBorder() && ViewUtils.isTabDocked(this); 
		boolean isContainedInTabbed = ViewUtils.getParentView(this) instanceof ITabbedView;
		return getTopBackground(docking, hasTopIconbar, hasDockingOffset, isContainedInTabbed);
	}
	
	/**
	 * Provides internal implementation of {@link #getTopBackground(boolean)}
	 * with the derived properties already determined.
	 * 
	 * @param docking
	 *            Specifies greater granularity by distinguishing whether docking 
	 *            background is required.
	 * @param hasDockingOffset
	 *            Specifies whether the view is contained in a special tabbed structure
	 * @param isContainedInTabbed
	 *            Specifies whether the view is contained in a tabbed directly
	 */
	protected Color getTopBackground(boolean docking, boolean hasTopIconbar, boolean hasDockingOffset, boolean isContainedInTabbed)
	{
		// The base implementation ignores all flags and returns the content background; subclasses
		// may use them.
		return content.getBackground();
	}
	
	/**
	 * Once set, updateViewTitleAreaDisplay no longer moves the bar, and detachTitleViewBar returns
	 * null on later calls.
	 */
	private boolean titleAreaBarDetached = false;
	
	/**
	 * Returns <code>true</code> if this view represents 
	 * its own view title bar.
	 */
	@Override
	public boolean hasTitleViewBar()
	{
		return titleAreaBar!=null;
	}
	
	/**
	 * Non <code>null</code> if this view represents its own view title bar
	 * and it has not been detached before.
	 */
	@Override
	public IViewBar detachTitleViewBar()
	{
		if(titleAreaBar!=null && !titleAreaBarDetached)
		{
			// The bar is taken out of whatever container holds it but stays referenced and active,
			// so a caller can place it elsewhere. Only the first call returns it.
			titleAreaBarDetached = true;
			
			// remove this bar, but keep it as iconbar
			titleAreaBar.getComponent().getParent().remove(titleAreaBar.getComponent());
			getContent().invalidate();
			getContent().revalidate();
			getContent().repaint();
			
			return titleAreaBar;
		}
		return null;
	}

	@Override
	public SelectionContext getSelectionContext()
	{
		return SelectionContext.getInstance();
	}
}
