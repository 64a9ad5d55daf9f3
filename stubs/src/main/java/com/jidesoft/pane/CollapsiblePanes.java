/*
 * Replacement for the commercial JIDE class com.jidesoft.pane.CollapsiblePanes, written from its
 * callers in this project: a panel stacking collapsible panes from top to bottom (jide-oss
 * JideBoxLayout; a component added with "vary" takes the remaining height), a gap apart.
 */
package com.jidesoft.pane;

import javax.swing.JPanel;

import com.jidesoft.swing.JideBoxLayout;

public class CollapsiblePanes extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JideBoxLayout layout;

	public CollapsiblePanes() {
		layout = new JideBoxLayout(this, JideBoxLayout.Y_AXIS);
		setLayout(layout);
	}

	public void setGap(int gap) {
		layout.setGap(gap);
		revalidate();
	}
}
