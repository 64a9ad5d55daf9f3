/*
 * Replacement for the commercial JIDE interface com.jidesoft.pane.event.CollapsiblePaneListener,
 * written from its callers in this project: told by a CollapsiblePane when it expands or
 * collapses.
 */
package com.jidesoft.pane.event;

import java.util.EventListener;

public interface CollapsiblePaneListener extends EventListener {

	void paneExpanding(CollapsiblePaneEvent event);

	void paneExpanded(CollapsiblePaneEvent event);

	void paneCollapsing(CollapsiblePaneEvent event);

	void paneCollapsed(CollapsiblePaneEvent event);
}
