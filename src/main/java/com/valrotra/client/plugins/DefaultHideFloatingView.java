package com.valrotra.client.plugins;

import com.valrotra.client.gui.views.IFloatingView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandKey;
import com.valrotra.tools.configuration.CfgNode;

public class DefaultHideFloatingView implements IHideFloatingView{
	
	/**
	 * Does nothing.
	 */
	public DefaultHideFloatingView() {
		// NOP
	}

	@Override
	public void configure(CfgNode node, CommandKey copy) {
		// Nothing to do in Default plugin
	}

	/* (non-Javadoc)
	 * @see com.valrotra.client.plugins.IHideFloatingView#mayHideView(com.valrotra.client.kernel.Command, com.valrotra.client.kernel.CommandContext, com.valrotra.client.gui.views.IFloatingView)
	 */
	@Override
	public boolean mayHideView(Command command, CommandContext context, IFloatingView view) {
		// Hiding is always allowed.
		return true;
	}

	/* (non-Javadoc)
	 * @see com.valrotra.client.plugins.IHideFloatingView#viewWillBeHidden(com.valrotra.client.kernel.Command, com.valrotra.client.kernel.CommandContext, com.valrotra.client.gui.views.IFloatingView)
	 */
	@Override
	public void viewWillBeHidden(Command command, CommandContext context, IFloatingView view) {
		// Nothing to do here!
	}

	/* (non-Javadoc)
	 * @see com.valrotra.client.plugins.IHideFloatingView#viewHidden(com.valrotra.client.kernel.Command, com.valrotra.client.kernel.CommandContext, com.valrotra.client.gui.views.IFloatingView)
	 */
	@Override
	public void viewHidden(Command command, CommandContext context, IFloatingView view) {
		// Nothing to do here!
	}

}
