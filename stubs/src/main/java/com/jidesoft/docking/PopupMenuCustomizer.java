/*
 * Replacement for the commercial JIDE interface com.jidesoft.docking.PopupMenuCustomizer, written
 * from its callers in this project: DockingManager.showContextMenu hands it the frame menu before
 * the menu is shown.
 */
package com.jidesoft.docking;

import javax.swing.JPopupMenu;

public interface PopupMenuCustomizer {

	void customizePopupMenu(JPopupMenu menu, DockingManager dockingManager, DockableFrame frame, boolean onTab);
}
