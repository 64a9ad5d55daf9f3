package com.valrotra.client.gui.views;

import com.valrotra.client.gui.ContextMenu;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockingManager;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Shows a context menu for the current view of a multiple view, either its own menu or the docking
 * frame's menu.
 */
public class MultipleViewPopupHandler extends MouseAdapter {

	private final IMultipleView view;

	public MultipleViewPopupHandler(IMultipleView view) {
		this.view = view;
	}


	protected ContextMenu getViewContextMenu(MouseEvent e) {
		return getViewContextMenu(view.getCurrentView());
	}

	protected ContextMenu getViewContextMenu(IView
	    currentView) {
		// A placeholder is unwrapped so the menu belongs to the view it holds; an empty
		// placeholder gives no menu.
		if (currentView instanceof IPlaceholderView)
			currentView = ((IPlaceholderView) currentView).getView();
		return currentView == null ? null : currentView.getContextMenu();
	}

	private void handlePopupEvent(MouseEvent e) {
		// Popup triggers differ by platform, on press or on release, so presses, clicks and
		// releases are all checked.
		if (!e.isPopupTrigger())
			return;

		ContextMenu contextMenu = getViewContextMenu(e);
		if (contextMenu != null) {
			contextMenu.display(e);
		}
	}

	private void handleChildPopupEvent(MouseEvent e) {
		if (!e.isPopupTrigger())
			return;

		DockableFrame frame = view.getDockableFrame();
        
		if (frame == null) {
			// fallback if no frame found		
			handlePopupEvent(e);
			return;
		}

		if (view.getContext().isShowTitleBar()) {
			// with a title bar our own popup menu is shown
			handlePopupEvent(e);

		} else {
			// without a title bar the docking library's popup menu for the frame is shown
			DockingManager dockingManager = frame.getDockingManager();
			// The frame's own menu is used here because, with no title bar, there is no other
			// place to reach frame actions.
			dockingManager.showContextMenu( (Component) e.getSource(), e.getPoint(), frame, false );
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		handleChildPopupEvent(e);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		handleChildPopupEvent(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		handleChildPopupEvent(e);
	}
}
