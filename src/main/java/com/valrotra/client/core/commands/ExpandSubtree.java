/*
 * Expands a tree-table row and every row below it. isAvailable offers the command only when the
 * entity's node has children, and performAction then walks that subtree from the node down,
 * expanding each row.
 */
package com.valrotra.client.core.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.treetable.EntityModel;
import com.valrotra.client.gui.treetable.EntityTreeNode;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;

public class ExpandSubtree extends DefaultExecutable {

	@Override
	public boolean isAvailable(Command command, CommandContext context) {
		if (!super.isAvailable(command, context)) {
			return false;
		}
		
		IBrowser browser = context.getTargetBrowser(false);
		// The browser's model must be an EntityModel so the context's entity handle can be mapped
		// to its tree node.
		EntityModel entityModel = (EntityModel) browser.getEntityModel();
		EntityTreeNode node = entityModel.getTreeNodeByHandle(context.getEntityHandle());
		// A leaf node has nothing to expand, so the command is reported unavailable for it.
		return (node.getChildCount() != 0);
	}
	
	@Override
	public void performAction(Command command, CommandContext context) throws CommandException {
		IBrowser browser = context.getTargetBrowser(false);
		EntityModel entityModel = (EntityModel) browser.getEntityModel();
		EntityTreeNode node = entityModel.getTreeNodeByHandle(context.getEntityHandle());
		expand(browser, node);
		context.commandFinished();
	}

	/**
	 * Expands a node before its children, depth first. Example: A with children B and C, where B
	 * has child D, is expanded in the order A, B, D, C; recursion depth equals the subtree's
	 * depth.
	 */
	private void expand(IBrowser browser, EntityTreeNode node) {
		browser.expandRow(node.getEntityHandle(), true);
		int count = node.getChildCount();
		for (int i = 0; i < count; i++) {
			expand(browser, (EntityTreeNode) node.getChildAt(i));
		}
		
	}

}
