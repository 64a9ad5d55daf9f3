/*
 * Turns the Enter key on a Tree into an onClick call on the last node of the current selection
 * path, the same call a single left click makes in the mouse listener.
 */
package com.valrotra.client.treeview.listeners;

import com.valrotra.client.treeview.Tree;
import com.valrotra.client.treeview.TreeNode;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import org.apache.log4j.Logger;

public class TreeKeyListener implements KeyListener
{
	//	Logger
	private static Logger log = Logger.getLogger(TreeKeyListener.class);

	public void keyPressed(KeyEvent e)
	{
		Tree tree = (Tree)e.getSource();
		
		// With nothing selected there is no node to act on, so every key is ignored; this also
		// ensures getSelectionPath is not null below.
		if (tree.isSelectionEmpty())
			return;
			
		TreeNode treeNode = (TreeNode)tree.getSelectionPath().getLastPathComponent();
		
		// Press on Enter
		if(e.getKeyCode() == KeyEvent.VK_ENTER)
		{
			tree.onClick(treeNode);
			log.info("\"" + treeNode.toString() + "\" pressed ENTER");
		}
	}

	/**
	 * Only key presses matter; releases and typed characters are ignored.
	 */
	public void keyReleased(KeyEvent e) 
	{
		
	}
	
	public void keyTyped(KeyEvent e) 
	{
		
	}	
	
	
}
