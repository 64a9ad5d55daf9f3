/*
 * Contract for a widget configured from a view and CfgNode: it exposes its Swing component,
 * refreshes its look, can be dismissed and customizes context menus.
 */
package com.valrotra.client.gui.widgets;

import com.valrotra.client.gui.ContextMenu;
import com.valrotra.client.gui.views.IView;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

import javax.swing.JComponent;

public interface IWidget extends ContextMenu.ICustomizer
{
	public void configure(IView pView, CfgNode pParameterNode) throws CfgException;
	public void dismiss();
	public JComponent getComponent();
	public void updateComponentTreeUI();
	public void installMenuMouseListeners();
}
