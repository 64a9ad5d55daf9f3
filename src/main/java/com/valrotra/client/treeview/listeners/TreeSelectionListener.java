/*
 * Reports selection changes on a Tree to its onSelect hook with the node at the end of the event's
 * path, then logs that node.
 */
package com.valrotra.client.treeview.listeners;

import com.valrotra.client.treeview.Tree;
import com.valrotra.client.treeview.TreeNode;

import javax.swing.event.TreeSelectionEvent;

import org.apache.log4j.Logger;

public class TreeSelectionListener implements javax.swing.event.TreeSelectionListener
{
	//	Logger
	private static Logger log = Logger.getLogger(TreeSelectionListener.class);

	public void valueChanged(TreeSelectionEvent e)
	{
		Tree tree = (Tree)e.getSource();
		
		// A null new lead path means the selection was cleared, so nothing is reported when the
		// tree is deselected.
		if (e.getNewLeadSelectionPath() == null)
			return;
		TreeNode treeNode = (TreeNode)e.getPath().getLastPathComponent();
		
		tree.onSelect(treeNode);
		
		log.info("\"" + treeNode.toString() + "\" selected");
	}
}
