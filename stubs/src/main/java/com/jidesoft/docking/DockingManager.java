/*
 * Replacement for the commercial JIDE interface com.jidesoft.docking.DockingManager, written from
 * its callers in this project. DefaultDockingManager is the implementation; frames are known by
 * DockableFrame.getKey().
 */
package com.jidesoft.docking;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import javax.swing.RootPaneContainer;

import com.jidesoft.swing.JideTabbedPane;

public interface DockingManager {

	/**
	 * Called for every tab container the manager creates, before it is shown.
	 */
	interface TabbedPaneCustomizer {
		void customize(JideTabbedPane tabbedPane);
	}

	void addFrame(DockableFrame frame);

	void removeFrame(String key);

	void removeAllFrames();

	void removeFromHiddenFrames(String key);

	void removeExtraContexts();

	DockableFrame getFrame(String key);

	Collection<String> getAllFrames();

	void beginLoadLayoutData();

	void resetToDefault();

	boolean loadLayoutFrom(InputStream in);

	void saveLayoutTo(OutputStream out) throws IOException;

	void showFrame(String key);

	void showFrame(String key, boolean activate);

	void hideFrame(String key);

	void activateFrame(String key);

	DockableFrame getActiveFrame();

	String getActiveFrameKey();

	void hideActiveAutohideFrame();

	void maximizeFrame(String key);

	void restoreFrame();

	DockableFrame getMaximizedFrame();

	void floatFrame(String key, Rectangle bounds, boolean isFloating);

	void moveFrame(String key, String targetKey);

	void moveFrame(String key, String targetKey, int side);

	void setFloatingFramesVisible(boolean visible);

	RootPaneContainer getRootPaneContainer();

	Container getMainContainer();

	void beginDraggingFrame(DockableFrame frame, int x, int y, double xRatio, double yRatio, boolean allowDocking);

	void dragFrame(DockableFrame frame, int x, int y, int modifiers);

	void endDraggingFrame(DockableFrame frame);

	void showContextMenu(Component component, Point point, DockableFrame frame, boolean onTab);

	void setPopupMenuCustomizer(PopupMenuCustomizer customizer);

	void setTabbedPaneCustomizer(TabbedPaneCustomizer customizer);

	void setSidebarRollover(boolean rollover);

	void setHeavyweightComponentEnabled(boolean enabled);

	void setUseFrameBounds(boolean useFrameBounds);

	void setUseFrameState(boolean useFrameState);

	void setUsePref(boolean usePref);

	void setShowWorkspace(boolean showWorkspace);

	void setOutlineMode(int mode);

	void setDoubleClickAction(int action);

	void setEasyTabDock(boolean easyTabDock);

	void setShowContextMenu(boolean showContextMenu);

	void setUndoLimit(int limit);

	void dispose();
}
