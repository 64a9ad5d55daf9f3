/*
 * Replacement for the commercial JIDE class com.jidesoft.combobox.PopupPanel, written from its
 * callers in this project: the panel shown in the popup of a combo box or of an auto filter
 * header cell.
 */
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.LayoutManager;

import javax.swing.JPanel;

public class PopupPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public PopupPanel() {
		this(new BorderLayout());
	}

	public PopupPanel(LayoutManager layout) {
		super(layout);
	}
}
