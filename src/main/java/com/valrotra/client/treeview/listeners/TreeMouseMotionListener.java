/*
 * Passes each pointer position over a Tree to the tree's mouseMoved hook; drags are ignored, so
 * moving with a button held sends nothing.
 */
package com.valrotra.client.treeview.listeners;

import com.valrotra.client.treeview.Tree;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

public class TreeMouseMotionListener implements MouseMotionListener
{

	public void mouseMoved(MouseEvent e)
	{
		((Tree)e.getSource()).mouseMoved(e.getPoint());
	}

	public void mouseDragged(MouseEvent e) {}
	
	
}
