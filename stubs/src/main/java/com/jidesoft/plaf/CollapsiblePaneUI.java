/*
 * Replacement for the commercial JIDE class com.jidesoft.plaf.CollapsiblePaneUI, written from its
 * callers in this project: the UI of a CollapsiblePane, which owns the pane's title bar.
 */
package com.jidesoft.plaf;

import java.awt.Component;

import javax.swing.plaf.PanelUI;

public abstract class CollapsiblePaneUI extends PanelUI {

	public abstract Component getTitlePane();
}
