/*
 * Replacement for the commercial JIDE class com.jidesoft.docking.event.DockableFrameAdapter,
 * written from its callers in this project: a DockableFrameListener whose methods do nothing.
 */
package com.jidesoft.docking.event;

public class DockableFrameAdapter implements DockableFrameListener {

	public void dockableFrameAdded(DockableFrameEvent event) {
	}

	public void dockableFrameRemoved(DockableFrameEvent event) {
	}

	public void dockableFrameShown(DockableFrameEvent event) {
	}

	public void dockableFrameHidden(DockableFrameEvent event) {
	}

	public void dockableFrameDocked(DockableFrameEvent event) {
	}

	public void dockableFrameFloating(DockableFrameEvent event) {
	}

	public void dockableFrameAutohidden(DockableFrameEvent event) {
	}

	public void dockableFrameAutohideShowing(DockableFrameEvent event) {
	}

	public void dockableFrameActivated(DockableFrameEvent event) {
	}

	public void dockableFrameDeactivated(DockableFrameEvent event) {
	}

	public void dockableFrameTabShown(DockableFrameEvent event) {
	}

	public void dockableFrameTabHidden(DockableFrameEvent event) {
	}

	public void dockableFrameMaximized(DockableFrameEvent event) {
	}

	public void dockableFrameRestored(DockableFrameEvent event) {
	}
}
