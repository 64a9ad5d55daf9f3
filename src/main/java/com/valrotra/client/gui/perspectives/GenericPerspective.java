package com.valrotra.client.gui.perspectives;

import com.valrotra.client.Application;
import com.valrotra.client.commands.LoadPerspectiveLayout;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.GuiSettings;
import com.valrotra.client.gui.ViewMenu;
import com.valrotra.client.gui.ViewsMenu;
import com.valrotra.client.gui.views.AbstractSimpleView;
import com.valrotra.client.gui.views.DockableViewManager;
import com.valrotra.client.gui.views.ICompositeView;
import com.valrotra.client.gui.views.IFloatingView;
import com.valrotra.client.gui.views.IMenuBar;
import com.valrotra.client.gui.views.IStatusbar;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.IViewFactory;
import com.valrotra.client.gui.views.IViewFilter;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.gui.views.ViewUtils;
import com.valrotra.client.gui.views.Views;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.KeyboardCommands;
import com.valrotra.client.plaf.GuiContext;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IFace;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.IGuiManager;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.FileUtils;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.translator.Translations;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.docking.DockingManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.border.Border;

import org.apache.log4j.Logger;

/**
 * The view administration of a perspective. Each perspective consists of
 * one (root) composite view. To monitor the set of views within a perspective,
 * IViewListener should be used. To administer the set of views within a
 * perspective, IView and ICompositeView should be used. It holds also the
 * menubar that is configured.
 */
public class GenericPerspective
implements IPerspective, IGuiContext {

	private static Logger log = Logger.getLogger(GenericPerspective.class);

	/** The name of the perspective */
	protected String name;

	/** The name to be displayed in the gui */
	protected String displayname;

	/** The views that are part of the composite view of this perspective */
	protected Map<ViewDescription, IView> registeredViews = Collections.synchronizedMap(new HashMap<ViewDescription,IView>());

	/** The views that are part of the composite view of this perspective for which the name was any */
	protected Map<ViewDescription, IView> anyNameViews = Collections.synchronizedMap(new HashMap<ViewDescription,IView>());

	/** The names of the views that are part of the composite view of this perspective */
	protected Map<String,String> registeredViewNames = Collections.synchronizedMap(new HashMap<String,String>());

	/** The panels of the view that are registered in this perspective, mapped to their views */
	private Map<JPanel,IView> panelMap = Collections.synchronizedMap(new HashMap<JPanel, IView>());

	/** The floating views that are part of the composite view of this perspective */
	protected Views floating = new Views();

	/** View description aliases. Here these as managed seperately */
	private Map<ViewDescription,ViewDescription> viewAliases = new ConcurrentHashMap<ViewDescription,ViewDescription>();

	/** The root view of the perspective */
	protected ICompositeView root;

	/** The root panel of this perspective */
	protected JPanel rootPanel;

	/** The north fixed area panel. */
	private FixedArea north;

	/** The south fixed area panel. */
	private FixedArea south;

	/** The east fixed area panel. */
	private FixedArea east;

	/** The west fixed area panel. */
	private FixedArea west;

	/** The view factory this perspective is configured with */
	private IViewFactory viewFactory;

	/** The configuration that was used to configure this perspective */
	protected CfgNode cfgNode;

	/** The commands issued when a perspective is activated for the first time */
	private Command[] onActivateOnceCommands = new Command[0];

	/** The commands issued when a perspective is activated */
	private Command[] onActivateCommands = new Command[0];

	/** First time activating? */
	private boolean firstActivate = true;

	/** The icon to be displayed on the root view and the perspective tab */
	private String icon;

	/** Show the menubar? */
	private boolean showMenubar = true;

	/** Optional menubar configuration node */
	private CfgNode menubarNode;

	/** Is this the login perspective? Only used for development purposes */
	private boolean login;

	private IFace face;

	private ILocal local;

	private boolean menuBarInitialized;

	private IMenuBar menuBar;

	public GenericPerspective(boolean showMenubar) {
		this.showMenubar = showMenubar;
	}

	public GenericPerspective() {
		this(true);
	}

	/**
	 * A new perspective will be configured.
	 * @param viewFactory
	 */
	public GenericPerspective(IViewFactory viewFactory) {
		this(false);
		this.viewFactory = viewFactory;
	}

	/* ------------------------------------------------------------------
	 * interface IPerspective
	 * ------------------------------------------------------------------ */

	public void setLogin(boolean login) {
		this.login = login;
	}

	@Override
	public String getPerspectiveName() {
		return name;
	}

	@Override
	public String getDisplayName() {
		return displayname;
	}

	@Override
	public void activate(final IPerspectiveActivationListener singleActivationListener) {
		activateStatusBar();
		executeOnActivate();

		SwingThreadRunner.invokeLater(new Runnable() {
			@Override
			public void run() {
				getDockableViewManager().show();
				ViewsMenu.updateEnabledState();
				ViewMenu.updateEnabledState();

				// The first call builds the menubar if configure has not done so yet and sets
				// menuBarInitialized, so the check below sees the current state.
				getMenuBar();
				// menuBarInitialized only means an attempt was made; the menubar itself may still
				// be null when it is disabled, not configured or failed to build.
				if (menuBarInitialized) {
					if (!getViewFactory().isOutline()) {
						IMenuBar menubar = getMenuBar();
						if (menubar != null) {
							menubar.updateState();
						}
						Application application = Application.instance();
						if (application != null && application.getDesktop() != null) {
							application.getDesktop().setMenu(menubar);
						}
					}
				}
				if (singleActivationListener != null) {
					singleActivationListener.activated(GenericPerspective.this);
				}
			}
		});
	}

	private void activateStatusBar() {
		ViewDescription statusDesc = new ViewDescription("statusbar", "[any]");
		if (contains(statusDesc)) {
			IStatusbar statusbar = (IStatusbar) get(statusDesc);
			statusbar.activate();
		}
	}

	@Override
	public void deactivate() {
		ViewDescription statusDesc = new ViewDescription("statusbar", "[any]");
		if (contains(statusDesc)) {
			IStatusbar statusbar = (IStatusbar) get(statusDesc);
			statusbar.deactivate();
		}
		//hide floating views, otherwise they stay on top of the "new" perspective
		for (IView view : floating.getViews()) {
			((IFloatingView) view).hide();
		}

		SwingThreadRunner.invokeLater(new Runnable() {

			@Override
			public void run() {
				// dismiss deactivates first and then removes the manager before this runs (logout, exit)
				if (getDockableViewManager() != null) {
					getDockableViewManager().hide();
				}
				ViewsMenu.updateEnabledState();
				ViewMenu.updateEnabledState();
			}

		});
	}

	@Override
	public JPanel getPanel() {
		return rootPanel;
	}

	/**
	 * Retrieve a view, given a description of its name and type.
	 * @param viewDesc the description of the view
	 * @return the view identified by this description, or null if not found
	 */
	@Override
	public IView get(ViewDescription viewDesc) {
		if(viewDesc==null)
			throw new IllegalArgumentException(Translations.get("views.exception.nullDescription"));
		if(viewDesc.getName()==null)
			throw new IllegalArgumentException(Translations.get("views.exception.nullDescriptionName",viewDesc.toString()));
		if(viewDesc.getType()==null)
			throw new IllegalArgumentException(Translations.get("views.exception.nullDescriptionType",viewDesc.toString()));

		IView view = null;
		// Aliases are resolved once, before any lookup, so an alias maps to its target and never
		// to another alias.
		viewDesc = translateAlias(viewDesc);

		boolean registered = registeredViews.containsKey(viewDesc);

		// Before buildViews runs there is no root and every lookup returns null. This check comes
		// after the registration test, so that test still runs on the alias.
		if(root==null)
			return null;

		// Search order: root, then floating views, then north, then south. The first match wins.
		// The east and west areas are never searched here.
		if(root.contains(viewDesc)) {
			view = root.get(viewDesc);
		} else if(floating.contains(viewDesc,true)) {
			view = floating.get(viewDesc,true);
		} else if(north!=null && north.contains(viewDesc)) {
			view = north.get(viewDesc);
		} else if(south!=null && south.contains(viewDesc)) {
			view = south.get(viewDesc);
		}

		// A registered description that cannot be found in the hierarchy is only logged at debug
		// level and null is returned.
		if(registered && view==null) {
			log.debug(viewDesc + " registered but not not found in the view hierarchy.");
		}

		return view;
	}


	protected ViewDescription translateAlias(ViewDescription viewDesc) {
		if(viewAliases.containsKey(viewDesc)) {
			viewDesc = viewAliases.get(viewDesc);
		}
		return viewDesc;
	}

	/**
	 * Returns whether a name of a view has been registered in this perspective.
	 * @param viewName
	 * @return whether the name has been registered with a ViewDescription
	 */
	@Override
	public boolean isRegistered(String viewName) {
		return registeredViewNames.containsKey(viewName);
	}

	/**
	 * Whether a perspective contains a view with this description.
	 * @see #isRegistered(ViewDescription)
	 *
	 * @param viewDesc
	 *            The view description
	 * @return true if it contains a view with the same name (when specified),
	 *         otherwise return true if it contains a view with the same type
	 *         (when specified), otherwise false.
	 */
	@Override
	public boolean contains(ViewDescription viewDesc) {
		ViewDescription realViewDesc = translateAlias(viewDesc);
		if(realViewDesc.isAnyName() || realViewDesc.isAnyType()) {
			// Any-name lookups are cached in anyNameViews. The first hit stores the view, and
			// later calls answer from the cache without searching the hierarchy again.
			if(realViewDesc.isAnyName()) {
				// cache the view found for an any-name description
				if(!anyNameViews.containsKey(realViewDesc) && get(realViewDesc)!=null) {
					anyNameViews.put(realViewDesc, get(realViewDesc));
				}
				return anyNameViews.get(realViewDesc)!=null;
			}
			// any type: search the view hierarchy
			return floating.contains(realViewDesc,true) || root.contains(realViewDesc);
		}

		// Fully specified descriptions are answered from the registration map only, not from the
		// view hierarchy.
		return registeredViews.containsKey(realViewDesc);
	}

	/**
	 * Show the view with this description.
	 * @param viewDesc the description of the view to show
	 */
	@Override
	public void show(ViewDescription viewDesc) {
		final ViewDescription description = translateAlias(viewDesc);

		Runnable showRunnable=new Runnable() {
			@Override
			public void run() {
				if (root.contains(description)) {
					root.show(description);
				} else {
					floating.show(description);
				}
			}
		};

		SwingThreadRunner.invokeLater(showRunnable);
	}

	/**
	 * Set the cursor in all view panels of the perspective. Do this on the root
	 * component.
	 * @param cursor
	 */
	@Override
	public void setViewCursor(final Cursor cursor) {
		if(root==null) {
			return;
		}
		// Compares by identity with the predefined wait cursor; any other cursor, even another
		// wait instance, stops the wait state.
		if (cursor == Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)) {
			startWaitCursor(root.getContent(), cursor);
			floating.setViewCursor(cursor);
		} else {
			stopWaitCursor(root.getContent(), cursor);
			floating.setViewCursor(cursor);
		}
	}

	public static void startWaitCursor(JComponent component, Cursor cursor) {
		// Throws a ClassCastException if the top-level ancestor is not a RootPaneContainer, e.g.
		// an applet. A component not yet shown has no ancestor and is skipped.
		RootPaneContainer root = (RootPaneContainer) component.getTopLevelAncestor();
		if (root != null && root.getGlassPane() != null) {
			root.getGlassPane().setCursor(cursor);
			// The visible glass pane shows the wait cursor and takes the mouse input for the whole
			// window.
			root.getGlassPane().setVisible(true);
		}
	}

	public static void stopWaitCursor(JComponent component, Cursor cursor) {
		RootPaneContainer root = (RootPaneContainer) component.getTopLevelAncestor();
		if (root != null && root.getGlassPane() != null) {
			root.getGlassPane().setCursor(cursor);
			root.getGlassPane().setVisible(false);
		}
	}

	/**
	 * Builds the menubar at most once. The flag is set before the attempt, so a failed or disabled
	 * build returns the cached result on every later call and is never retried. Synchronized so
	 * that configure and the Swing runnable in activate cannot both build it.
	 */
	private synchronized IMenuBar getMenuBar() {
		if(menuBarInitialized) return menuBar;

		menuBarInitialized=true;
		// With showMenubar false, menuBar stays null for good because the flag is already set.
		if(!showMenubar) return null;

		try {
			menuBar = createMenuBar(menubarNode);
		} catch (Exception e) {
			log.error(
					"Error creating menubar configured in perspective, reverting to role dependent menubar.", e);
		}
		return menuBar;
	}

	private IMenuBar createMenuBar(CfgNode source) throws CfgException {
		if(source==null) return null;

		// Works on a copy under the key "desktopmenu", so setting attributes below leaves the
		// perspective configuration as it was.
		CfgNode menubarNode = source.copyWithNewKey("desktopmenu");
		if(!menubarNode.hasAttribute("face")) {
			menubarNode.setAttribute("face", "menubar");
		}
		// The name is set in brackets and derived from the perspective, e.g. perspective "orders"
		// gives "[orders.menubar]".
		menubarNode.setAttribute("name","["+getPerspectiveName()+".menubar]");
		return (IMenuBar) getViewFactory().get(this, null, menubarNode);
	}

	/**
	 * Configure this perspective. Specific for a perspective is for example
	 * the view layout, commands configuration, etc.
	 * @param node
	 * @throws CfgException
	 */
	@Override
	public void configure(CfgNode node)
	throws CfgException {
		// A node without a "perspective" child is rejected before any field is set.
		if(!node.hasChild("perspective")) {
			throw new CfgException(node,Translations.get("configuration.perspective.missing_perspective.exception"));
		}
		this.cfgNode = node;
		name = node.getKey();

		// In development mode, outside the login perspective, the development extension views are
		// merged into a copy of the configuration.
		CfgNode perspectiveCfg = getPerspectiveCfg(node, login);

		// The face and local settings must be loaded before views are built, since FixedArea reads
		// the local settings through this perspective.
		initGuiContext(perspectiveCfg);


		// Create the root panel
		rootPanel = new JPanel(new BorderLayout());
		rootPanel.setBorder(BorderFactory.createEmptyBorder());

		icon = getConfiguredIcon(perspectiveCfg,getResourceLoader());
		displayname = Translations.getTranslator().
			translateWithWarning(perspectiveCfg.getAttribute("display"),"perspective "+name+" display");

		menubarNode = CfgTools.getChild(perspectiveCfg, "menubar");

		// Build all views.
		buildViews(perspectiveCfg);
		// Aliases are built after the views. While views are being built, lookups do not resolve
		// aliases yet.
		buildAliases(perspectiveCfg);

		// When all views have been built the perspective is initialized.
		getDockableViewManager().validate();

		// In outline mode no activation commands or keyboard listener are installed, and the
		// command arrays stay empty.
		if(!getViewFactory().isOutline()) {
			// Fill perspective level commands and listen to keystrokes
			onActivateCommands = CommandElementLoader.loadOnActivateCommands(perspectiveCfg, getPerspectiveName());
			onActivateOnceCommands = CommandElementLoader.loadOnActivateOnceCommands(perspectiveCfg, getPerspectiveName());
			KeyboardCommands.installListener(root.getContent(), perspectiveCfg, getPerspectiveName());
		}

		// Finally, add the root to the root panel.
		rootPanel.add(root.getContent(), BorderLayout.CENTER);

		// Add fixed area panels if their node exists.
		Color background = root.getContent().getBackground();
		if (north.hasAreaNode()) {
			rootPanel.add(north.configure(background), BorderLayout.NORTH);
		}
		if (south.hasAreaNode()) {
			rootPanel.add(south.configure(background), BorderLayout.SOUTH);
		}
		if (east.hasAreaNode()) {
			rootPanel.add(east.configure(background), BorderLayout.EAST);
		}
		if (west.hasAreaNode()) {
			rootPanel.add(west.configure(background), BorderLayout.WEST);
		}
		// The menubar is built here, during configuration, so activate finds it already
		// initialized.
		getMenuBar();
		// Note: the perspective is not activated yet.
	}

	/**
	 * Fixed area panel configured in a node with the area name (e.g. north).
	 */
	private static class FixedArea {

		/** The composite view corresponding with the area. */
		private ICompositeView composite;

		/** The panel corresponding with the area. */
		private JPanel panel;

		/** The border that surrounds the added view. */
		private Border border;

		/** The area node */
		private final CfgNode node;

		/** The type of fixed area, e.g. north */
		private String area;

		/** The attribute that denotes whether an area is present (even if empty). */
		private boolean hasAreaNode;

		/** Indicates whether there should be a border if the area encloses one component */
		private boolean areaBorder;

		/** Denotes whether the area is veritical */
		private boolean verticalArea;

		/**
		 * Constructor.
		 * @param node The root node.
		 * @param area The type of fixed area.
		 * @param viewFactory The view factory
		 * @param perspective the perspective that administers this area
		 * @throws CfgException
		 */
		public FixedArea(CfgNode node, String area, IViewFactory viewFactory, GenericPerspective perspective)
		throws CfgException {
			this.area = area;
			ListNode defaultNode = new ListNode("composite");
			defaultNode.setAttribute("allowEmpty", "true");

			CfgNode areaNode = CfgTools.getChild(node, area);
			hasAreaNode = areaNode != null;
			verticalArea = "east".equals(area) || "west".equals(area);
			// East and west nodes are logged and dropped. Such an area still gets an empty
			// composite, but hasAreaNode is false, so the area is never added to the root panel.
			if (hasAreaNode && verticalArea) {
				log.warn(area + " currently not supported, skipping node in " + perspective.getPerspectiveName() + "\n" + CfgTools.toString(areaNode));
				areaNode = null;
				hasAreaNode = false;
			}

			// Note that there does not have to be a node, but configuring a
			// composite view, containing the views, will assure that the area
			// contains the view (for example needed when viewDescription is
			// requested).
			String name = perspective.getPerspectiveName() + ".[" + area + "]";
			// A composite is always created, even without a node, using a default that allows
			// empty content. This lets contains and get work for every area.
			composite = (ICompositeView)viewFactory.get(perspective, null,
					hasAreaNode ? areaNode : defaultNode, new ViewDescription("composite",name));

			ILocal local = perspective.getManager().loadLocal(perspective.getLocal(),node);
			// A border is drawn only when the setting is on and the area has a node. The
			// verticalArea part adds nothing, because vertical areas lost their node above.
			areaBorder = GuiGetter.getBoolean(perspective, local, "desktop-" + area + "-border")
					&& (verticalArea || hasAreaNode);
			this.node = areaNode;
		}


		public boolean contains(ViewDescription viewDescription) {
			return composite.contains(viewDescription);
		}

		public IView get(ViewDescription viewDescription) {
			return composite.get(viewDescription);
		}

		public void dismiss() {
			composite.dismiss();

		}

		public void collectViews(Views views, IViewFilter filter) {
			composite.collectViews(views, filter);

		}

		public ICompositeView getComposite() {
			return composite;
		}

		/**
		 * Returns the panel right away and fills it later on the Swing thread. Callers add the
		 * panel before it has any content.
		 */
		public JPanel configure(Color background) {
			final int borderWidth = GuiSettings.getDesktopSplitterWidth();
			panel = new JPanel(new BorderLayout());
			// With the fixed-area border setting off, border stays null and the panel gets no
			// border.
			boolean desktopBorder = Application.instance().getBooleanSetting("enable-fixed-area-border", true);
			if(desktopBorder) {
				if ("north".equals(area)) {
					border = areaBorder ? BorderFactory.createMatteBorder(0, 0, borderWidth, 0, background) : BorderFactory.createEmptyBorder();
				} else if ("south".equals(area)) {
					border = areaBorder ? BorderFactory.createMatteBorder(borderWidth, 0, 0, 0, background) : BorderFactory.createEmptyBorder();
				} else if ("west".equals(area)) {
					border = areaBorder ? BorderFactory.createMatteBorder(0, 0, 0, borderWidth, background) : BorderFactory.createEmptyBorder();
				} else {
					// Let east be default if nothing else is configured.
					border = areaBorder ? BorderFactory.createMatteBorder(0, borderWidth, 0, 0, background) : BorderFactory.createEmptyBorder();
				}
			}
			SwingThreadRunner.invokeLater(new Runnable() {
				@Override
				public void run() {
					// When the composite is empty, any content is removed. Otherwise content is
					// added only once, while the panel is still empty.
					if (composite.getContainedViews().length == 0) {
						if (panel.getComponentCount() != 0) {
							panel.remove(composite.getContent());
						}
					} else {
						if (panel.getComponentCount() == 0) {
							// A single view is added directly and can get a view border. Several
							// views are laid out in a static form by default, or the whole
							// composite is placed in the panel when "static" is false.
							if(composite.getContainedViews().length==1) {
								JPanel content = composite.getContainedViews()[0].getContent();
								if(GuiSettings.isFrameBorder()) {
									Color shadowBackground = composite.getContent().getBackground();
									content.setBorder(ComponentFactory.createViewBorder(shadowBackground, GuiSettings.isShadowBorder()));
								}
								panel.add(content, BorderLayout.CENTER);
							} else if(Getter.getBooleanAttribute(node, "static", true)) {
								IView[] containedViews = composite.getContainedViews();
								// one preferred-size row per contained view
								FormLayout layout = new FormLayout("f:p:g",StringUtils.getReadableList(containedViews, ",", view -> "p"));
								JPanel helperPanel = new JPanel(layout);
								for (int i = 0; i < containedViews.length; i++) {
									IView containedView = containedViews[i];
									// FormLayout cells are 1-based, so view i goes to row i+1.
									helperPanel.add(containedView.getContent(),new CellConstraints(1, i+1));
								}
								panel.add(helperPanel, BorderLayout.CENTER);
							} else {
								panel.add(composite.getContent(), BorderLayout.CENTER);
							}
						}
					}

					panel.setBorder(border);
				}
			});
			return panel;
		}

		public boolean hasAreaNode() {
			return hasAreaNode;
		}

	}

	public static CfgNode getPerspectiveCfg(CfgNode node, boolean login) {
		if(Application.isDevelopment() && !login) {
			CfgNode extNode = GuiGetter.getNode(Application.getContext(),Application.getLocal(),"development-perspective-extension");
			CfgNode basicCfg = node.getChild("perspective");
			// Without an extension node the original child is returned and not copied.
			if(extNode==null) {
				return basicCfg;
			}
			// The extension is added to a copy, so the stored configuration is not changed by the
			// development views.
			CfgNode cfg = basicCfg.copy(null);
			Collection<CfgNode> children = extNode.getChildren();
			for (CfgNode child: children) {
				CfgNode viewNode = child.copy(null);
				// Each added view is marked "development" so it can be told apart from the
				// configured views.
				viewNode.setAttribute("development", "true");
				cfg.addChild(viewNode);
			}
			return cfg;
		} else {
			return node.getChild("perspective");
		}
	}

	/**
	 * Builds the root composite view and all other configured views in this
	 * perspective. All views are registered.
	 *
	 * @param perspectiveCfg
	 *            the configuration of the current perspective.
	 */
	protected void buildViews(CfgNode perspectiveCfg)
	throws CfgException {
		// Note that there does not have to be a root node, but configuring a
		// composite view, containing the views, will assure that all views will
		// be contain in the perspective (for example needed when viewDescription
		// is requested).
		root = (ICompositeView)getViewFactory().get(this, null,
			perspectiveCfg,new ViewDescription("composite",getPerspectiveName()+".[root]"));

		// This default node is never used here; each FixedArea builds its own.
		ListNode defaultNode = new ListNode("composite");
		defaultNode.setAttribute("allowEmpty", "true");

		// Create the fixed area panels
		north = new FixedArea(perspectiveCfg, "north", getViewFactory(), this);
		south = new FixedArea(perspectiveCfg, "south", getViewFactory(), this);
		east = new FixedArea(perspectiveCfg, "east", getViewFactory(), this);
		west = new FixedArea(perspectiveCfg, "west", getViewFactory(), this);

		// Build the floating views
		CfgNode[] children = perspectiveCfg.getChildren(getViewFactory().getViewDefinitionManager().FLOATING_VIEW_NODE_FILTER);
		for (CfgNode child : children) {
			getViewFactory().get(this, null,child);
		}
	}

	/**
	 * Builds the aliases.
	 *
	 * @param perspectiveCfg
	 *            the configuration of the current perspective.
	 */
	protected void buildAliases(CfgNode perspectiveCfg)
	throws CfgException {
		CfgNode[] aliases = perspectiveCfg.getChildren("viewalias");
		for(CfgNode alias: aliases) {
			String name = alias.getAttribute("name");
			String type = alias.getAttribute("type");
			String newname = alias.getAttribute("alias");
			// The alias type defaults to the original type, so an alias with only a new name keeps
			// the view's type.
			String newtype = alias.getAttribute("aliastype",type);
			ViewDescription old = new ViewDescription(type,name);
			ViewDescription aliasDescription = new ViewDescription(newtype,newname);
			// An empty name is rejected only after both descriptions are built. A missing name
			// attribute can make this throw a NullPointerException instead, depending on what
			// getAttribute returns.
			if(name.equals(""))
				throw new CfgException(cfgNode,Translations.get("configuration.view.missing_name.exception"));
			viewAliases.put(old, aliasDescription);
		}
	}

	@Override
	public CfgNode getCfgNode() {
		return cfgNode;
	}

	@Override
	public ICompositeView getComposite() {
		return root;
	}

	/**
	 * Register a view description, such that  it is known to be part of this.
	 * This allows for an efficient implementation of {@link #contains(ViewDescription)}.
	 * An already registered view is logged as an error.
	 * @param view the view being registered
	 */
	@Override
	public void register(IView view) {
		ViewDescription viewDesc = view.getDescription();
		// A second registration is logged and then overwrites the earlier one.
		if(isRegistered(viewDesc)) {
			log.error("View " + viewDesc + " already registered in "+
				"Perspective " + getPerspectiveName());
		}
		if (GuiSettings.isDebugTabbedRelations() && log.isDebugEnabled()) {
			log.debug("registering ::: " + viewDesc + " in " + this);
		}
		registeredViews.put(viewDesc, view);
		// Names are kept in a map used as a set, key equal to value. Deregistering one of two
		// views with the same name removes the name for both.
		registeredViewNames.put(viewDesc.getName(), viewDesc.getName());
		panelMap.put(view.getContent(), view);

		// Reset anyNameViews view for specific view type.
		ViewDescription anyNameDesc = new ViewDescription(viewDesc.getType(), "[any]");
		// The cached any-name entry for this view's type is dropped only when it holds null. An
		// existing cached view is kept even though a new view of that type is now registered.
		Object anyNameView = anyNameViews.get(anyNameDesc);
		if (anyNameView == null) {
			anyNameViews.remove(anyNameDesc);
		}
		if (GuiSettings.isDebugTabbedRelations() && log.isDebugEnabled()) {
			log.debug("registered ::: " + viewDesc + " in " + this);
		}
		if (view instanceof IFloatingView) {
			floating.add(view);
		}
	}

	/**
	 * Deregister a view description, such that it is no longer part of this.
	 * This allows for an efficient implementation of {@link #contains(ViewDescription)}.
	 * A view that was not registered is logged as an error.
	 * @param view the view being deregistered
	 */
	@Override
	public void deregister(IView view) {
		ViewDescription viewDesc = view.getDescription();
		if(!registeredViews.containsKey(viewDesc)) {
			log.error("View " + viewDesc + " not registered in "+
				"Perspective " + getPerspectiveName() + "\n" + StringUtils.getStackTrace(15));
		}
		if (GuiSettings.isDebugTabbedRelations() && log.isDebugEnabled()) {
			log.debug("deregistering ::: " + viewDesc + " in " + this);
		}
		registeredViews.remove(viewDesc);
		registeredViewNames.remove(viewDesc.getName());
		panelMap.remove(view.getContent());

		// Reset anyNameViews view for specific view type.
		ViewDescription anyNameDesc = new ViewDescription(viewDesc.getType(), "[any]");
		Object anyNameView = anyNameViews.get(anyNameDesc);
		// The cached any-name entry is dropped only when it is this exact view, by identity, so a
		// later any-name lookup searches again instead of returning a view that is gone.
		if (anyNameView == view) {
			anyNameViews.remove(anyNameDesc);
		}
		if (GuiSettings.isDebugTabbedRelations() && log.isDebugEnabled()) {
			log.debug("deregistered ::: " + viewDesc + " in " + this);
		}
	}

	@Override
	public boolean isRegistered(ViewDescription viewDesc) {
		if(viewDesc==null) {
			return false;
		}
		viewDesc = translateAlias(viewDesc);
		// Registration is checked by name only; the type of the description is ignored. Two views
		// with the same name and different types count as the same registration.
		return registeredViewNames.containsKey(viewDesc.getName());
	}

	@Override
	public IView get(Component component) {
		IView view = component==null? null: panelMap.get(component);
		// Walks up the parent chain until a registered view panel is found, e.g. a button inside a
		// view's panel resolves to that view. Returns null after passing the top-level component.
		return view==null && component!=null? get(component.getParent()): view;
	}

	/**
	 * Dismiss all the views in this perspective.
	 */
	@Override
	public void dismiss() {
		// Deactivation comes first, so floating views are hidden and the status bar is deactivated
		// before views are dismissed.
		deactivate();
		floating.dismiss();
		floating.clear();
		if (menuBar != null) {
			menuBar.dismiss();
			menuBar = null;
		}
		// The keyboard listener is removed before the root is dismissed, while the root content
		// still exists.
		KeyboardCommands.uninstallListener(root.getContent());
		root.dismiss();
		south.dismiss();
		north.dismiss();
		east.dismiss();
		west.dismiss();
	}

	/**
	 * Runs the activation commands; on the first activation the layout is
	 * loaded and the once-only commands are run as well.
	 */
	private void executeOnActivate() {
		// The layout is loaded and the once-only commands run only on the first activation. The
		// flag is cleared after them, so loadLayout and loadLayoutFromServer still see
		// firstActivate as true.
		if(firstActivate) {
			// Immediately load local layout before other commands in synchronous mode.
			loadLayout(true);

			// The perspective named "login" skips the server layout.
			if(!getPerspectiveName().equals("login"))
				loadLayoutFromServer();
			executeCommands(onActivateOnceCommands);
			firstActivate = false;
		}
		executeCommands(onActivateCommands);

		Runnable runnable=new Runnable() {

			@Override
			public void run() {
				ViewUtils.activateViews(GenericPerspective.this);
			}

		};

		// Views are activated after the activation commands, on a delayed Swing run.
		SwingThreadRunner.invokeDelayed(runnable);
	}

	private void loadLayoutFromServer() {
		try {
			LoadPerspectiveLayout.loadLayoutFromServer(this, firstActivate, true);
		} catch(CommandException e) {
			log.error(e.getMessage(), e);
		}
	}

	private void executeCommands(Command[] commands) {
		for(Command cmd: commands) {
			// Each run executes a fresh clone, so the configured command objects are not altered
			// by execution.
			Command command=cmd.cloneCommand(true);
			command.execute();
		}
	}

	@Override
	public String toString() {
		return "GenericPerspective["+getPerspectiveName()+"]";
	}

	/**
	 * Load the layout from the resource named after this perspective and,
	 * optionally, the layouts of the composite views that persist their layout.
	 */
	@Override
	public boolean loadLayout(boolean includeCompositeViews) {
		try {
			String layoutName = getPerspectiveName() + ".layout";
			boolean loaded = false;
			URL resourceUrl = getResourceLoader().getResourceUrl(layoutName);
			if(resourceUrl==null) {
				log.warn("unable to load layout for "+this+
						" from "+layoutName+" (cause: resourceUrl == null)");
			} else {
				// On the first activation the flag is passed to the docking manager along with the
				// stream. This stream is not closed here.
				loaded = getDockableViewManager().loadLayoutFrom(resourceUrl.openStream(),firstActivate);
				if(loaded) {
					if(log.isDebugEnabled()) {
						log.debug("successfully loaded layout for "+this+" from "+resourceUrl);
					}
				} else {
					log.warn("unable to load layout for "+this+" from "+resourceUrl);
				}
			}
			if(includeCompositeViews) {
				// TODO add west and east!?
				Views compositeViews = getCompositeViewsWithPersistLayout();
				for(IView view: compositeViews.getViews()) {
					((ICompositeView) view).loadLayout();
				}
			}
			// Only the perspective layout counts for the result. Composite view layouts are loaded
			// without affecting it.
			return loaded;
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			return false;
		}
	}

	/**
	 * Load layout from the specified location.
	 * @param layoutFile the file to load from
	 * @return whether the layout was successfully loaded
	 * @throws IOException
	 */
	@Override
	public boolean loadLayout(File layoutFile)
	throws IOException {
		if (!FileUtils.isReadableFile(layoutFile)) {
			log.warn("unable to load layout for "+this+
					" from file "+layoutFile+", file not found/readable");
			return false;
		}

		// The stream is closed in finally, even when loading throws. An IOException is passed on
		// to the caller.
		FileInputStream stream = new FileInputStream(layoutFile);
		boolean loaded = false;
		try {
			loaded = getDockableViewManager().loadLayoutFrom(stream);
		} finally {
			stream.close();
		}
		if(loaded) {
			if(log.isDebugEnabled()) {
				log.debug("successfully loaded layout for "+this+
						" from "+layoutFile);
			}
			return true;
		}
		log.warn("unable to load layout for "+this+" from "+layoutFile);
		return false;
	}

	@Override
	public void saveLayout(File layoutFile) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("storing layout for " + this + " in " + layoutFile);
		}
		root.saveLayout(layoutFile);
	}

	@Override
	public JLayeredPane getLayeredPane() {
		return root.getDockableViewManager().getLayeredPane();
	}

	@Override
	public DockingManager getDockingManager() {
		return getDockableViewManager().getDockingManager();
	}

	/**
	 * Resets the layout of this perspective and, optionally, of the composite
	 * views that persist their layout.
	 */
	@Override
	public void resetLayout(final boolean includeCompositeViews) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				if(log.isDebugEnabled()) {
					log.debug("resetting layout for "+GenericPerspective.this);
				}
				getDockableViewManager().resetLayout();
				// TODO add west and east!?
				if(includeCompositeViews) {
					Views compositeViews = getCompositeViewsWithPersistLayout();
					for(IView view: compositeViews.getViews()) {
						((ICompositeView) view).resetLayout();
					}
				}
			}
		};
		SwingThreadRunner.invokeLater(runnable);
	}

	@Override
	public DockableViewManager getDockableViewManager() {
		// Before configuration there is no root and this returns null. Callers such as activate
		// would then fail.
		if (root == null)
			return null;
		return root.getDockableViewManager();
	}

	/**
	 * Returns an admministration on the set of views being managed.
	 * @param filter
	 *            an optional filter on the set of views. Via the filter views
	 *            can be excluded from the collect that otherwise would be
	 *            included.
	 * @return an admministration on the views in this perspective.
	 */
	@Override
	public Views collectViews(IViewFilter filter) {
		Views views= new Views();
		// East and west are left out, so views in those areas never appear in collected views.
		floating.collectViews(views, filter);
		root.collectViews(views, filter);
		north.collectViews(views, filter);
		south.collectViews(views, filter);
		return views;
	}

	/**
	 * Returns the view factory this perspective is configured with, or the
	 * application's view factory if none was given.
	 * @return IViewFactory the current ViewFactory
	 */
	@Override
	public IViewFactory getViewFactory() {
		// A perspective built without a factory uses the application's factory.
		return viewFactory!=null?viewFactory:Application.instance().getViewFactory();
	}

	private Views activatedViews = new Views();

	@Override
	public boolean isViewActivated(IView view) {
		// Matches on description, not identity, so any view with an equal description counts as
		// activated.
		return activatedViews.contains(view.getDescription(),false);
	}

	@Override
	public void setViewActivated(IView view, boolean activated) {
		if(activated) {
			log.trace("Activate "+view.getDescription());
			activatedViews.add(view);
		} else {
			log.trace("Deactivate "+view.getDescription());
			activatedViews.remove(view);
		}
	}

	@Override
	public void updateComponentTreeUI() {
		root.updateComponentTreeUI();
		// Iterates over a copy, so views that register or dismiss while their UI updates do not
		// disturb the loop.
		for (IView view : new ArrayList<IView>(floating.getViews())) {
			view.updateComponentTreeUI();
		}
	}

	@Override
	public String getIcon() {
		return icon;
	}

	static String getConfiguredIcon(CfgNode node, ResourceLoader loader) {
		String icon = node.getAttribute("icon",null);
		// Perspectives without an icon attribute get the default application window icon, the same
		// path getDefaultIcon loads.
		return icon==null? "icons/16x16/window_application.png": icon;
	}

	private ResourceLoader getResourceLoader() {
		return getViewFactory().getTranslations().getResourceLoader();
	}

	protected static Icon getDefaultIcon(ResourceLoader loader, Font f) {
		return loader.loadImageIcon("icons/16x16/window_application.png",f);
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof IPerspective) {
			IPerspective that=(IPerspective) obj;
			// Equality depends on the perspective name alone, so two perspectives with the same
			// key are equal; hashCode hashes the same name so both stay consistent. A null name
			// throws here only when the other perspective also returns a null name.
			return that.getPerspectiveName().equals(name);
		}
		return false;
	}

	@Override
	public int hashCode() {
        int result;
        // A null name hashes to 0; this matches equals, which compares names only.
        result = (name != null ? name.hashCode() : 0);
        return result;
	}

	@Override
	public ICompositeView getNorth() {
		return north.getComposite();
	}

	@Override
	public ICompositeView getSouth() {
		return south.getComposite();
	}

	@Override
	public Views getCompositeViewsWithPersistLayout() {
		Views compositeViews = collectViews(new IViewFilter() {

			@Override
			public boolean accepts(IView view) {
				if (view instanceof ICompositeView) {
					ICompositeView compositeView = (ICompositeView) view;
					return compositeView.isPersistLayout();
				}
				return false;
			}
		});
		return compositeViews;
	}

	public static IStatusbar getStatusBar(IPerspective perspective) {
		if(perspective==null) {
			return null;
		}
		ViewDescription statusDesc = new ViewDescription("statusbar", "[any]");
		if (perspective.contains(statusDesc)) {
			IStatusbar statusbar = (IStatusbar) perspective.get(statusDesc);
			return statusbar;
		}
		return null;
	}

	public static AbstractSimpleView getContextBar(IPerspective perspective) {
		if(perspective==null) {
			return null;
		}
		ViewDescription statusDesc = new ViewDescription("contextbar", "[any]");
		if (perspective.contains(statusDesc)) {
			AbstractSimpleView contextbar = (AbstractSimpleView) perspective.get(statusDesc);
			return contextbar;
		}
		return null;
	}

	protected void initGuiContext(CfgNode node)
	throws CfgException {
		face = GuiContext.getFace(getManager(),node.getAttribute("face","desktop"),getPerspectiveName());
		ILocal local = getManager().loadLocal(node);
		// An empty local is ignored, so local stays null rather than holding an empty set.
		if(local!=null && local.size()!=0)
			this.local = local;
	}


	/* ------------------------------------------------------------------
	 * interface IGuiContext
	 * ------------------------------------------------------------------ */

	@Override
	public IGuiManager getManager() {
		return getViewFactory().getGuiManager();
	}

	@Override
	public IFace getFace() {
		return face;
	}

	public ILocal getLocal() {
		return local;
	}

	@Override
	public CfgNode getMenubarNode() {
		return menubarNode;
	}

	@Override
	public CfgNode getMenuNode(String name) {
		// Always reads the non-login configuration, so in development mode extension menus are
		// searched too.
		for(CfgNode node: getPerspectiveCfg(cfgNode,false).getChildren("menu")) {
			if (node.getAttribute("name", "").equals(name)) {
				return node;
			}
		}
		// A missing menu gives an empty node, never null.
		return new ListNode("");
	}
}
