/*
 * Replacement for the commercial JIDE class com.jidesoft.plaf.vsnet.VsnetCollapsiblePaneUI, written
 * from its callers in this project: the collapsible pane UI the panes use by default (as the basic
 * one).
 */
package com.jidesoft.plaf.vsnet;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

import com.jidesoft.plaf.basic.BasicCollapsiblePaneUI;

public class VsnetCollapsiblePaneUI extends BasicCollapsiblePaneUI {

	public static ComponentUI createUI(JComponent c) {
		return new VsnetCollapsiblePaneUI();
	}
}
