/*
 * Hosts the main application window and uses a CardLayout to switch between a login perspective
 * panel and a Desktop. configure must run first: it reads the title and size settings, rebuilds
 * the widget definitions, creates the login perspective and its login view, installs a close
 * listener that runs the "Exit" command, and posts the frame to become visible. After login,
 * showDesktop swaps in a desktop, restores the stored window size and state, and allows them to be
 * saved on exit; showLogin clears session state and returns to the login card. Most component
 * changes are posted through SwingThreadRunner.invokeLater, and the window's size and state are
 * kept in user Preferences.
 */
package com.valrotra.client.gui;

import com.valrotra.client.Application;
import com.valrotra.client.commands.Exit;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.gui.perspectives.PerspectiveManager;
import com.valrotra.client.gui.tools.borderfactory.BorderManager;
import com.valrotra.client.gui.views.ClipboardManager;
import com.valrotra.client.gui.views.ILoginView;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.gui.widgets.WidgetFactory;
import com.valrotra.client.help.HelpManager;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.History;
import com.valrotra.client.kernel.KeyboardCommands;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.tools.ClientContextManager;
import com.valrotra.client.tools.FlushingPreferences;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.IConfigurable;
import com.valrotra.tools.configuration.RootNode;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.docking.DockableHolder;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.utils.Lm;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;

import org.apache.log4j.Logger;

public class DesktopFrame extends JFrame implements IConfigurable, DockableHolder
{

	private static final Logger log = Logger.getLogger(DesktopFrame.class);

	/**
	 * Card names used as CardLayout constraints; showLogin and showDesktop select the visible card
	 * by these keys.
	 */
	private static final String LOGINPANEL = "LOGINPANEL";

	private static final String MAINPANEL = "MAINPANEL";
	
	private CfgNode configNode;

	/**
	 * configure replaces this layout, while reset and dismiss set it to null, so showLogin and
	 * showDesktop rely on configure having run after the last reset.
	 */
	private CardLayout cardlayout = new CardLayout();

	/**
	 * The login view of the desktop frame.
	 */
	private ILoginView loginView;

	/**
	 * The desktop to display in the frame
	 */
	private Desktop desktop;
	
	private IPerspective loginPerspective;

	/**
	 * Configuration 'title'
	 */
	public static final String TITLE = "title";
	
	/**
	 * Configuration 'loginperspective'
	 */
	public static final String LOGINPERSPECTIVE_ELEMENT = "loginperspective";
	
	private WindowAdapter closeListener;
	
	/**
	 * When null, setTitle appends no suffix.
	 */
	private String runtimeTitleAnnotation = null;
	
	/**
	 * When not null, setTitle ignores its argument and always shows this title.
	 */
	private final String fixedTitle;
	
	/**
	 * Create a new desktop frame, using a fixed title
	 * if one is given in the settings
	 */
	public DesktopFrame()
	{
		Lm.setParent(this);
		// The "title" setting holds a translation key; it is translated once here and reused by
		// every later setTitle call.
		String titleKey = Application.instance().getSetting("title", null);
		fixedTitle = titleKey == null ? null : Translations.get(titleKey);
		
	}

	public void updateLoginDisplay()
	{
		setTitle(Translations.get(getTitleKey()));
		setIcon(getIconPath());
	}
	
	public void setIcon(String imageIcon)
	{
		// Supplies the same icon at four sizes so the platform can choose the best match for each
		// place the window icon appears.
		List<Image> images = new ArrayList<Image>();
		
		images.add(annotateIcon(imageIcon, 16).getImage());
		images.add(annotateIcon(imageIcon, 24).getImage());
		images.add(annotateIcon(imageIcon, 32).getImage());
		images.add(annotateIcon(imageIcon, 64).getImage());

		setIconImages(images);			
	}
	
	private ImageIcon annotateIcon(String baseResouce, int size)
	{
		// In development mode the resource name becomes the base path, a "|" and the translated
		// development indicator; ResourceLoader receives that combined string as the icon name.
		String name = baseResouce;
		
		if (Application.isDevelopment())
		{
			name += "|" + Translations.get(GuiGetter.getString(Application.getContext(), Application.getLocal(), "development-indicator", ""));
		}
		
		return ResourceLoader.getInstance().loadImageIcon(name, size);
		
	}
	
	private String annotate(String title)
	{
		// In development mode the title is passed as an argument to the
		// "application.development.title" translation, otherwise it is used unchanged.
		return Application.isDevelopment() ? Translations.get("application.development.title", title) : title;
	}
	
	/**
	 * Set the title, indicating a development name
	 */
	public void setTitle(String title)
	{
		// A fixed title wins outright; otherwise the annotated title is followed by the runtime
		// annotation, translated without trimming its leading whitespace so a separating space
		// survives.
		String actualTitle = fixedTitle != null ? fixedTitle : annotate(title) + (runtimeTitleAnnotation != null ? Translations.getTranslator().translateButKeepLeadingWhitespace(runtimeTitleAnnotation) : "");    
		
		super.setTitle(actualTitle);
	}
	
	private String getIconPath()
	{
		return Application.instance().getDesktopIconPath();
	}
	
	/**
	 * Update the title and icon after the role has changed
	 */
	public void updateRoleDisplay()
	{
		setTitle(Translations.get(getRoleTitleKey()));
		setIcon(getRoleIconPath());
	}

	private String getTitleKey()
	{
		String defaultTitleKey = "iris.title";
		// Falls back to "iris.title" when there is no display child or it has no name attribute.
		CfgNode displayNode = CfgTools.getChild(this.configNode, "display");
		return displayNode == null ? defaultTitleKey : displayNode.getAttribute("name", defaultTitleKey);
	}

	private String getRoleTitleKey()
	{
		// The current role's desktop display overrides the login title key; a null value falls
		// back to it, and the same pattern applies to the icon below.
		String display = Application.instance().getCurrentRole().getDesktopDisplay();
		return display == null ? getTitleKey() : display;
	}

	private String getRoleIconPath()
	{
		String display = Application.instance().getCurrentRole().getDesktopIconPath();
		return display == null ? getIconPath() : display;
	}


	private void restoreSizeAndState()
	{
		// Reads the "width,height" and extended-state strings written by storeSizeAndState; both
		// must be present before either one is parsed.
		Preferences preferences = getPrefs();
		String storedSizeString = preferences.get("size", null);
		String extendedStateString = preferences.get("extendedState", null);
		
		Dimension storedSize = null;
		Integer extendedState = null;
		try
		{
			if(storedSizeString!= null && extendedStateString != null)
			{
				// Any exception from splitting or parsing the size leaves storedSize null, so
				// nothing is applied below.
				String[] values = StringUtils.parseString(storedSizeString, ",");
				int width = Integer.parseInt(values[0]);
				int height = Integer.parseInt(values[1]);
				storedSize = new Dimension(width, height);
			}
		} catch (Throwable e)
		{
			log.warn("Unable to properly retrieve stored size from " + storedSizeString);
		}
		try
		{
			if(storedSizeString!= null && extendedStateString != null)
			{
				extendedState = Integer.parseInt(extendedStateString);
			}
		} catch (NumberFormatException e)
		{
			log.warn("Unable to properly retrieve extended from " + extendedStateString);
		}
		// Size and state are applied only together; a failure in either leaves the frame as
		// configure set it.
		if(storedSize != null && extendedState != null)
		{
			// Maximized bits the frame already has are kept, and the iconified bit is removed so
			// the window never reopens minimized; for example, stored state 1 (ICONIFIED) on a
			// frame at MAXIMIZED_BOTH (6) becomes 7, then 6.
			if ((getExtendedState() & JFrame.MAXIMIZED_VERT)!=0) {
				extendedState |= JFrame.MAXIMIZED_VERT;
			}
			if ((getExtendedState() & JFrame.MAXIMIZED_HORIZ)!=0) {
				extendedState |= JFrame.MAXIMIZED_HORIZ;
			}
			if ((extendedState & JFrame.ICONIFIED)!=0) {
				extendedState &= ~JFrame.ICONIFIED;
			}
			setSize(storedSize);
			setExtendedState(extendedState);
		}
	}

	/*
	 * Configurable implementation
	 * 
	 */
	public void configure(CfgNode configuration) throws CfgException
	{
		configNode = configuration;
		updateLoginDisplay();
		
		// A size given in the application settings takes precedence; if it cannot be decoded, the
		// configured "size" element is used, defaulting to 820 x 600.
		String sizeText = Application.instance().getSetting("size", null);
		
		if(sizeText != null)
		{
			try
			{
				Point point = StringUtils.getPoint(sizeText);
				initialSize = new Dimension(point.x, point.y);
			} catch (Exception e)
			{
				log.warn("Unable to decode initial size from --size=" + sizeText + ", using configured size instead.", e);
			}
			
		}
		
		
		// initialSize is a field, so a repeated configure call keeps the size from an earlier call
		// unless a new setting value decodes.
		if(initialSize == null)
			initialSize = Getter.getDimension(configuration, "size", new Dimension(820, 600));
		
		setInitialSize();
		String login = getLoginPerspectiveName(configuration);
		try
		{
			// configure login perspective
			CfgNode loginCfg = Application.getConfiguration().get("perspectives/"+login);
			// Clears the previous content, close listener and login perspective, then resets
			// borders and widgets so the widget definitions are reloaded from
			// "widgetdefinition/widgets", or from null when that node is absent.
			reset();
			BorderManager.reset();
			WidgetFactory.instance().reset();
			
			RootNode root = Application.getConfiguration().getRoot();
			WidgetFactory.instance().configure(root.canResolve("widgetdefinition/widgets") ? root.get("widgetdefinition/widgets") : null);
			loginPerspective = PerspectiveManager.createLoginPerspective();
			loginPerspective.configure(loginCfg);
			// The login perspective must provide a view matching "login" and "[any]"; without one,
			// configure fails with a CfgException that is rethrown below as a CfgRuntimeException.
			loginView = (ILoginView)loginPerspective.get(new ViewDescription("login", "[any]"));
			if(loginView == null)
			{
				throw new CfgException(loginCfg, "Missing login view.");
			}
			
			// A fresh layout is needed here because reset set the field to null.
			cardlayout = new CardLayout();
			getContentPane().setLayout(cardlayout);
			// The login panel is posted before the task that makes the frame visible, so it is
			// queued ahead of showing the window.
			Runnable runnable = new Runnable()
			{
				public void run()
				{
					getContentPane().add(loginPerspective.getPanel(), LOGINPANEL);
				}
			};
			SwingThreadRunner.invokeLater(runnable);
			// Closing does nothing by default; the listener runs the configured "Exit" command
			// and, if looking it up or running it throws, falls back to calling Exit directly.
			setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			closeListener = new WindowAdapter() 
			{
				public void windowClosing(WindowEvent e)
				{
					CommandFactory factory = CommandFactory.getInstance();
					try
					{
						factory.get("Exit").execute();
					} catch (Exception e1)
					{
						try
						{
							//fallback if there is a configuration problem
							new Exit().performAction(null, null);
						} catch (CommandException cex)
						{
							log.error(cex.getMessage(), cex);
						}
					}
				}
			};
			
			addWindowListener(closeListener);
			
			Runnable showRunnable = new Runnable()
			{
				public void run()
				{
					DesktopFrame.this.setVisible(true);	
				}
			};
			SwingThreadRunner.invokeLater(showRunnable);
		} catch (CfgException e) 
		{
			log.error(e.getMessage(), e);
			throw new CfgRuntimeException(e.getMessage(), e);
		}
		// Reached only when configuration succeeded; dismiss removes this listener again.
		KeyboardCommands.installListener(getRootPane(), configuration, "");
	}
	
	private Dimension initialSize = null;
	
	public void setInitialSize()
	{
		setSize(initialSize);
	}

	/**
	 * @param configuration
	 * @return the name of the configured login perspective, "login" by default
	 */
	private String getLoginPerspectiveName(CfgNode configuration)
	{
		CfgNode child = CfgTools.getChild(configuration, LOGINPERSPECTIVE_ELEMENT);
		return child == null ? "login" : child.getAttribute("value");
	}

	/*
	 * Configurable implementation
	 * 
	 */
	public CfgNode getCfgNode()
	{
		return configNode;
	}
	
	/*
	 *  own methods
	 */
	public ILoginView getLoginView()
	{
		return this.loginView;
	}

	public void showLogin(final boolean logout)
	{
		// The save-on-exit flag is cleared before saving, so an exit from the login screen does
		// not overwrite the size stored for the desktop; on logout the current size is saved now,
		// while the desktop is still displayed.
		Application.setLoggedIn(false);
		storeStateOnExit = false;
		if(logout)
			storeSizeAndState(false);
		
		storeStateOnExit = false;
		// reset the ClientContext
		ClientContextManager.reset();

		// Clears the per-session singletons so the next login starts from empty clipboard, help,
		// entity, history and selection state.
		ClipboardManager.reset();
		HelpManager.getHelp().reset();
		ServerApi.getClient().getEntityManager().reset();
		
        // reset the command history stack
        History.getInstance().reset();
        
        if (CommandFactory.getInstance() != null) {
        	CommandFactory.getInstance().releaseCommandEnabler();
        }
        
        // Reset state that relies on the app being started only once per session:
        if (Application.instance().getStartupConfigurationProfiles() != null) {
        	Application.instance().getStartupConfigurationProfiles().clear();
        }
        // Each singleton is checked for null before use; the selection is replaced with a new,
        // empty EntitySelection.
        if (SelectionContext.getInstance() != null) {
        	SelectionContext.getInstance().setSelectedEntity(new EntitySelection()); 
        }
        if (Application.instance().getTypeConfigurationLoader() != null) {
        	Application.instance().getTypeConfigurationLoader().setStoredUserDialogs(new Entity[0]);
        }
                
		SwingThreadRunner.invokeLater(new Runnable()
		{
			public void run()
			{
				KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
			}
		});
		// The login "onlogout" commands run before the desktop perspective is deactivated and the
		// application is stopped.
		if (logout) {
			Application.execute(Application.getCommands("login", "onlogout"));
		}
		if(this.desktop != null)
		{
			IPerspective p = this.desktop.getCurrentPerspective();
			if (p!=null) {
				p.deactivate();
			}
		}
		if (logout) {
			Application.instance().stop();
		}
		Runnable runnable = new Runnable()
		{
		    public void run()
			{
				if(desktop != null)
					desktop.hideMenu();
		        
				// Only the login panel is put back; the desktop card is dropped here and added
				// again by showDesktop.
				getContentPane().removeAll();
				getContentPane().add(loginPerspective.getPanel(), LOGINPANEL);
				cardlayout.show(getContentPane(), LOGINPANEL);
				
				loginView.clear();
				getLoginView().setInputFocus();
				
				loginPerspective.activate(null);				
				updateLoginDisplay();
				DesktopFrame.this.setVisible(true);				
				
				final boolean f = logout; 
				// Application.reset is posted as a separate task so it runs only after this login
				// screen update has finished.
				SwingThreadRunner.invokeLater(new Runnable() {
				    public void run() {
					    if (f) {
					        Application.instance().reset();
					    }
				    }
				});
			}
		};
		SwingThreadRunner.invokeLater(runnable);
	}

	/**
	 * True only after showDesktop has displayed a desktop; showLogin clears it again.
	 */
	private boolean storeStateOnExit = false;
	
	/**
	 * Stores the frame size and extended state; on exit only if storing was enabled
	 */
	public void storeSizeAndState(boolean exit)
	{
		// Calls made on exit are skipped unless a desktop was shown; all other calls always store.
		if(exit && !this.storeStateOnExit)
		{
			return;
		}
		Dimension size = this.getSize();
		int extendedState = getExtendedState();
		Preferences preferences = getPrefs();
		// Stored as "width,height" and an integer state, the format restoreSizeAndState parses;
		// for example, a maximized 1024 x 768 window stores "1024,768" and "6".
		preferences.put("size", size.width + "," + size.height);
		preferences.put("extendedState", Integer.toString(extendedState));

	}

	private static Preferences getPrefs()
	{
		// The node path is the user root, then the translated "desktopframe.storagekey", then
		// "desktopFrame"; each call creates a new FlushingPreferences wrapper.
		return new FlushingPreferences(Preferences.userRoot().node(Translations.get("desktopframe.storagekey"))
				.node("desktopFrame"));
	}
	
	
	public void showDesktop(Desktop desktop)
	{
		final Desktop newDesktop = desktop;
		// The login perspective is deactivated at once on the calling thread, while the null check
		// and the component swap run later in the posted task.
		this.loginPerspective.deactivate();
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				if(newDesktop == null)
					throw new IllegalArgumentException("desktop may not be null");
				getContentPane().removeAll();
				getContentPane().add(newDesktop, MAINPANEL);
				// The login panel is added back as the second card, so the layout holds both cards
				// while the desktop is shown.
				getContentPane().add(loginPerspective.getPanel(), LOGINPANEL);
				DesktopFrame.this.desktop = newDesktop;
				if(DesktopFrame.this.desktop.getCurrentPerspective() != null)
					DesktopFrame.this.desktop.getCurrentPerspective().activate(null);
				DesktopFrame.this.updateRoleDisplay();
				newDesktop.showMenu();
				cardlayout.show(getContentPane(), MAINPANEL);
				// Restores the saved window geometry only after the desktop card is visible, then
				// enables saving on exit.
				restoreSizeAndState();
				newDesktop.repaint();
				DesktopFrame.this.storeStateOnExit = true;
			}
		};
		SwingThreadRunner.invokeLater(runnable);
	}

	/**
	 * @return the loginPerspective
	 */
	public IPerspective getLoginPerspective()
	{
		return loginPerspective;
	}

	/**
	 * Release resources held by the instance 
	 */
	public void dismiss()
	{
		KeyboardCommands.uninstallListener(getRootPane());
		if(this.loginPerspective != null)
			this.loginPerspective.dismiss();
		if(this.loginView != null)
			this.loginView.dismiss();
		configNode = null;
		cardlayout = null;
		loginView = null;
		desktop = null;
		loginPerspective = null;
	}

	/**
	 * @return the dockingManager
	 */
	public DockingManager getDockingManager()
	{
		return this.desktop != null ?  desktop.getDockingManager() : null;
	}


	/**
	 * @return the layered pane to use for display history views
	 * for the currently active perspective
	 */
	public JLayeredPane getLayeredPaneForHistoryView()
	{
		// Uses the active desktop perspective's layered pane when a desktop is set, otherwise the
		// login perspective's pane, and falls back to the frame's own layered pane when neither is
		// available; showLogin keeps the desktop field, so after logout the desktop branch is
		// still taken.
		if(this.desktop == null)
		{
			if(this.loginPerspective != null)
			{
				return this.loginPerspective.getLayeredPane();
			}
		}
		else
		{
			if(this.desktop.getCurrentPerspective() != null)
				return this.desktop.getCurrentPerspective().getLayeredPane();
		}

		return getLayeredPane();
	}

	/**
	 * Clear all components from this frame, remove the close listener
	 * and dismiss the login perspective.
	 */
	public void reset()
	{
		Runnable runnable = new Runnable()
		{

			public void run()
			{
				getContentPane().removeAll();
			}
		};
		// The close listener is removed immediately, while clearing the content pane is posted for
		// later.
		if(closeListener != null)
			removeWindowListener(closeListener);
		SwingThreadRunner.invokeLater(runnable);
		if(this.loginPerspective != null)
		{
			this.loginPerspective.dismiss();
			this.loginPerspective = null;
		}
		// After reset, configure must run again before showLogin or showDesktop, since both use
		// the login perspective and the layout.
		this.cardlayout = null;
	}
	
	/**
	 * Set the suffix for the frame title. If this string is not null, it will be inserted in the title after each invocation of {@link #setTitle(String)}. During this
	 * invocation, this string will be translated using the application translator but no leading whitespace will be removed.   
	 * @param runtimeTitleAnnotation The title anntoation or null, if no additional annotation is to be added.
	 */
	public void setRuntimeTitleAnnotation(String runtimeTitleAnnotation)
	{
		this.runtimeTitleAnnotation = runtimeTitleAnnotation;
	}
	
}
