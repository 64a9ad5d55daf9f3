/*
 * Forwards focus changes on a Tree to that tree's own focusGained and focusLost hooks, then logs
 * each change with the tree's name; every event source is cast to Tree.
 */
package com.valrotra.client.treeview.listeners;

import com.valrotra.client.treeview.Tree;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import org.apache.log4j.Logger;

public class TreeFocusListener implements FocusListener
{	
	// 	Logger
	private static Logger log = Logger.getLogger(TreeFocusListener.class);
	
	/**
	 * The tree hook runs before the log line, so the log entry confirms the hook returned
	 * normally.
	 */
	public void focusGained(FocusEvent e)
	{
		((Tree)e.getSource()).focusGained();
		log.info("\"" + ((Tree)e.getSource()).getName() + "\" focus gained");
	}
	
	public void focusLost(FocusEvent e)
	{
		((Tree)e.getSource()).focusLost();
		log.info("\"" + ((Tree)e.getSource()).getName() + "\" focus lost");
	}
	
	
}
