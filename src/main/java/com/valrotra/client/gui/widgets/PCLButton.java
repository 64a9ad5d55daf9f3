/*
 * Command button that also belongs to a PCL; configure stores the PCL before the normal
 * configuration, so customize passes every command through the base customization and then the
 * PCL's.
 */
package com.valrotra.client.gui.widgets;

import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

public class PCLButton extends CommandButton implements IPCLWidget {
	private IPCL pcl;
	
	@Override
	public void configure(IView view, CfgNode node, IPCL pcl) throws CfgException {
		this.pcl = pcl;
		this.configure(view, node);
	}
	
	@Override
	public Command customize(Command command) {
		return pcl.customize(super.customize(command));
	}
}
