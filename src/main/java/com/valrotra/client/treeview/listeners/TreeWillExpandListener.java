/*
 * Notifies a Tree through onExpand or onCollapse before one of its nodes opens or closes, passing
 * the node at the end of the event's path and logging it by its toString text.
 */
package com.valrotra.client.treeview.listeners;

import com.valrotra.client.treeview.Tree;
import com.valrotra.client.treeview.TreeNode;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.tree.ExpandVetoException;

import org.apache.log4j.Logger;

public class TreeWillExpandListener implements javax.swing.event.TreeWillExpandListener
{
	//	Logger
	private static Logger log = Logger.getLogger(TreeWillExpandListener.class);

	/**
	 * Runs before the node expands; this method raises no ExpandVetoException itself, so it only
	 * reports the expansion.
	 */
	public void treeWillExpand(TreeExpansionEvent e) throws ExpandVetoException 
	{
		Tree tree = (Tree)e.getSource();
		
		TreeNode treeNode = (TreeNode)e.getPath().getLastPathComponent();
		
		tree.onExpand(treeNode);
		
		log.info("\"" + treeNode.toString() + "\" expand");
		
	}
	

	/**
	 * Here the node is read before the source is cast, the reverse of treeWillExpand; the order
	 * has no effect on the result.
	 */
	public void treeWillCollapse(TreeExpansionEvent e) throws ExpandVetoException 
	{
		TreeNode treeNode = (TreeNode)e.getPath().getLastPathComponent();
		
		Tree tree = (Tree)e.getSource();
		
		tree.onCollapse(treeNode);
		log.info("\"" + treeNode.toString() + "\" collapse");
	}
}
