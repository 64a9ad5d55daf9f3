/*
 * Replacement for the commercial JIDE class com.jidesoft.pane.event.CollapsiblePaneEvent, written
 * from its callers in this project: tells CollapsiblePaneListeners that a pane expands, expanded,
 * collapses or collapsed.
 */
package com.jidesoft.pane.event;

import java.awt.AWTEvent;

public class CollapsiblePaneEvent extends AWTEvent {

	private static final long serialVersionUID = 1L;

	public static final int COLLAPSIBLE_PANE_EXPANDING = AWTEvent.RESERVED_ID_MAX + 5200;
	public static final int COLLAPSIBLE_PANE_EXPANDED = COLLAPSIBLE_PANE_EXPANDING + 1;
	public static final int COLLAPSIBLE_PANE_COLLAPSING = COLLAPSIBLE_PANE_EXPANDING + 2;
	public static final int COLLAPSIBLE_PANE_COLLAPSED = COLLAPSIBLE_PANE_EXPANDING + 3;

	public CollapsiblePaneEvent(Object source, int id) {
		super(source, id);
	}
}
