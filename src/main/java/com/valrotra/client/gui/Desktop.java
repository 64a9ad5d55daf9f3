package com.valrotra.client.gui;

import com.valrotra.client.Application;
import com.valrotra.client.gui.perspectives.GenericPerspective;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.gui.perspectives.IPerspectiveActivationListener;
import com.valrotra.client.gui.perspectives.PerspectiveManager;
import com.valrotra.client.gui.views.IMenuBar;
import com.valrotra.client.gui.widgets.MenuBarWidget;
import com.valrotra.client.gui.widgets.WidgetFactory;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.tools.ClientContextManager;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.result.ProceedHint;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.jgoodies.looks.Options;
import com.jidesoft.docking.DockableHolder;
import com.jidesoft.docking.DockingManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Swing panel hosting the active perspective; the frame switches to it from the login card in
 * showDesktop. The docking manager it exposes always comes from the current perspective.
 */
public class Desktop extends JPanel implements DockableHolder 
{
	public static final String ACTIVEVIEW_MENU_ELEMENT = "activeview-menu";
	public static final String HIDDENVIEWS_MENU_ELEMENT = "hiddenviews-menu";
	public static final String LAYOUT_MENU_ELEMENT = "layout-menu";
	public static final String MENUBAR_ELEMENT = "menubar";
	public static final String PERSPECTIVES_MENU_ELEMENT = "perspectives-menu";

	private static final Logger log = Logger.getLogger(Desktop.class);
	
	private final CfgNode configuration;
	
	public CfgNode getConfiguration()
	{
		return configuration;
	}
	
	public boolean isStarted()
	{
		return started;
	}
	
	/**
	 * Set only at the very end of start, so it stays false if any step before it throws.
	 */
	boolean started = false;
	/**
	 * The currently active perspective
	 */
	private IPerspective currentPerspective;
	
	/**
	 * The menu bar shown in the frame
	 */
	private JMenuBar menuBar;
	
	/**
	 * The perspectives are displayed in this pane
	 */
	private JPanel mainPane;

	/**
	 * The desktop frame that displays this desktop
	 */
	private DesktopFrame frame;



	/**
	 * Iterated without a null check in executeLoginHints, so setLoginHints must be called before
	 * start.
	 */
	private ProceedHint[] loginHints;
    
		
	/**
	 * Initializes all resources necessary to display the desktop
	 * in the application window
	 * @param context
	 * @param parent
	 * @param configuration
	 */
	public Desktop(IGuiContext context, DesktopFrame parent, CfgNode configuration)
	{
		this.frame = parent;
		this.configuration = configuration;
		ILocal local = context.getManager().loadLocal(configuration);
		mainPane = ComponentFactory.PANEL.create(context, local, new BorderLayout());
		ComponentFactory.configureColorsAndFont(mainPane, context, local, context.getManager().getCategory("desktop"));
		ComponentFactory.configureColorsAndFont(this, context, local, context.getManager().getCategory("desktop"));
		frame.setIcon(Application.instance().getDesktopIconPath());
		log.debug("init menu bar...");
		try
		{
			this.initMenuBar();
		} 
		catch(CfgException e)
		{
			throw new CfgRuntimeException("Error during menubar initialization", e);
		}
	}

	private void initMenuBar() throws CfgException
	{
		// The bar starts empty and hidden; setMenu later swaps in the real bar of a view.
		this.menuBar = createEmptyMenuBar();
	}

	private JMenuBar createEmptyMenuBar()
	{
		JMenuBar menuBar = new JMenuBar();
		// A hidden bar keeps the frame's menu slot filled without showing anything.
		menuBar.setVisible(false);
		return menuBar;
	}
	
	/**
	 * Start the desktop by setting up the role-specific perspective
	 * @param role the role to set up
	 * @param perspectiveName the perspective to activate
	 */
	public void start(final IRole role, final String perspectiveName) throws CommandException
	{
		if(log.isDebugEnabled())
		{
			log.debug("<init> ::: role = " + role + ", perspective = " + perspectiveName);
		}

		Options.setTabIconsEnabled(true);
		log.debug("created...");
		// Always true after the constructor, so the main pane is always queued for attachment
		// here.
		if(this.menuBar != null)
		{
			Runnable addMainPane = new Runnable()
			{
				public void run()
				{
					mainPane.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
					setLayout(new BorderLayout());
					Desktop.this.add(mainPane, BorderLayout.CENTER);
					frame.setJMenuBar(menuBar);
					frame.validate();
				}
			};
			// Queued rather than run directly because start may run off the event thread; it runs
			// after the empty perspective switch below, which waits on the event thread.
			SwingThreadRunner.invokeLater(addMainPane);
		}
		// The result is discarded; the call only makes sure the manager exists before perspectives
		// are switched.
		Application.instance().getPerspectiveManager();
		// Showing the empty perspective first clears any panel and selection left over before the
		// real perspective is activated.
		this.setCurrentPerspective(PerspectiveManager.getEmptyPerspective(), false, null);
		log.info("Activating perspective '" + perspectiveName + "'");
		// Reset the ClientContext
		ClientContextManager.reset();
		// Activate perspective
		executeChangePerspective(perspectiveName);
		// wait until commands are finished
		try {
			// The onlogin commands and login hints must not run until the perspective change
			// commands are done; an interrupt only logs and carries on.
			CommandFactory.waitUntilAllCommandThreadsFinished();
		}catch (InterruptedException ex) {
			log.warn(ex.getMessage(), ex);
		}
		Application.execute(Application.getCommands(perspectiveName, "onlogin"));
		//set the result-message logger
		ServerApi.getClient().setResultMessageLogger(Application.instance().getStatusContext());
		this.repaint();
		// Throws NullPointerException if setLoginHints was never called.
		executeLoginHints();
		Application.instance().getBackgroundServiceHelper().start();

		started = true;
	}

	private void executeChangePerspective(String perspectiveName) {
		Command command = CommandFactory.getInstance().get("ChangePerspective");
		CommandParameter param = command.getParameter(null);
		param.setParameter("perspective", perspectiveName);
		try
		{
			// getValue waits for the command's result; a failure is only logged, so start
			// continues with the empty perspective.
			command.execute().getValue();
		} 
		catch(CommandException e)
		{
			log.error(e.getMessage(), e);
		}
	}
	
	public void setLoginHints(ProceedHint[] loginHints) {
		this.loginHints = loginHints;
	}
	
	private void executeLoginHints() {
		for(ProceedHint hint: loginHints) {
			Application.instance().executeHintCommand(hint);
		}
	}



	/**
	 * Return the perspective currently being displayed
	 */
	public IPerspective getCurrentPerspective()
	{
		return this.currentPerspective;
	}

	/**
	 * Set the current perspective to be displayed.
	 * @param perspective
	 * @param refresh if true, always re-activate even if the current perspective == set perspective
	 * @throws CommandException if the UI update fails or is interrupted
	 */
	public void setCurrentPerspective(final IPerspective perspective, boolean refresh, final IPerspectiveActivationListener singleActivationListener) throws CommandException
	{
		log.debug("set current perspective ...");
		// A perspective is switched only when it differs from the current one or refresh is set; a
		// null perspective does nothing at all, and the listener is not called.
		if(perspective != null && ( !perspective.equals(this.currentPerspective) || refresh ) )
		{
			// The old perspective is deactivated on the calling thread, before the new one is
			// built on the event thread.
			if(this.currentPerspective != null)
				this.currentPerspective.deactivate();
			
			// The size is captured here and set again after the panel swap, so replacing the
			// content does not change the desktop's size.
			final Dimension size = this.getSize();
			log.debug("start UI update");
			try
			{
				switchPerspective(perspective, size, singleActivationListener);
			}
			catch(InvocationTargetException e)
			{
				// The exception thrown inside the runnable is unwrapped so the caller sees the
				// real cause.
				throw new CommandException(e.getTargetException());
			}
			catch(InterruptedException e)
			{
				throw new CommandException(e);
			}
			log.debug("set current perspective finished.");
		}
		else
		if(perspective != null && singleActivationListener != null)
		{
			// call the listener even though the perspective does not need activation
			Runnable runnable = new Runnable()
			{
				public void run()
				{
					singleActivationListener.activated(perspective);
				}
			};
			// Runs later on the event thread, so the listener fires after this method returns.
			SwingThreadRunner.invokeLater(runnable);
		}
	}

	private void switchPerspective(final IPerspective perspective, final Dimension size, final IPerspectiveActivationListener singleActivationListener) throws InvocationTargetException,
			InterruptedException
	{
		// Blocks until the swap is done; calling this from the event thread relies on
		// SwingThreadRunner running it directly rather than waiting on itself.
		SwingThreadRunner.invokeAndWait(new Runnable() {
			
			@Override
			public void run() {
				
				log.debug("update UI");
				
				mainPane.removeAll();
				mainPane.add(perspective.getPanel(), BorderLayout.CENTER);
				Desktop.this.setSize(size);

				// Assigned before the history update and the client parameters, both of which read
				// currentPerspective.
				Desktop.this.currentPerspective = perspective;
				Application.instance().getPerspectiveManager().updateHistory(currentPerspective);
				
				// publish the perspective's display name and icon as client parameters
				ServerApi.getClient().getClientSessionData().setClientParameter("${currentPerspectiveName}", currentPerspective.getDisplayName());
				ServerApi.getClient().getClientSessionData().setClientParameter("${currentPerspectiveIcon}", currentPerspective.getIcon());
				
				// Selections from the previous perspective are cleared before the new one is
				// activated.
				SelectionContext.getInstance().unselectAll();
				perspective.activate(singleActivationListener);							
				Desktop.this.revalidate();
				Desktop.this.repaint();				
								
			}
		});
		
	}
	
	/**
	 * Temporarily hide the menu bar
	 */
	public void hideMenu()
	{
		// A new hidden bar is installed; the menuBar field is kept so showMenu can restore it.
		frame.setJMenuBar(createEmptyMenuBar());
	}

	/**
	 * Display the menu bar again;
	 */
	public void showMenu()
	{
		frame.setJMenuBar(menuBar);
		frame.validate();
	}

	/**
	 * Set a different menu to be displayed.
	 * @param view
	 */
	public void setMenu(IMenuBar view)
	{
		// A perspective with its own menubar widget in its context bar gets keyboard actions from
		// that widget, and the frame menu is hidden; the given view is then ignored.
		if(GenericPerspective.getContextBar(this.getCurrentPerspective()) != null)
		{
			MenuBarWidget widget = WidgetFactory.instance().getWidgetByName(GenericPerspective.getContextBar(this.getCurrentPerspective()), "menubar", MenuBarWidget.class);
			if(widget != null)
			{
				widget.registerMenuKeyboardActions();
				hideMenu();
				return;
			}
		}
		
		// With a null view the frame gets an empty, hidden bar.
		this.menuBar = view == null ? createEmptyMenuBar() : view.getMenuBar();
		showMenu();
	}
	
	/**
	 * Get the manager for this desktop
	 * @return the docking manager for the current perspective or null if no perspective is active
	 */
	public DockingManager getDockingManager()
	{
		return this.currentPerspective == null ? null : this.currentPerspective.getDockingManager();
	}

	/**
	 * Removes all components of this desktop and releases its references
	 */
	public void reset()
	{
		// After this, mainPane and frame are null, so any later call to start, setMenu or showMenu
		// throws.
		this.mainPane.removeAll();
		frame.setJMenuBar(createEmptyMenuBar());
		
		this.currentPerspective = null;
		this.menuBar = null;
		this.mainPane = null;
		frame = null;
	}

	public void updateComponentTreeUI()
	{
		SwingUtilities.updateComponentTreeUI(this);
	}
	
	public String getDesktopName()
	{
		// Desktops are not named yet, so a default name is used.
		return "default";
	}
	
}
