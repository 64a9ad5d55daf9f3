/*
 * Replacement for the commercial JIDE class com.jidesoft.pane.event.CollapsiblePaneAdapter,
 * written from its callers in this project: a CollapsiblePaneListener whose methods do nothing.
 */
package com.jidesoft.pane.event;

public class CollapsiblePaneAdapter implements CollapsiblePaneListener {

	public void paneExpanding(CollapsiblePaneEvent event) {
	}

	public void paneExpanded(CollapsiblePaneEvent event) {
	}

	public void paneCollapsing(CollapsiblePaneEvent event) {
	}

	public void paneCollapsed(CollapsiblePaneEvent event) {
	}
}
