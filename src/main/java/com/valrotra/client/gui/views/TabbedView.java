/*
 * Hosts child views as tabs in a tabbed pane and adds relation-browsing tabs for a selected entity
 * at runtime. Views added from configuration are recorded as static and survive clearing. Relation
 * tabs are placeholder views whose on-activate commands are cloned per tab and carry the entity
 * handle. Loading, clearing and enabling of relation tabs are queued to the Swing thread through
 * SwingThreadRunner. Programmatic selection changes run with onActivateEnabled off, so
 * stateChanged does not activate views half-way through an update; the callers then re-enable the
 * flag and activate a view themselves. lastConfig decides whether a load reuses the existing
 * placeholders or rebuilds them.
 */
package com.valrotra.client.gui.views;

import com.veltaren.client.kernel.dnd.TabbedTransferHandler;
import com.valrotra.client.Application;
import com.valrotra.client.configuration.RelationBrowserConfig;
import com.valrotra.client.configuration.TabConfig;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.ContextMenu;
import com.valrotra.client.gui.GuiSettings;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.gui.tools.ECSTabbedPane;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.kernel.dnd.EntityTransferHandler;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.translator.Translations;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TooManyListenersException;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

class TabbedView extends AbstractMultipleView implements ChangeListener, ITabbedView
{
	private static Logger log = Logger.getLogger(TabbedView.class);
	public static final String DEFAULT_VIEW_ELEMENT = "defaultView";
	/**
	 * Boolean attribute of the popup menu node; while it is true (the default), the tab context
	 * menu only opens on the enabled tab that holds the current view.
	 */
	public static final String RESTRICT_CHILD_POPUP_TO_CURRENT_VIEW = "restrictChildPopupToCurrentView";
	protected ECSTabbedPane tabs = null;
	/**
	 * Index that stateChanged last acted on; -1 means none. It is reset whenever activation is
	 * disabled, so the first change after re-enabling activates even the same index again.
	 */
	private int lastSelectedTab = -1;
	/**
	 * Gate for stateChanged activation; starts false and is only switched on at the end of
	 * configure.
	 */
	private boolean onActivateEnabled = false;
	protected String relationViewName = "default";
	/**
	 * Maps top-level relation placeholders to their relation config for enableTabs. Each relation
	 * load replaces it with a new map, and sub-tabs are never put in it.
	 */
	Map<IView,  RelationBrowserConfig.RelationTabConfig> viewToRelationTabConfig = new ConcurrentHashMap<IView, RelationBrowserConfig.RelationTabConfig>();

	private EntityTransferHandler entityTransferHandler;

	/**
	 * Every non-placeholder view passed to add ends up here. clearRelationArea skips these views,
	 * and reused relation placeholders are looked up right after them in containedViews.
	 */
	private Views staticViews = new Views();
	private Command showRelationAreaCommand;
	private MouseAdapter popupHandler;
	private ViewDescription defaultView;
	/**
	 * Relation config of the previous load; an equal config reuses the placeholders in place.
	 * clearRelationArea resets it to null.
	 */
	private RelationBrowserConfig lastConfig;

	private boolean restrictChildPopupToCurrentView = true;

	/**
	 * Clearing lastSelectedTab on disable stops a later event for the same index from being
	 * ignored as a repeat.
	 */
	void setOnActivateEnabled(boolean initialized)
	{
		onActivateEnabled = initialized;
		if(!initialized) {
			lastSelectedTab = -1;
		}
	}

	public void configure(CfgNode node) throws CfgException
	{
		// super.configure runs first; popupMenuNode, read just below, is used only once it is
		// non-null.
		super.configure(node);

		if (popupMenuNode != null) {
		   restrictChildPopupToCurrentView = Getter.getBooleanAttribute(popupMenuNode, RESTRICT_CHILD_POPUP_TO_CURRENT_VIEW, restrictChildPopupToCurrentView);
		}
		tabs = ComponentFactory.TABBED.create(this, getLocal(), true);
		int tabbedTabPlacement = GuiSettings.getTabbedTabPlacement();
		tabs.setTabPlacement(tabbedTabPlacement);
		
		// Extra west and south insets apply only when this view is nested inside another tabbed
		// view; otherwise both are 0.
		boolean isContainedInTabbed = ViewUtils.getParentView(this) instanceof ITabbedView;
		int leftOffset = isContainedInTabbed 
				? GuiGetter.getInt(this, getLocal(), "tabbed-content-offset-west-tabbed")
				: 0;
		int bottomOffset = isContainedInTabbed 
				? GuiGetter.getInt(this, getLocal(), "tabbed-content-offset-south-tabbed")
				: 0;
		
		// createEmptyBorder takes top, left, bottom, right. With tabs at the bottom, the south
		// offset moves to the top and the fixed 5-pixel gap moves to the tab side. Example: BOTTOM
		// with offsets 3 and 2 gives top 3, left 2, bottom 5.
		if(tabbedTabPlacement == JTabbedPane.BOTTOM) {
			tabs.setBorder(BorderFactory.createEmptyBorder(bottomOffset, leftOffset, 5, 0));
		} else {
			tabs.setBorder(BorderFactory.createEmptyBorder(5, leftOffset, bottomOffset, 0));
		}
		
		tabs.setOpaque(true);
		tabs.addChangeListener(this);
		// Returns null, so no menu opens, when the click misses every tab, the tab has no view, or
		// there is no current view. With the restriction on, it also returns null for a disabled
		// tab or a tab other than the current one. A placeholder is replaced by the view it wraps,
		// and an empty placeholder gives no menu.
		popupHandler = new MultipleViewPopupHandler(this) {
			@Override
			protected ContextMenu getViewContextMenu(MouseEvent evt) {
				int index = tabs.indexAtLocation(evt.getX(), evt.getY());
				if (index == -1) {
					log.debug("getViewContextMenu ::: tab index = -1");
					return null;
				}
				String title = tabs.getTitleAt(index);
				IView currentView = getCurrentView();
				IView viewAtTab = getView(tabs.getComponentAt(index));
				if (viewAtTab == null || currentView == null) {
					log.debug("processMouseEvent ::: no view found for tab " + index + " (" + title + ") or current view is null ::: " + viewAtTab + " ::: " + currentView);
					return null;
				}
				if (!tabs.isEnabledAt(index) && restrictChildPopupToCurrentView) {
					log.debug("processMouseEvent ::: tab " + index + " (" + title + ") is disabled ::: " + viewAtTab + " ::: " + currentView);
					return null;
				}
				if (viewAtTab != currentView && restrictChildPopupToCurrentView) {
					log.debug("processMouseEvent ::: tab " + index + " (" + title + ") doesn't contain current view ::: " + viewAtTab + " ::: " + currentView);
					return null;
				}
				if (viewAtTab instanceof IPlaceholderView) {
					viewAtTab = ((IPlaceholderView)viewAtTab).getView();
					if (viewAtTab == null) {
						log.debug("processMouseEvent ::: empty placeholder at tab " + index + " (" + title + ") ::: " + viewAtTab);
						return null;
					}
				}
				return super.getViewContextMenu(viewAtTab);
			}
		};
		tabs.addMouseListener(popupHandler);
		// Outline views get no drop handling; dismiss only unregisters the handler when it was
		// created here.
		if(! isOutline()) {
			entityTransferHandler = new TabbedTransferHandler (tabs, this);
			getContent().setTransferHandler (entityTransferHandler);
			try {
				// The drop target may refuse a further listener; that is logged and configuration
				// goes on without it.
				getContent().getDropTarget().addDropTargetListener (entityTransferHandler);
			} catch (TooManyListenersException e) {
				log.error(e.getMessage(), e);
			}
		}

		getContent().add(tabs);
		tabs.addMouseListener(getViewBackgroundMouseHandler());
		// Content is loaded while onActivateEnabled is still false, so tab changes during loading
		// do not run executeOnActivate.
		loadContent(node);
		setOnActivateEnabled(true);

		relationViewName = node.getAttribute("relationview", "default");
		// The default view must be one of the static views, or a CfgException names it. Showing it
		// is queued after any tab insertions that add has already queued.
		if(node.hasChild(DEFAULT_VIEW_ELEMENT)) {
			CfgNode child = node.getChild(DEFAULT_VIEW_ELEMENT);
			defaultView = ViewDescription.load(child);
			if(!staticViews.contains(defaultView)) {
				throw new CfgException(child,"Required view (" + defaultView + ") not contained in " + this);
			}
			Runnable runnable = new Runnable() {
				public void run() {
					show(getDefaultView().getDescription());
				}
			};
    		SwingThreadRunner.invokeLater(runnable);
		}
		getContent().setBackground(GuiGetter.getColor(this, getLocal(), "view-decoration-background"));
	}

	/**
	 * Listeners are detached before super.dismiss; the drop listener is removed only if it was
	 * registered.
	 */
	public void dismiss() {
		if (entityTransferHandler != null) {
			getContent().getDropTarget().removeDropTargetListener (entityTransferHandler);
			getContent().setTransferHandler (null);
			entityTransferHandler = null;
		}
		tabs.removeChangeListener(this);
		tabs.removeMouseListener(popupHandler);
		super.dismiss();
	}

	protected TabbedView(IView parent, ViewDescription description) {
		super(parent, description);
	}

	public TabbedView(String name) {
		this(null, name);
	}

	public TabbedView(IView parent, String name) {
		this(parent, new ViewDescription("tabbed", name));
	}

	@Override
	public void remove(IView view)
	{
		dismissChildView(view);
	}

	/**
	 * Returns a new list, so dismissing views during clearRelationArea does not change the list
	 * being checked.
	 */
	public List<IView> getIgnoredViews()
	{
		return new ArrayList<IView>(staticViews.getViews());
	}

	/**
	 * Non-placeholder views are recorded as static before the duplicate check. A view whose
	 * description is already contained is logged and not added again. The view is registered at
	 * once, but its tab is inserted later on the Swing thread; updateDisplay then applies the
	 * child's own title, icon and tooltip.
	 */
	@Override
	public void add(final IView view, final String name, final Icon icon, final String desc)
	{
		if (!(view instanceof IPlaceholderView)) {
			staticViews.add(view);
		}
		final String description = Translations.get(desc);
		if (getViews().contains(view.getDescription())) {
			log.error("TabbedView.add ==> already containing tab for:" + view.getDescription());
			return;
		}
		addView(view);
		SwingThreadRunner.invokeLater (new Runnable() {
			public void run() {
				if (icon != null)
			   		tabs.addTab(name, icon, view.getContent(), ComponentFactory.getCleanToolTip(description));
				else
			   		tabs.addTab(name, null, view.getContent(), ComponentFactory.getCleanToolTip(description));
				updateDisplay(view);
			}
		});
	}

	/**
	 * Maps the selected tab's component back to its view; null when no tab is selected.
	 */
	public IView getCurrentView()
	{
		if (tabs.getSelectedIndex() == -1)
			return null;
		return getView(tabs.getComponentAt(tabs.getSelectedIndex()));
	}
	/**
	 * Returns early for a child that is not contained, has another parent, or has no tab yet
	 * (index -1 while its insertion is still queued). The title changes only for a non-empty
	 * display and the icon only for a non-null one, but the tooltip is always replaced.
	 */
	@Override
	public void updateDisplay(IView child)
	{
		if (!contains(child.getDescription())) {
			return;
		}
		if (child.getParent() != this) {
			return;
		}
		int index = getIndexOf(child);
		if(index == -1) {
			return;
		}
		String display = child.getDisplay();
		if(display != null && !display.equals("")) {
			tabs.setTitleAt(index, display);
		}

		Icon icon = child.getSmallIcon();
		if (icon != null) {
			tabs.setIconAt(index, icon);
		}
		String text = child.getContext().getToolTipText();
		tabs.setToolTipTextAt(index, ComponentFactory.getCleanToolTip(text));
	}

	public boolean isDndHandlerForChildren() {
		return false;
	}
	
	/**
	 * The command bar is updated on every change, even while activation is gated. Activation also
	 * needs the current perspective to be this view's perspective and a selected index different
	 * from the last one handled. Example: a programmatic selection of tab 2 with the gate off does
	 * nothing; after re-enabling, lastSelectedTab is -1, so the next change to 2 activates.
	 */
	public void stateChanged(ChangeEvent e) {
		updateCommandBar();

		if(!onActivateEnabled) {
			return;
		}

		ViewUtils.activateEnclosingDockable(this);

		if(Application.instance().getCurrentPerspectiveName() == null) {
			return;
		}

		if(!Application.instance().getCurrentPerspectiveName().equals(getPerspective().getPerspectiveName())) {
			return;
		}

		int selectedTab = tabs.getSelectedIndex();
		if(selectedTab == lastSelectedTab) {
			return;
		}
		lastSelectedTab = selectedTab;
		// The new index, including -1, is stored before this return, so a later selection of a
		// real tab counts as a change.
		if(selectedTab == -1) {   //No tab selected
			return;
		}
		IView view = getCurrentView();
		if (view != null) {
			// The view is always shown, but its on-activate commands run only when it is visible
			// to the user.
			view.show(view.getDescription());
			if(view.isVisibleForUser())
			{
				view.executeOnActivate();
			}
			else
			{
				log.debug("Tab activation disabled because view.isVisibleForUser() == false");
			}
		}
	}

	public void activateChildren()
	{
		IView currentView = getCurrentView();
		if (currentView != null)
			currentView.executeOnActivate();
	}

	/**
	 * Selecting the content fires stateChanged, which performs any activation.
	 */
	public void showContainedView(final IView view)
	{
		if (log.isDebugEnabled())
			log.debug("showing tab for " + view + " in " + this);
		synchronized (this)
		{
			tabs.setSelectedComponent(view.getContent());
		}
	}

	/**
	 * Removing the selected tab moves the selection to another tab; the gate keeps that neighbour
	 * from being activated.
	 */
	public void removeContent(final IView view)
	{
		SwingThreadRunner.invokeLater(new Runnable()
		{
			public void run()
			{
				setOnActivateEnabled(false);
				tabs.remove(view.getContent());
				setOnActivateEnabled(true);
			}

		});
	}

	public int getTabIndexForView(IView view)
	{
		return getIndexOf(view);
	}

	/**
	 * With the setting "disable-empty-relation-tabs" on (default true), the Swing tab state
	 * changes. Otherwise the tab stays clickable and the state goes to a client property keyed by
	 * index, e.g. "enabled-3" for tab 3.
	 */
	public void setEnabledAt(int index, boolean enabled)
	{
		if(Application.instance().getBooleanSetting("disable-empty-relation-tabs", true)) {
			tabs.setEnabledAt(index, enabled);
		} else {
			tabs.putClientProperty("enabled-" + index, enabled);
		}
	}

	public void removeBorder()
	{
		tabs.setBorder(null);
	}

	/**
	 * The handle is dropped at once, while the clearing itself is queued.
	 */
	public void clearRelationArea()
	{
		clearRelationArea(true);
		relationHandle = null;
	}

	/**
	 * Queued on the Swing thread. Every non-static view is dismissed with activation gated. If a
	 * dismissed view, or the view inside a dismissed placeholder, owns the current selection's
	 * entity view, the selection is cleared at the end after waiting for pending Swing updates.
	 */
	protected void clearRelationArea(final boolean handleTabActivation)
	{
		if (GuiSettings.isDebugTabbedRelations() && log.isDebugEnabled()){
			log.debug("clearRelationArea ::: handleTabActivation = " + handleTabActivation + " ::: " + this);
		}
		Runnable relationAreaCleaner = new Runnable() {
			public void run() {
				lastConfig = null;
				setOnActivateEnabled(false);

				List<IView> ignoreViews = getIgnoredViews();
				IView lastView = getCurrentView();
				boolean lastViewWasStatic = lastView != null && staticViews.contains(lastView.getDescription());
				Collection<IView> views = getViews().getViews();

				ViewDescription selViewDesc = null;
				EntitySelection selection = SelectionContext.getInstance().getSelection();
				if (!selection.isEmpty()) {
					selViewDesc = selection.getSelection().getEntityView() == null ? null : selection.getSelection().getEntityView().getDescription();
				}
				boolean clearSelection = false;
				for (IView view : views) {
					if(ignoreViews.contains(view)){
						if (GuiSettings.isDebugTabbedRelations() && log.isDebugEnabled()){
							log.debug("clearRelationArea ::: ignore  " + view);
						}
						continue;
					}
					if (GuiSettings.isDebugTabbedRelations() && log.isDebugEnabled()){
						log.debug("clearRelationArea ::: dismiss " + view);
					}
					IView actualView = view instanceof IPlaceholderView ? ((IPlaceholderView)view).getView() : view;
					if (actualView != null && actualView.getDescription().equals(selViewDesc)) {
						clearSelection = true;
					}
					dismissChildView(view);
				}
				// The static tab is reselected while the gate is still off, so it is activated
				// only once, by the branch below.
				if(handleTabActivation && lastView != null && lastViewWasStatic) {
					restoreLastView(lastView);
				}
				setOnActivateEnabled(true);

				// A dynamic last tab is gone now, so the default view takes over; otherwise the
				// still-current view is activated again.
				if (handleTabActivation && lastView != null && !lastViewWasStatic) {
					showAndActivateDefaultView(false);
				} else if (handleTabActivation && getCurrentView() != null) {
					getCurrentView().executeOnActivate();
				}

				if (clearSelection) {
					SwingThreadRunner.waitForSwingUpdate();
					SelectionContext.getInstance().unselectAll();
				}
			}
		};
		SwingThreadRunner.invokeLater(relationAreaCleaner);
	}

	/**
	 * getIndexOf returns -1 for a view no longer in the pane, and JTabbedPane treats index -1 as
	 * clearing the selection.
	 */
	private void restoreLastView(IView lastView)
	{
	        tabs.setSelectedIndex(getIndexOf(lastView));
	}

	/**
	 * activateTab -1 selects a top-level load with no sub-tab to preselect.
	 */
	public void loadRelationTabs(RelationBrowserConfig config, final EntityHandle handle, boolean disableOnRelatedClick) throws CfgException
	{
		loadRelationTabs(config, handle, disableOnRelatedClick, -1);
	}

	/**
	 * Recorded on every load, even for outline views, which load no tabs; getRelationSourceHandle
	 * returns it.
	 */
	EntityHandle relationHandle = null;
	public void loadRelationTabs(RelationBrowserConfig config, final EntityHandle handle, boolean disableOnRelatedClick, int activateTab) throws CfgException
	{
		relationHandle = handle;
		if(isOutline()) {
			return;
		}
		if(activateTab == -1)
		{
			loadTopLevelRelationTabs(config, handle, disableOnRelatedClick);
		}
		else
		{
			loadSubRelationTabs(config, handle, disableOnRelatedClick, activateTab);
		}
	}

	/**
	 * Queued on the Swing thread. With the same config as last time, placeholders are reloaded in
	 * place and the previous tab is reactivated. If that tab was dynamic, the sub-tab index
	 * selected inside its wrapped tabbed view is passed on as "activateTab". Any other config
	 * clears the relation area first, and the default view is activated afterwards.
	 */
	private void loadTopLevelRelationTabs(final RelationBrowserConfig config, final EntityHandle handle, final boolean disableOnRelatedClick) throws CfgException
	{
		if (GuiSettings.isDebugTabbedRelations() && log.isDebugEnabled()){
			log.debug("loadTopLevelRelationTabs");
		}
		SwingThreadRunner.invokeLater(new Runnable()
		{
			@Override
			public void run() {
				viewToRelationTabConfig = new ConcurrentHashMap<IView, RelationBrowserConfig.RelationTabConfig>();
								
				boolean sameRelationConfig = lastConfig != null && lastConfig.equals(config);
								
				IView lastView = getCurrentView();
				int lastIndex = tabs.getSelectedIndex();
				int lastSubIndex = -1;
				boolean lastViewWasStatic = lastView != null && staticViews.contains(lastView.getDescription());
				boolean reactivateLastView = lastViewWasStatic || sameRelationConfig;
				if(lastView != null && reactivateLastView && ! lastViewWasStatic) {
					IView lastRealView = ((IPlaceholderView) lastView).getView();
					ITabbedView lastTabbed = lastRealView instanceof ITabbedView ? (ITabbedView) lastRealView : null;
					if(lastTabbed != null) {
						IView lastSubView = lastTabbed.getCurrentView();
						if(lastSubView != null) {
							lastSubIndex = lastTabbed.getIndexOf(lastSubView);
						}
					}
				}
				if(!sameRelationConfig) {
					clearRelationArea(false);
				}
				lastConfig = config;
				setOnActivateEnabled(false);
				try {
					loadRelationTabs(handle, config, sameRelationConfig, disableOnRelatedClick, lastSubIndex);
					if(reactivateLastView && lastViewWasStatic) {
						restoreLastView(lastView);
					}
					setOnActivateEnabled(true);
					if(reactivateLastView) {
						if(! lastViewWasStatic) {
							// The dynamic tab is reactivated by its old position in
							// containedViews, relying on reused placeholders keeping their places.
							showAndActivateView(containedViews.get(lastIndex), true);
						}
					} else {
						showAndActivateDefaultView(true);
					}
				} catch (CfgException e) {
					log.error("Error during loading of relation tabs", e);
				} finally {
					// Re-enables activation even when loading throws a CfgException.
					setOnActivateEnabled(true);
				}
			}
		});
	}


	/**
	 * Same reuse rule as the top-level load, but afterwards the given tab index is always selected
	 * with the gate off and then activated explicitly.
	 */
	private void loadSubRelationTabs(final RelationBrowserConfig config, final EntityHandle handle, final boolean disableOnRelatedClick, final int activateTab) throws CfgException
	{
		if (GuiSettings.isDebugTabbedRelations() && log.isDebugEnabled()){
			log.debug("loadSubRelationTabs");
		}
		SwingThreadRunner.invokeLater(new Runnable()
		{
			@Override
			public void run() {
				viewToRelationTabConfig = new ConcurrentHashMap<IView, RelationBrowserConfig.RelationTabConfig>();
				boolean sameRelationConfig = lastConfig != null && lastConfig.equals(config);
				if(!sameRelationConfig) {
					clearRelationArea(false);
				}
				lastConfig = config;
				setOnActivateEnabled(false);
				try {
					loadRelationTabs(handle, config, sameRelationConfig, disableOnRelatedClick, -1);
					tabs.setSelectedIndex(activateTab);
					setOnActivateEnabled(true);
					showAndActivateView(containedViews.get(activateTab), true);
				} catch (CfgException e) {
					log.error("Error during loading of relation tabs", e);
				} finally {
					setOnActivateEnabled(true);
				}
			}
		});
	}

	/**
	 * When reusing, placeholder i is found at staticViews.size() + i, because relation tabs follow
	 * the static ones in config order. Example: 2 static views and relation tab 1 give
	 * containedViews.get(3). Sub-tabs are left out of the map, so enableTabs never changes them.
	 */
	private void loadRelationTabs(EntityHandle selection, RelationBrowserConfig config, boolean reusePlaceholder, boolean disableOnRelatedClick, int lastSubIndex) throws CfgException
	{	
		for(int i = 0; i < config.getTabNames().length; i++) {
			String tabName = config.getTabNames()[i];
			TabConfig tabConfig = config.getTabConfig(tabName); 
			IPlaceholderView placeholder;
			IPlaceholderView current = ! reusePlaceholder ? null : (IPlaceholderView) containedViews.get( staticViews.size() + i );
			placeholder = loadRelationTab(tabConfig, tabName, selection, config, disableOnRelatedClick, current, lastSubIndex);
			if (!config.isSubTab(tabName)) {
				viewToRelationTabConfig.put(placeholder, config.getRelationTabCfg(tabName));
			}
		}
	}

	/**
	 * forceActivationOnStatic applies only to the static default; with no static views, the first
	 * contained view is always forced.
	 */
	private void showAndActivateDefaultView(boolean forceActivationOnStatic)
	{
		if(staticViews.size() != 0) {
			showAndActivateView(getDefaultView(), forceActivationOnStatic);
		} else if(containedViews.size() != 0) {
			showAndActivateView(containedViews.get(0), true);
		}
	}

	/**
	 * Without a configured defaultView, the first static view is the default.
	 */
	private IView getDefaultView()
	{
		return defaultView == null ? staticViews.get(0) : staticViews.get(defaultView);
	}

	/**
	 * Does nothing while this view is hidden from the user. An unforced call also does nothing
	 * when the target is already current; otherwise show and activation are queued.
	 */
	private void showAndActivateView(final IView newView, boolean forceActivate)
	{
		if(isVisibleForUser() && (forceActivate || newView != getCurrentView())) {
			Runnable runnable = new Runnable() {
				public void run() {
					show(newView.getDescription());
					newView.executeOnActivate();
				}
			};
			SwingThreadRunner.invokeLater(runnable);
		}
	}

	/**
	 * Static, so all instances share it. It gives each new placeholder a unique suffix, e.g. tab
	 * "notes" with counter 7 becomes "notes:7" and the counter moves to 8.
	 */
	private static long counter = 0;
	/**
	 * A reused placeholder is cleared and keeps its indexed name, taken from the part after the
	 * last "|" of its description name (e.g. "main|notes:7" gives "notes:7"). Each on-activate
	 * command is cloned and given the handle, tab names, relation view and config, and its target
	 * is set to this placeholder. Only new placeholders are added to the pane.
	 */
	private IPlaceholderView loadRelationTab(TabConfig tabConfig, String tabName, EntityHandle handle, RelationBrowserConfig config, boolean disableOnRelatedClick, IPlaceholderView current, int subindex) throws CfgException
	{

		if (GuiSettings.isDebugTabbedRelations() && log.isDebugEnabled()){
			log.debug("loadRelationTab ::: " + tabName);
		}

		String indexedTabName;
		IPlaceholderView placeholder;

		if(current == null) {
			indexedTabName = tabName + ":" + (counter++);
			placeholder = getPlaceholder(tabName, indexedTabName, tabConfig);
		} else {
			current.clearView();
			indexedTabName = StringUtils.getLastComponent(current.getDescription().getName(), "|");
			placeholder = current;
		}

		List<Command> onActivate = tabConfig.getOnActivateCommands();
		Command[] commands = new Command[onActivate.size()];
		for (int i = 0; i < onActivate.size(); i++) {
			Command getRelated = onActivate.get(i).cloneCommand(false);
			CommandParameter params = getRelated.getParameter(handle);
			params.setParameter("indexedtabname", indexedTabName);
			params.setBooleanParameter("disableOnRelatedClick", disableOnRelatedClick);
			params.setParameter("relation", tabName);
			params.setParameter("relationview", getRelationViewName());
			if(subindex != -1) {
				params.setParameter("activateTab", Integer.toString(subindex));
			}
			if (config != null)
				params.setParameter("relationBrowserConfig", config);
			getRelated.getConfiguration().setTargetDescription(placeholder.getDescription());
			params.setDestinationHandle(handle);
			params.setSourceHandles(new EntitySelection(handle));
			commands[i] = getRelated;
		}
		placeholder.setOnActivateCommands(commands);

		// Icons are sized to the font height minus 2, e.g. a 16-pixel line height gives 14-pixel
		// icons. Under-construction tabs carry display and icon on the placeholder itself and use
		// the single-argument add.
		boolean underConstruction = tabConfig.getTabElement() != null &&
				Getter.getBooleanAttribute(tabConfig.getTabElement(), "underConstruction", false);
		int iconHeight = GuiTools.getFontMetrics(tabs.getFont()).getHeight() - 2;
		ImageIcon tabConfigIcon = tabConfig.getIcon(iconHeight,ComponentFactory.isDarkTheme(tabs));
		String tabConfigDisplay = Translations.getTranslator().translateWithWarning(tabName,"relation tab name");

		placeholder.getContext().setUnderConstruction(underConstruction);
		if (underConstruction) {
			placeholder.setDisplay(tabConfigDisplay);
			placeholder.setSmallIcon(tabConfigIcon);
			if(current == null) {
				add(placeholder);
			}
		} else if(current == null) {
			add(placeholder, tabConfigDisplay, tabConfigIcon, tabConfig.getDescription());
		}
		return placeholder;
	}
	
	/**
	 * Placeholder names are "<this view's name>|<indexed tab name>". A placeholder with that name
	 * already in the perspective is reused with a warning; otherwise the view factory creates one
	 * with this view as parent. The check on the plain name only logs.
	 */
	private IPlaceholderView getPlaceholder(String tabName, String indexedTabName, TabConfig tabConfig) throws CfgException {
		IPerspective perspective = getPerspective();
		ViewDescription simpleViewDescription = new ViewDescription("placeholder", getDescription().getName() + "|" + tabName);
		ViewDescription indexedViewDescription = new ViewDescription("placeholder", getDescription().getName() + "|" + indexedTabName);
		if(GuiSettings.isDebugTabbedRelations() && log.isDebugEnabled()
				&& perspective.contains(simpleViewDescription)) {
			log.debug("loadRelationTab ::: simple description ::: " + simpleViewDescription + " already contained in " + perspective);
		}
		IPlaceholderView placeholder = null;
		if (perspective.contains(indexedViewDescription)) {
			log.warn(indexedViewDescription + " already contained in " + perspective);
			placeholder = (IPlaceholderView)perspective.get(indexedViewDescription);
		}
		if (placeholder == null) {
			IViewFactory viewFactory = Application.instance().getViewFactory();
			placeholder = (IPlaceholderView)viewFactory.get(getPerspective(), this, tabConfig.getTabElement(), indexedViewDescription);
		}
		return placeholder;
	}

	/**
	 * Queued on the Swing thread. Tabs no longer in the pane are skipped. A tab is enabled when
	 * this is an outline view or its config has no lookahead. Otherwise it needs any role state
	 * equal to Boolean.TRUE or "true", or any available additional command. Example: roles a and b
	 * with states false and "true" enable the tab.
	 */
	public void enableTabs(final Map<String,Serializable> rolesEnabledStates, final EntitySelection selection, final String perpective)
	{
		SwingThreadRunner.invokeLater(new Runnable()
		{
			@Override
			public void run() {
				if (GuiSettings.isDebugTabbedRelations() && log.isDebugEnabled()){
					log.debug("enableTabs");
				}
				Iterator<IView> it = viewToRelationTabConfig.keySet().iterator();
				while (it.hasNext()) {
					IView panel = it.next();
					int index = getIndexOf(panel);
					if (index < 0) {
						continue;
					}

					RelationBrowserConfig.RelationTabConfig config = viewToRelationTabConfig.get(panel);
					String[] roles = config.getRoles();
					boolean enabled = false;
					if(isOutline() || ! config.isRetrieveLookahead()) {
						enabled = true;
					} else {
						for(String role : roles) {
							Object enabledState = rolesEnabledStates.get(role);
							if(Boolean.TRUE.equals(enabledState)) {
								enabled = true;
							} else if("true".equals(enabledState))
							{
								enabled = true;
							}
						}
						Command[] comands = config.getAdditionalCommands(selection, perpective);
						for (Command command : comands)
						{
							if(command.isAvailable())
							{
								enabled = true;
							}
						}
					}
					setEnabledAt(index, enabled);					
				}
			}
		});
	}

	public String getRelationViewName()
	{
		return relationViewName;
	}

	public void setRelationViewName(String relationViewName)
	{
		this.relationViewName = relationViewName;
	}

	/**
	 * Matching ignores case; an unrecognised value falls back to the top.
	 */
	public void setTabPlacement(String placement)
	{
		int tabPlacement = JTabbedPane.TOP;
		if(placement.equalsIgnoreCase("north")) tabPlacement = JTabbedPane.TOP;
		if(placement.equalsIgnoreCase("south")) tabPlacement = JTabbedPane.BOTTOM;
		if(placement.equalsIgnoreCase("west"))	tabPlacement = JTabbedPane.LEFT;
		if(placement.equalsIgnoreCase("east")) tabPlacement = JTabbedPane.RIGHT;
		tabs.setTabPlacement(tabPlacement);
	}

	/**
	 * Stored as a client property on the pane, left for the look and feel to read.
	 */
	public void setEmbeddedTabs(boolean embedd)
	{
		
		tabs.putClientProperty("jgoodies.embeddedTabs", embedd);
	}

	//Move tab one position to the left and select it.
	public void moveLeft(IView view) {
		int index = getIndexOf(view);
		if((index != -1) && (index>0)) {
			String title = tabs.getTitleAt(index);
			Icon icon = tabs.getIconAt(index);
			String toolTipText = tabs.getToolTipTextAt(index);
			JPanel panel = (JPanel) tabs.getComponentAt(index);
			tabs.remove(index);
			tabs.insertTab(title, icon, panel, toolTipText, index-1);
			tabs.setSelectedIndex(index-1);
		}
	}

	/**
	 * Does nothing for the last tab or a view not in the pane.
	 */
	public void moveRight(IView view) {
		int index = getIndexOf(view);
		if((index != -1) && (index<tabs.getTabCount()-1)) {
			String title = tabs.getTitleAt(index);
			Icon icon = tabs.getIconAt(index);
			String toolTipText = tabs.getToolTipTextAt(index);
			JPanel panel = (JPanel) tabs.getComponentAt(index);
			tabs.remove(index);
			tabs.insertTab(title, icon, panel, toolTipText, index+1);
			tabs.setSelectedIndex(index+1);
		}
	}

	//Get the visible (by the user) left tab of the given tab
	public IView getLeft(IView view) {
		int index = getIndexOf(view);
		if((index == -1) || (index<1)) {
			return null;
		}
		return getView(tabs.getComponentAt(index-1));
	}

	//Get the visible (by the user) right tab of the given tab
	public IView getRight(IView view) {
		int index = getIndexOf(view);
		if((index == -1) || (index>=tabs.getTabCount()-1)) {
			return null;
		}
		return getView(tabs.getComponentAt(index+1));
	}

	public void setShowRelationAreaCommand(Command command)
	{
		showRelationAreaCommand = command;
	}

	/**
	 * Linear search comparing each tab's component with the view's content; -1 when the view has
	 * no tab, e.g. while its insertion is still queued.
	 */
	public int getIndexOf(IView view)
	{
		for(int i = 0; i < tabs.getTabCount(); i++) {
			//	Check if the parameter components content is equals to the tabbed pane tab component
			if(tabs.getComponentAt(i).equals(view.getContent())) {			
				return i;
			}
		}
		return -1;
	}

	public Command getShowRelationAreaCommand()
	{
		return showRelationAreaCommand;
	}

	/**
	 * A view counts as dynamic when staticViews does not contain its description.
	 */
	public boolean isDynamic(IView view)
	{
		return !staticViews.contains(view.getDescription(), true);
	}

	public EntityHandle getRelationSourceHandle()
	{
		return relationHandle;
	}


	/**
	 * Like setEnabledAt, but the client-property branch also invalidates and repaints, so the new
	 * state shows at once.
	 */
	public void setTabEnabled(int tabIndex, final boolean enabled)
	{
		if(Application.instance().getBooleanSetting("disable-empty-relation-tabs", true)) {
			tabs.setEnabledAt(tabIndex, enabled);
		} else {
			tabs.putClientProperty("enabled-" + tabIndex, enabled);
			tabs.invalidate();
			tabs.repaint();
		}		
	}

	@Override
	public void clearContent(EntitySelection newSelection,
			EntitySelection oldSelection) {
		// The superclass clears first; then the relation tabs are cleared and the relation handle
		// is dropped.
		super.clearContent(newSelection, oldSelection);
		clearRelationArea();
	}

	@Override
	protected boolean isUpdateContentBorder() {
		return true;
	}

	/**
	 * Acts only when the docking setting is on, and passes along whether any tab is present.
	 */
	@Override
	protected void updateContentBorder() {
		if(GuiSettings.isDockingAdjustTabbedWhenTabDocked()) {
			boolean displaysTabs = tabs.getTabCount() != 0;
			ViewUtils.updateBorderAccordingToDockingState(this, displaysTabs, tabs, tabs);
		}
	}

	/**
	 * The title bar needs the superclass's consent plus either a title to show or a top icon bar.
	 */
	@Override
	public boolean isShowViewTitleBar() {
		return super.isShowViewTitleBar() && (isShowViewTitle() || hasTopIconbar());
	}
}
