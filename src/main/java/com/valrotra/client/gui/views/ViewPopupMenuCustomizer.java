/*
 * Customizes the JIDE docking popup menu shown for a dockable frame. For a frame with a known view
 * it clears the default entries of a floating view, then moves the view's context-menu entries
 * into the popup, at the top or bottom as configured. In every case it then styles the whole popup
 * with the composite's menu settings. The static getContextMenuNode builds that context menu's
 * configuration by merging the view's own popupmenu node with a per-type default, plus extension
 * nodes in development mode.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.Application;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.ContextMenu;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.ListNode;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.docking.PopupMenuCustomizer;

import java.awt.Component;
import java.lang.ref.WeakReference;
import java.util.Collection;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

public class ViewPopupMenuCustomizer implements PopupMenuCustomizer {
	private static final String IN_DOCKING_MENU = "inDockingMenu";

	/**
	 * Weak reference: getComposite returns null once the composite has been collected.
	 */
	private WeakReference<ICompositeView> composite;
	static final String APPEND_TO_DEFAULT = "appendToDefault";

	public ViewPopupMenuCustomizer(DockableViewManager dockableViewManager) {
		setComposite(dockableViewManager.getComposite());
	}

	private static IView getView(DockableFrame dockableFrame) {
		return DockableViewManager.get(dockableFrame);
	}

	/**
	 * @see com.jidesoft.docking.PopupMenuCustomizer#customizePopupMenu(javax.swing.JPopupMenu, com.jidesoft.docking.DockingManager, com.jidesoft.docking.DockableFrame, boolean)
	 */
	public void customizePopupMenu(JPopupMenu popupMenu, DockingManager dockingManager, DockableFrame dockableFrame, boolean onTab) {
		IView view = getView(dockableFrame);
		// A frame with no registered view keeps the default entries but still gets the border and
		// configuration below.
		if (view != null) {
			if (view.isFloating()) {
				// strip the default popup menu
				popupMenu.removeAll();
			}
			addViewMenu(popupMenu, view);
		}
		popupMenu.setBorder(ComponentFactory.MENU.createBorder());

		ComponentFactory.MENU.configureRecursive(popupMenu, getComposite(), getComposite().getLocal(), "contextmenu");
	}
	private void addViewMenu(JPopupMenu popupMenu, IView view) {
		CfgNode node = view.getContextMenuNode();
		if (node == null) {
			return;
		}
		// Setting inDockingMenu to false keeps the view's entries out of this popup; the default
		// is true.
		if (!Getter.getBooleanAttribute(node, IN_DOCKING_MENU, true)) {
			return;
		}

		boolean onTop = Getter.getBooleanAttribute(node, "onTop", true);
		JMenu contextMenu = getViewMenu(view);
		if(contextMenu==null) {
			// give up here. we will get no view specific menu
			return;
		}
		Component[] components = contextMenu.getPopupMenu().getComponents(); // keep the entries before clearing the view menu
		contextMenu.removeAll(); // remove them from the view menu to display it in the popup menu
		if (onTop) {
			// The separator is inserted first and the entries are then pushed in front of it. For
			// example, popup [X] with entries [A, sep, B] becomes [S, X], then [B, S, X], then
			// [S', B, S, X], then [A, S', B, S, X]; inserting in reverse keeps the original order.
			if (popupMenu.getComponentCount() != 0) {
				popupMenu.add(createSeparator(), 0);
			}

			for (int i = components.length - 1; i >= 0; i--) {
				Component comp = components[i];
				// Each separator entry is replaced by a new JPopupMenu.Separator instead of being
				// moved.
				popupMenu.add((comp instanceof JSeparator) ? createSeparator() : comp, 0);
			}
		}
		else {
			// Bottom placement appends the entries in order, adding a leading separator only when
			// the popup already has entries.
			if (popupMenu.getComponentCount() != 0) {
				popupMenu.add(createSeparator());
			}
			for (Component comp : components) {
				popupMenu.add((comp instanceof JSeparator) ? createSeparator() : comp);
			}
		}
	}

	private JSeparator createSeparator() {
		return new JPopupMenu.Separator();
	}
	private JMenu getViewMenu(IView view) {
		ContextMenu menu = view.getContextMenu();
		Component[] entries = menu.getComponents();
		// An empty context menu yields null, so addViewMenu adds nothing.
		if (entries.length == 0) {
			return null;
		}
		// The entries are moved, not copied: the view's ContextMenu is left empty and the entries
		// end up in the returned JMenu.
		menu.removeAll();
		JMenu rc	= ComponentFactory.MENU.createContextMenu(getComposite(), getComposite().getLocal(), view.getSmallIcon(), view.getDisplay());
		ComponentFactory.MENU.configureForContext(rc, getComposite(), getComposite().getLocal());
		for (Component entry : entries) {
			rc.add(entry);
		}
		return rc;
	}
	static CfgNode getContextMenuNode(IView view) {
		CfgNode viewDefaultNode = getDefaultContextNode(view.getDescription().getType());
		CfgNode node = CfgTools.getChild(view.getCfgNode(), "popupmenu");
		if(node==null) {
			return viewDefaultNode;
		}
		// Works on a copy, so merging in the default entries never alters the view's configuration
		// node.
		CfgNode rc = node.copy(null);
		if(viewDefaultNode!=null) {
			// appendToDefault defaults to true, which puts the type default entries in front of
			// the view's own entries. With false, the view's popupmenu replaces the default.
			if(Getter.getBooleanAttribute(node, APPEND_TO_DEFAULT, true)) {
				copyNodes(rc,viewDefaultNode);
			}
		}
		return rc;
	}

	private static void copyNodes(CfgNode target,CfgNode source) {
		Collection<CfgNode> children = source.getChildren();
		if(children.isEmpty()) {
			return;
		}
		if(target.getChildCount()!=0) {
			// For example, target [x] with source [a, b] goes to [sep, x], then [a, sep, x], then
			// [a, b, sep, x]. The source entries land in front in their own order, followed by a
			// separator and the old entries.
			target.addChild(new ListNode("separator"),0);
		}
		int pos=0;
		for(CfgNode child:children) {
			target.addChild(child.copy(target),pos++);
		}
	}
	private static CfgNode getDefaultContextNode(String type) {
		CfgNode viewDefault = GuiGetter.getNode(Application.getContext(), Application.getLocal(), type  + "-default-popupmenu");
		if(!Application.isDevelopment()){
			return viewDefault;
		}
		CfgNode basicExt = GuiGetter.getNode(Application.getContext(), Application.getLocal(),  "development-view-popupmenu-extension");
		CfgNode viewExtension = GuiGetter.getNode(Application.getContext(), Application.getLocal(),  "development-" + type  + "-popupmenu-extension");
		// The three nodes are merged in the order default, type extension, basic extension.
		// Because copyNodes inserts at the front, the result reads basic extension, type
		// extension, default, with separators between them.
		if(viewDefault==null && viewExtension==null && basicExt==null) {
			return null;
		}else{
			CfgNode node = new ListNode("popupmenu");
			if(viewDefault!=null) {
				copyNodes(node, viewDefault);
			}
			if(viewExtension!=null) {
				copyNodes(node, viewExtension);
			}
			if(basicExt!=null) {
				copyNodes(node, basicExt);
			}
			return node;
		}

	}

	/**
	 * @return the composite
	 */
	private ICompositeView getComposite() {
		return composite.get();
	}

	/**
	 * @param composite the composite to set
	 */
	private void setComposite(ICompositeView composite) {
		this.composite = new WeakReference<>(composite);
	}


}
