/*
 * Grid widget whose children share one PCLImpl. The PCLImpl and its widget factory are created
 * before the base configuration builds the children, and the PCLImpl is initialised from the node
 * afterwards; dismiss tears both down before the base cleanup.
 */
package com.valrotra.client.gui.widgets;

import com.valrotra.client.gui.views.IView;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

public class PCL  extends GridWidget {
	private IPCL pcl;
	
	@Override
	public void configure(IView view, CfgNode node) throws CfgException {
		pcl = new PCLImpl(view);
		factory = new PCLWidgetFactory(pcl, node.getKey());
		super.configure(view, node);

		pcl.init(node);
	}

	@Override
	public void dismiss() {
		pcl.dismiss();
		factory.reset();
		super.dismiss();
	}

	@Override
	protected String getDefaultSpacing() {
		return "1dlu";
	}
}
