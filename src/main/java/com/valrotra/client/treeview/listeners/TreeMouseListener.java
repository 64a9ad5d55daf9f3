/*
 * Maps mouse activity on a Tree to its callbacks: entering and leaving the tree are forwarded and
 * logged, and a button release over a row becomes onClick, onDoubleclick or onRightclick for that
 * row's node. Presses and clicked events are ignored, so the node is resolved at release time from
 * the pointer position.
 */
package com.valrotra.client.treeview.listeners;

import com.valrotra.client.treeview.Tree;
import com.valrotra.client.treeview.TreeNode;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

public class TreeMouseListener implements MouseListener
{
	//	Logger
	private static Logger log = Logger.getLogger(TreeMouseListener.class);

	public void mouseClicked(MouseEvent e) {}

	public void mouseEntered(MouseEvent e)
	{
		((Tree)e.getSource()).mouseEntered();
		log.info("\"" + ((Tree)e.getSource()).getName() + "\" mouse entered");
	}

	public void mouseExited(MouseEvent e)
	{
		((Tree)e.getSource()).mouseExited();
		log.info("\"" + ((Tree)e.getSource()).getName() + "\" mouse exited");
	}

	public void mousePressed(MouseEvent e) {}

	public void mouseReleased(MouseEvent e)
	{
		Tree tree = (Tree)e.getSource();
		
		// getPathForLocation returns null when the release is not over a row, so releases on empty
		// space do nothing.
		TreePath treeNodePath = tree.getPathForLocation(e.getX(), e.getY());
		
		if (treeNodePath != null)
		{
			TreeNode treeNode = (TreeNode)treeNodePath.getLastPathComponent();
	
			// Left button: single or double click
			if (e.getButton() == MouseEvent.BUTTON1)
			{
				// Click counts are compared exactly: a double click arrives as onClick on the
				// first release followed by onDoubleclick on the second, and the third release of
				// a triple click matches neither.
				if(e.getClickCount() == 1)
				{
					tree.onClick(treeNode);
					log.info("\"" + treeNode.toString() + "\" clicked");
				}
				
				if(e.getClickCount() == 2)
				{
					tree.onDoubleclick(treeNode);
					log.info("\"" + treeNode.toString() + "\" doubleclicked");
				}
			}
	
			// Right button
			if (e.getButton() == MouseEvent.BUTTON3)
			{
				tree.onRightclick(treeNode);
				log.info("\"" + treeNode.toString() + "\" rightclicked");
			}
		}
	}
}
