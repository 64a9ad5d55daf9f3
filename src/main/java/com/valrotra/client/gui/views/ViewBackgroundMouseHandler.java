/*
 * On every mouse click, activates the dockable enclosing its view; the view is held only through a
 * WeakReference, so this listener does not keep the view reachable.
 */
package com.valrotra.client.gui.views;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;

public class ViewBackgroundMouseHandler extends MouseAdapter {

	private WeakReference<IView> view;

	public ViewBackgroundMouseHandler(IView view) {
		setView(view);
	}
	
	private void activateView() {
		ViewUtils.activateEnclosingDockable(getView());
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		super.mouseClicked(e);
		activateView();
	}

	private IView getView() {
		return view.get();
	}

	private void setView(IView view) {
		this.view = new WeakReference<IView>(view);
	}
}
