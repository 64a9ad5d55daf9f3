/*
 * Replacement for the commercial JIDE class com.jidesoft.grid.TreeTable, written from its callers
 * in this project: a SortableTable over a TreeTableModel (directly or behind a
 * FilterableTableModel). The first model column shows each row indented by its depth with an
 * expand/collapse handle; a click on the handle (or a double click on the row, or the right and
 * left arrow keys) expands or collapses the row through toggleRow/expandRow, which fire the
 * TreeWillExpand and TreeExpansion events with the row as the last path component. Cell renderers
 * and editors are looked up by the row's cell class and editor context in CellRendererManager and
 * CellEditorManager. No tree lines are drawn and the viewport is not filled with stripes.
 */
package com.jidesoft.grid;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

public class TreeTable extends SortableTable {

	private static final long serialVersionUID = 1L;

	private static final int INDENT = 16;

	private final EventListenerList treeListeners = new EventListenerList();
	private final TreeCellPanel treeCellPanel = new TreeCellPanel();
	private boolean hideRootHandles;
	private boolean hideExpandIcon;
	private boolean doubleClickDisabled;

	public TreeTable() {
		super();
		installKeys();
	}

	public TreeTable(TableModel model) {
		super(model);
		installKeys();
	}

	private void installKeys() {
		getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "treeTableExpandRow");
		getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "treeTableCollapseRow");
		getActionMap().put("treeTableExpandRow", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				int row = getSelectionModel().getLeadSelectionIndex();
				if (row >= 0 && row < getRowCount()) {
					expandRow(row, true);
				}
			}
		});
		getActionMap().put("treeTableCollapseRow", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				int row = getSelectionModel().getLeadSelectionIndex();
				if (row >= 0 && row < getRowCount()) {
					expandRow(row, false);
				}
			}
		});
	}

	// ------------------------------------------------------------------ model and rows

	/**
	 * The TreeTableModel behind the table's model.
	 */
	protected TreeTableModel getTreeTableModel() {
		return TableModelWrapper.find(getModel(), TreeTableModel.class);
	}

	/**
	 * The row shown at the given table row.
	 */
	public Row getRowAt(int rowIndex) {
		TreeTableModel model = getTreeTableModel();
		if (model == null || rowIndex < 0 || rowIndex >= getRowCount()) {
			return null;
		}
		return model.getRowAt(convertRowIndexToModel(rowIndex));
	}

	/**
	 * The table row showing the given row, -1 when it is not shown.
	 */
	public int getRowIndex(Row row) {
		TreeTableModel model = getTreeTableModel();
		if (model == null) {
			return -1;
		}
		int modelIndex = model.getRowIndex(row);
		if (modelIndex < 0 || modelIndex >= model.getRowCount()) {
			return -1;
		}
		return getRowSorter() == null ? modelIndex : convertRowIndexToView(modelIndex);
	}

	// ------------------------------------------------------------------ expanding

	public void addTreeExpansionListener(TreeExpansionListener listener) {
		treeListeners.add(TreeExpansionListener.class, listener);
	}

	public void removeTreeExpansionListener(TreeExpansionListener listener) {
		treeListeners.remove(TreeExpansionListener.class, listener);
	}

	public void addTreeWillExpandListener(TreeWillExpandListener listener) {
		treeListeners.add(TreeWillExpandListener.class, listener);
	}

	public void removeTreeWillExpandListener(TreeWillExpandListener listener) {
		treeListeners.remove(TreeWillExpandListener.class, listener);
	}

	/**
	 * Expands or collapses the row at the given table row.
	 */
	public void expandRow(int rowIndex, boolean expand) {
		Row row = getRowAt(rowIndex);
		if (!(row instanceof Expandable)) {
			return;
		}
		expand((Expandable) row, expand);
	}

	/**
	 * Expands a collapsed row and collapses an expanded one (the user's click on the handle).
	 */
	public void toggleRow(int rowIndex) {
		Row row = getRowAt(rowIndex);
		if (row instanceof Expandable) {
			Expandable expandable = (Expandable) row;
			expand(expandable, !expandable.isExpanded());
		}
	}

	private void expand(Expandable row, boolean expand) {
		TreeTableModel model = getTreeTableModel();
		if (model == null || row.isExpanded() == expand || expand && !isExpandable(row)) {
			return;
		}
		TreeExpansionEvent event = new TreeExpansionEvent(this, pathOf(row));
		try {
			for (TreeWillExpandListener listener : treeListeners.getListeners(TreeWillExpandListener.class)) {
				if (expand) {
					listener.treeWillExpand(event);
				} else {
					listener.treeWillCollapse(event);
				}
			}
		} catch (ExpandVetoException e) {
			return;
		}
		if (isEditing()) {
			getCellEditor().stopCellEditing();
		}
		model.expandRow(row, expand);
		for (TreeExpansionListener listener : treeListeners.getListeners(TreeExpansionListener.class)) {
			if (expand) {
				listener.treeExpanded(event);
			} else {
				listener.treeCollapsed(event);
			}
		}
	}

	private static boolean isExpandable(Expandable row) {
		return row.isExpandable() && row.hasChildren();
	}

	private static TreePath pathOf(Expandable row) {
		List<Object> path = new ArrayList<Object>();
		for (Expandable r = row; r != null && !(r instanceof RootExpandableRow); r = r.getParent()) {
			path.add(0, r);
		}
		return new TreePath(path.toArray());
	}

	/**
	 * Expands every row of the tree.
	 */
	public void expandAll() {
		for (int i = 0; i < getRowCount(); i++) {
			Row row = getRowAt(i);
			if (row instanceof Expandable && !((Expandable) row).isExpanded()) {
				expand((Expandable) row, true);
			}
		}
	}

	/**
	 * Collapses every row of the tree.
	 */
	public void collapseAll() {
		TreeTableModel model = getTreeTableModel();
		if (model == null) {
			return;
		}
		List<Expandable> expanded = new ArrayList<Expandable>();
		collectExpanded(model.getOriginalRows(), expanded);
		for (int i = expanded.size() - 1; i >= 0; i--) {
			expand(expanded.get(i), false);
		}
	}

	private static void collectExpanded(List rows, List<Expandable> result) {
		if (rows == null) {
			return;
		}
		for (Object row : rows) {
			if (row instanceof Expandable && ((Expandable) row).isExpanded()) {
				result.add((Expandable) row);
				collectExpanded(((Expandable) row).getChildren(), result);
			}
		}
	}

	// ------------------------------------------------------------------ appearance settings

	public void setShowTreeLines(boolean showTreeLines) {
	}

	public void setShowsRootHandles(boolean showsRootHandles) {
		this.hideRootHandles = !showsRootHandles;
		repaint();
	}

	public void setExpandIconVisible(boolean expandIconVisible) {
		this.hideExpandIcon = !expandIconVisible;
		repaint();
	}

	public void setDoubleClickEnabled(boolean doubleClickEnabled) {
		this.doubleClickDisabled = !doubleClickEnabled;
	}

	public void setFillsViewportWithStripe(boolean fillsViewportWithStripe) {
	}

	// ------------------------------------------------------------------ tree column

	private boolean isTreeColumn(int column) {
		return column >= 0 && column < getColumnCount() && convertColumnIndexToModel(column) == 0;
	}

	private int depthOf(Row row) {
		int depth = 0;
		if (row instanceof Expandable) {
			for (Expandable parent = ((Expandable) row).getParent(); parent != null && !(parent instanceof RootExpandableRow); parent = parent
					.getParent()) {
				depth++;
			}
		}
		return depth;
	}

	private boolean showsHandle(int depth) {
		return !hideExpandIcon && (depth > 0 || !hideRootHandles);
	}

	private int handleX(int depth) {
		return (hideRootHandles ? depth - 1 : depth) * INDENT;
	}

	private int contentX(int depth) {
		if (hideExpandIcon) {
			return depth * INDENT;
		}
		return handleX(depth) + INDENT;
	}

	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		Component component = super.prepareRenderer(renderer, row, column);
		if (!isTreeColumn(column)) {
			return component;
		}
		Row treeRow = getRowAt(row);
		if (treeRow == null) {
			return component;
		}
		int depth = depthOf(treeRow);
		Icon icon = null;
		if (showsHandle(depth) && treeRow instanceof Expandable && isExpandable((Expandable) treeRow)) {
			icon = UIManager.getIcon(((Expandable) treeRow).isExpanded() ? "Tree.expandedIcon" : "Tree.collapsedIcon");
		}
		return treeCellPanel.wrap(component, Math.max(0, showsHandle(depth) ? handleX(depth) : contentX(depth)), showsHandle(depth), icon);
	}

	/**
	 * Holds the cell's renderer component behind the indentation and the expand handle.
	 */
	private static class TreeCellPanel extends JPanel {

		private static final long serialVersionUID = 1L;

		private final JLabel handle = new JLabel();

		TreeCellPanel() {
			super(new BorderLayout());
			handle.setHorizontalAlignment(JLabel.CENTER);
			handle.setOpaque(false);
		}

		Component wrap(Component component, int indent, boolean withHandle, Icon icon) {
			removeAll();
			handle.setIcon(icon);
			handle.setPreferredSize(new Dimension(INDENT, 1));
			if (withHandle) {
				add(handle, BorderLayout.WEST);
			}
			add(component, BorderLayout.CENTER);
			setBorder(BorderFactory.createEmptyBorder(0, indent, 0, 0));
			setBackground(component.getBackground());
			setOpaque(!(component instanceof JComponent) || ((JComponent) component).isOpaque());
			if (component instanceof JComponent) {
				setToolTipText(((JComponent) component).getToolTipText());
			}
			return this;
		}
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_PRESSED && SwingUtilities.isLeftMouseButton(e)) {
			int row = rowAtPoint(e.getPoint());
			int column = columnAtPoint(e.getPoint());
			if (row >= 0 && isTreeColumn(column)) {
				Row treeRow = getRowAt(row);
				int depth = depthOf(treeRow);
				if (treeRow instanceof Expandable && showsHandle(depth) && isExpandable((Expandable) treeRow)) {
					Rectangle cell = getCellRect(row, column, false);
					int x = e.getX() - cell.x - handleX(depth);
					if (x >= 0 && x < INDENT) {
						toggleRow(row);
						e.consume();
						return;
					}
				}
			}
			if (row >= 0 && e.getClickCount() == 2 && !doubleClickDisabled && !isCellEditable(row, Math.max(column, 0))) {
				super.processMouseEvent(e);
				if (!e.isConsumed()) {
					toggleRow(row);
				}
				return;
			}
		}
		super.processMouseEvent(e);
	}

	// ------------------------------------------------------------------ renderers and editors

	@Override
	public TableCellRenderer getCellRenderer(int row, int column) {
		TableColumn tableColumn = getColumnModel().getColumn(column);
		if (tableColumn.getCellRenderer() == null) {
			TreeTableModel model = getTreeTableModel();
			if (model != null && row >= 0 && row < getRowCount()) {
				int modelRow = convertRowIndexToModel(row);
				int modelColumn = convertColumnIndexToModel(column);
				TableCellRenderer renderer = CellRendererManager.getRegisteredRenderer(model.getCellClassAt(modelRow, modelColumn),
						model.getEditorContextAt(modelRow, modelColumn));
				if (renderer != null) {
					return renderer;
				}
			}
		}
		return super.getCellRenderer(row, column);
	}

	@Override
	public TableCellEditor getCellEditor(int row, int column) {
		TableColumn tableColumn = getColumnModel().getColumn(column);
		if (tableColumn.getCellEditor() == null) {
			TreeTableModel model = getTreeTableModel();
			if (model != null && row >= 0 && row < getRowCount()) {
				int modelRow = convertRowIndexToModel(row);
				int modelColumn = convertColumnIndexToModel(column);
				TableCellEditor editor = CellEditorManager.getRegisteredEditor(model.getCellClassAt(modelRow, modelColumn),
						model.getEditorContextAt(modelRow, modelColumn));
				if (editor != null) {
					return editor;
				}
			}
		}
		return super.getCellEditor(row, column);
	}
}
