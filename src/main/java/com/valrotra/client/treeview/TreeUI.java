package com.valrotra.client.treeview;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreePath;

/**
 * Tree UI of the tree view: it paints no lines between the nodes, whatever the look and feel, as
 * the tree asks for with the "JTree.lineStyle" property "None".
 */
public class TreeUI extends BasicTreeUI
{
	/**
	 * Left empty, so no horizontal line is painted to any node.
	 */
	@Override
	protected void paintHorizontalPartOfLeg(Graphics g, Rectangle clipBounds, Insets insets, Rectangle bounds, TreePath path, int row,
			boolean isExpanded, boolean hasBeenExpanded, boolean isLeaf)
	{
	}

	/**
	 * Left empty, so no vertical line joins siblings either.
	 */
	@Override
	protected void paintVerticalPartOfLeg(Graphics g, Rectangle clipBounds, Insets insets, TreePath path)
	{
	}
}
