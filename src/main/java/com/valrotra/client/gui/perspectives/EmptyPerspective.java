/*
 * Placeholder perspective named "[empty]" whose single instance is created lazily and replaced
 * after reset. Its constructor builds a small configuration in memory and configures a root
 * composite from it, plus north and south composites that may stay empty. Most view queries,
 * cursor changes and docking access are forwarded to the root. Registration and layout loading,
 * saving and resetting do nothing, and menu nodes are empty. Activation and deactivation only
 * refresh the enabled state of the view menus on the Swing thread.
 */
package com.valrotra.client.gui.perspectives;

import com.valrotra.client.Application;
import com.valrotra.client.gui.ViewMenu;
import com.valrotra.client.gui.ViewsMenu;
import com.valrotra.client.gui.views.DockableViewManager;
import com.valrotra.client.gui.views.ICompositeView;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.IViewFactory;
import com.valrotra.client.gui.views.IViewFilter;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.gui.views.Views;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.ListNode;
import com.jidesoft.docking.DockingManager;

import java.awt.Component;
import java.awt.Cursor;
import java.io.File;
import java.io.IOException;

import javax.swing.JLayeredPane;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

class EmptyPerspective implements IPerspective {
	private static Logger log = Logger.getLogger(EmptyPerspective.class);
	/**
	 * Shared instance, guarded by the class lock in instance and reset. It is null until first
	 * requested and again after reset.
	 */
	private static EmptyPerspective instance;
	/**
	 * Node passed to the last configure call, returned by getCfgNode.
	 */
	private CfgNode cfgNode;
	private ICompositeView root;
	private ICompositeView north;
	private ICompositeView south;

	public static synchronized IPerspective instance() {
		// Created on first request, so construction and its view factory calls happen only then.
		if (instance == null) {
			instance = new EmptyPerspective();
		}
		return instance;
	}

	public static synchronized void reset() {
		if(instance != null)
		{
			// Dismissing before clearing releases the old instance's root, north and south views;
			// the next instance() call builds a new one.
			instance.dismiss();
		}
		instance = null;
	}

	/**
	 * instantiates a new empty perspective
	 */
	private EmptyPerspective() {
		// Builds the tree perspective > empty, with name "[empty]", in memory instead of reading
		// it from the configuration.
		CfgNode perspective = new ListNode("perspective");
		CfgNode empty = new ListNode("empty", perspective);
		empty.setAttribute("name", "[empty]");
		perspective.addChild(empty);
		// The link to the application's perspectives node exists only while configure runs and is
		// cleared right after.
		perspective.setParent(Application.getConfiguration().getChild(
				"perspectives"));
		try {
			configure(perspective);
		} catch (CfgException e) {
			log.error(e.getMessage(), e);
		}
		perspective.setParent(null);
	}

	/* (non-Javadoc)
	 * @see IPerspective#getPerspectiveName()
	 */
	public String getPerspectiveName() {
		return "[empty]";
	}
 
	@Override
	public String getDisplayName() {
		// Empty display name, unlike the perspective name "[empty]".
		return "";
	}
	
	/* (non-Javadoc)
	 * @see IPerspective#activate(IPerspectiveActivationListener)
	 */
	 public void activate(IPerspectiveActivationListener singleActivationListener) {
    // Only the menus' enabled state is refreshed; the listener argument is not notified.
    SwingThreadRunner.invokeLater(new Runnable() {
      public void run() {
        ViewsMenu.updateEnabledState();
        ViewMenu.updateEnabledState();
      }
		});
	}

	/* (non-Javadoc)
	 * @see IPerspective#deactivate()
	 */
	public void deactivate() {
    SwingThreadRunner.invokeLater(new Runnable() {
      public void run() {
        ViewsMenu.updateEnabledState();
        ViewMenu.updateEnabledState();
      }
    });
	}

	/* (non-Javadoc)
	 * @see IPerspective#getPanel()
	 */
	public JPanel getPanel() {
		return root.getContent();
	}

	/* (non-Javadoc)
	 * @see IPerspective#get(ViewDescription)
	 */
	public IView get(ViewDescription viewDesc) {
		return root.get(viewDesc);
	}

	/* (non-Javadoc)
	 * @see IPerspective#contains(ViewDescription)
	 */
	public boolean contains(ViewDescription viewDesc) {
		return root.contains(viewDesc);
	}

	/* (non-Javadoc)
	 * @see IPerspective#show(ViewDescription)
	 */
	public void show(ViewDescription viewDesc) {
		root.show(viewDesc);
	}

	/* (non-Javadoc)
	 * @see IPerspective#setViewCursor(Cursor)
	 */
	public void setViewCursor(final Cursor cursor) {
		// Compares by identity with the predefined wait cursor. Any other cursor object stops the
		// wait cursor on the root content.
		if (cursor == Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)){
			GenericPerspective.startWaitCursor(root.getContent(), cursor);
		}
		else{
			GenericPerspective.stopWaitCursor(root.getContent(), cursor);
		}
	}	
	
	/* (non-Javadoc)
	 * @see IPerspective#register(IView)
	 */
	public void register(IView view) {
		/* not possible */
	}

	/* (non-Javadoc)
	 * @see IPerspective#deregister(IView)
	 */
	public void deregister(IView view) {
		/* not possible */
	}

	/* (non-Javadoc)
	 * @see IPerspective#isRegistered(ViewDescription)
	 */
	public boolean isRegistered(ViewDescription viewDesc) {
		// Covers the case where no root was created because configure failed.
		if (root == null) {
			return false;
		}
		return root.contains(viewDesc);
	}

	public boolean isRegistered(String viewName) {
		// Lookup by view name always reports not registered.
		return false;
	}
	
	/* (non-Javadoc)
	 * @see IPerspective#get(Component)
	 */
	public IView get(Component component) {
		// Only the root's own content panel maps to a view. Any other component, including
		// children of that panel, gives null.
		return component == root.getContent() ? root : null;
	}

	/* (non-Javadoc)
	 * @see IPerspective#dismiss()
	 */
	public void dismiss() {
		// Dismisses the three composites that configure created, root first.
		root.dismiss();
		north.dismiss();
		south.dismiss();
	}

	/* (non-Javadoc)
	 * @see IConfigurable#configure(CfgNode)
	 */
	public void configure(CfgNode node) throws CfgException {
		cfgNode = node;
		// The root composite is built from the given node with the description "[empty].[root]",
		// using the application's view factory.
		root = (ICompositeView)getViewFactory().get(this, null, node, 
				new ViewDescription("composite", "[empty].[root]"));
		// One generated "composite" node with allowEmpty set to true configures both north and
		// south, so both may stay without content.
		ListNode defaultNode = new ListNode("composite");
		defaultNode.setAttribute("allowEmpty", "true");
		north = (ICompositeView)getViewFactory().get(this, null, defaultNode, 
				new ViewDescription("composite", "[empty].[north]"));
		south = (ICompositeView)getViewFactory().get(this, null, defaultNode, 
				new ViewDescription("composite", "[empty].[south]"));
	}

	/* (non-Javadoc)
	 * @see IConfigurable#getCfgNode()
	 */
	public CfgNode getCfgNode() {
		return cfgNode;
	}
	
	/* (non-Javadoc)
	 * @see IPerspective#getComposite()
	 */
	public ICompositeView getComposite() {
		return root;
	}

	/* (non-Javadoc)
	 * @see IPerspective#loadLayout(boolean)
	 */
	public boolean loadLayout(boolean includeCompositeViews) {
		// Returns false to signal that no layout was loaded and defaults apply; the other
		// loadLayout variants below do the same.
		return false;
	}

	public boolean loadLayout(ResourceLoader loader) {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see IPerspective#loadLayout(File)
	 */
	public boolean loadLayout(File file) {
		return false;
	}

	/* (non-Javadoc)
	 * @see IPerspective#getLayeredPane()
	 */
	public JLayeredPane getLayeredPane() {
		return root.getDockableViewManager().getLayeredPane();
	}

	/* (non-Javadoc)
	 * @see IPerspective#getDockableViewManager()
	 */
	public DockableViewManager getDockableViewManager() {
		return root.getDockableViewManager();
	}
	
	/* (non-Javadoc)
	 * @see IPerspective#getDockingManager()
	 */
	public DockingManager getDockingManager() {
		return root.getDockableViewManager().getDockingManager();
	}

	/* (non-Javadoc)
	 * @see IPerspective#resetLayout(boolean)
	 */
	public void resetLayout(boolean includeCompositeViews) {
	}

	/* (non-Javadoc)
	 * @see IPerspective#saveLayout(File)
	 */
	public void saveLayout(File file) throws IOException {
	}
	
	/* (non-Javadoc)
	 * @see IPerspective#collectViews(IViewFilter)
	 */
	public Views collectViews(IViewFilter filter) {
		// Collects from the root only; the north and south composites are not searched.
		Views views = new Views();
		root.collectViews(views, filter);
		return views;
	}

	/* (non-Javadoc)
	 * @see IPerspective#getViewFactory()
	 */
	public IViewFactory getViewFactory() {
		return Application.instance().getViewFactory();
	}

	 /** Liste aller aktiven Views */
    private Views activatedViews = new Views();

	/**
	 * Liefert true, wenn die View aktiviert ist.
	 * @param view Abzufragende View
	 * @return Flag, ob View aktiviert ist
	 */
	public boolean isViewActivated(IView view) {
		// Membership is checked through the view's description, with false passed as
		// Views.contains' second argument.
		return activatedViews.contains(view.getDescription(), false);
	}

	/**
	 * Setzt das Aktivierungsflag der View
	 * @param view View
	 * @param activated true, wenn die View aktiviert ist
	 */
	public void setViewActivated(IView view, boolean activated) {
		if (activated) {
			// Activation adds the view to activatedViews and deactivation removes it;
			// isViewActivated reads that same list.
			activatedViews.add(view);
		} else {
			activatedViews.remove(view);
		}
	}
	
	/* (non-Javadoc)
	 * @see IPerspective#updateComponentTreeUI()
	 */
	public void updateComponentTreeUI() {
		root.updateComponentTreeUI();
	}

	public String getIcon() {
		return "icons/16x16/window_application.png";
	}
	
	@Override
	public ICompositeView getNorth() {
		return north;
	}

	@Override
	public ICompositeView getSouth() {
		return south;
	}
	
	@Override
	public Views getCompositeViewsWithPersistLayout() {
		// The filter keeps only composite views whose isPersistLayout is true, found by searching
		// from the root.
		Views compositeViews = collectViews(new IViewFilter() {
			@Override
			public boolean accepts(IView view) {
				if(view instanceof ICompositeView){
					return ((ICompositeView)view).isPersistLayout();
				}
				return false;
			}
		});
		return compositeViews;
	}
	
	@Override
	public CfgNode getMenubarNode() {
		// A new empty node on each call, so no menu bar or menu entries are configured for this
		// perspective.
		return new ListNode("");
	}

	@Override
	public CfgNode getMenuNode(String name) {
		return new ListNode("");
	}
}
