/*
 * Tree table for one side of a structure comparison. Loading the class registers the converter and
 * the node renderer, and each table knows which side it shows and which diff pane pairs it with
 * the other side.
 */
package com.valrotra.client.structurecomparison;

import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.TreeTable;

import java.awt.Dimension;
import java.lang.ref.WeakReference;

import org.apache.log4j.Logger;

public class ComparisonTreeTable extends TreeTable {
	private static Logger log = Logger.getLogger(ComparisonTreeTable.class);

	static {
		// Default converters and renderers are set up first so the registrations below sit
		// alongside them.
		ObjectConverterManager.initDefaultConverter();
		CellRendererManager.initDefaultRenderer();
		
		ObjectConverterManager.registerConverter(ComparisonNode.class, new ComparisonNodeConverter(),
				ComparisonNodeConverter.CONTEXT);
		// register renderer for ComparisonNode class
		CellRendererManager.registerRenderer(ComparisonNode.class, new ComparisonNodeRenderer(),
				ComparisonNodeRenderer.CONTEXT);

		// register renderer for String class
		CellRendererManager.registerRenderer(String.class, new ComparisonNodeRenderer(),
				ComparisonNodeRenderer.CONTEXT);
		
	}

	/**
	 * True for the left side; the renderer and mouse listener use it to find the opposite table.
	 */
	private boolean left;

	/**
	 * Held weakly so that a table does not keep its diff pane alive; getDiffPane returns null once
	 * the pane is collected.
	 */
	private WeakReference<ComparisonDiffPane> diffPane;

	public ComparisonTreeTable(ComparisonModel tableModel, boolean left, ComparisonDiffPane diffPane) {
		super(tableModel);
		this.left = left;
		this.diffPane = new WeakReference<>(diffPane);
		// Only horizontal grid lines are shown, with one pixel of vertical spacing between rows.
		setShowVerticalLines(false);
		setIntercellSpacing(new Dimension(0, 1));
		setShowHorizontalLines(true);
	}

	@Override
	protected ComparisonModel getTreeTableModel() {
		return (ComparisonModel) super.getTreeTableModel();
	}

	public boolean isLeft() {
		return left;
	}

	public ComparisonDiffPane getDiffPane() {
		return diffPane==null ? null : diffPane.get();
	}
	
	@Override
	public ComparisonNode getRowAt(int rowIndex) {
		return (ComparisonNode) super.getRowAt(rowIndex);
	}
	
	
}
