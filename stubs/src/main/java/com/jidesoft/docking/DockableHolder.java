/*
 * Replacement for the commercial JIDE interface com.jidesoft.docking.DockableHolder, written from
 * its callers in this project: a window or panel that hands out its DockingManager.
 */
package com.jidesoft.docking;

public interface DockableHolder {

	DockingManager getDockingManager();
}
