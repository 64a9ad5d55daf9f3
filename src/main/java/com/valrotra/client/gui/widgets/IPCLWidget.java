/*
 * Widget variant whose configure receives the owning IPCL along with the view and node.
 */
package com.valrotra.client.gui.widgets;

import com.valrotra.client.gui.views.IView;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

interface IPCLWidget extends IWidget
{
	public void configure(IView pView, CfgNode pParameterNode, IPCL pPCL) throws CfgException;
}
