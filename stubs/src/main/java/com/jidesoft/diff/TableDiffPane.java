/*
 * Replacement for the commercial JIDE class com.jidesoft.diff.TableDiffPane, written from its
 * callers in this project: two tables side by side (made by createComponent from the two models,
 * in scroll panes that scroll together), a margin beside each that marks the rows of every
 * difference (changed rows in the changed colour, rows only on the left in the deleted colour,
 * rows only on the right in the inserted colour) and a tool bar for the subclass to fill. diff()
 * compares the tables' rows (createArrayFromTableModel) with the subclass's diff(Object[],
 * Object[]) and derives which row of one side matches which row of the other; it is repeated when
 * a table's rows change.
 */
package com.jidesoft.diff;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import com.jidesoft.grid.SortableTable;
import com.jidesoft.margin.RowMarginSupport;

public abstract class TableDiffPane extends JPanel {

	private static final long serialVersionUID = 1L;

	protected JComponent _fromComponent;
	protected JComponent _toComponent;
	protected JScrollPane _fromScrollPane;
	protected JScrollPane _toScrollPane;
	protected JComponent _fromMarginArea;
	protected JComponent _toMarginArea;

	private final Object[] models;
	private Color changedColor = new Color(196, 196, 255);
	private Color insertedColor = new Color(196, 255, 196);
	private Color deletedColor = new Color(255, 196, 196);
	private List<Difference> differences = Collections.emptyList();
	private int[] toMatchingRows = new int[0];
	private int[] fromMatchingRows = new int[0];
	private boolean diffed;
	private boolean rediffPending;
	private boolean syncingScroll;

	private final TableModelListener rowsChanged = e -> {
		if (diffed && !rediffPending) {
			rediffPending = true;
			SwingUtilities.invokeLater(() -> {
				rediffPending = false;
				diff();
			});
		}
	};

	public TableDiffPane(Object[] models) {
		super(new BorderLayout());
		this.models = models;
		_fromComponent = createComponent(models[0], 0);
		_toComponent = createComponent(models[1], 1);
		for (JComponent component : new JComponent[] {_fromComponent, _toComponent}) {
			if (component instanceof SortableTable) {
				((SortableTable) component).setSortable(false);
			}
		}
		_fromScrollPane = new JScrollPane(_fromComponent);
		_toScrollPane = new JScrollPane(_toComponent);
		_fromMarginArea = new MarginArea(createRowMarginSupport(_fromComponent, _fromScrollPane), true);
		_toMarginArea = new MarginArea(createRowMarginSupport(_toComponent, _toScrollPane), false);
		_fromScrollPane.setRowHeaderView(_fromMarginArea);
		_toScrollPane.setRowHeaderView(_toMarginArea);
		_fromScrollPane.getVerticalScrollBar().getModel().addChangeListener(e -> syncScroll(_fromScrollPane, _toScrollPane));
		_toScrollPane.getVerticalScrollBar().getModel().addChangeListener(e -> syncScroll(_toScrollPane, _fromScrollPane));

		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		customizeToolBar(toolBar);
		add(toolBar, BorderLayout.NORTH);

		JPanel panes = new JPanel(new GridLayout(1, 2));
		panes.add(_fromScrollPane);
		panes.add(_toScrollPane);
		add(panes, BorderLayout.CENTER);

		JPanel south = new JPanel(new BorderLayout());
		JComponent legend = createLegendBar();
		JComponent status = createStatusBar();
		if (legend != null) {
			south.add(legend, BorderLayout.NORTH);
		}
		if (status != null) {
			south.add(status, BorderLayout.SOUTH);
		}
		add(south, BorderLayout.SOUTH);

		for (JComponent component : new JComponent[] {_fromComponent, _toComponent}) {
			if (component instanceof JTable) {
				((JTable) component).getModel().addTableModelListener(rowsChanged);
				component.addPropertyChangeListener("model", evt -> {
					if (evt.getOldValue() instanceof TableModel) {
						((TableModel) evt.getOldValue()).removeTableModelListener(rowsChanged);
					}
					if (evt.getNewValue() instanceof TableModel) {
						((TableModel) evt.getNewValue()).addTableModelListener(rowsChanged);
					}
					rowsChanged.tableChanged(null);
				});
			}
		}
		customizePanes(new JComponent[] {_fromComponent, _toComponent});
		// the right table's columns take the widths customizePanes gave the left one's
		if (_fromComponent instanceof JTable && _toComponent instanceof JTable) {
			TableColumnModel from = ((JTable) _fromComponent).getColumnModel();
			TableColumnModel to = ((JTable) _toComponent).getColumnModel();
			for (int i = 0; i < Math.min(from.getColumnCount(), to.getColumnCount()); i++) {
				to.getColumn(i).setPreferredWidth(from.getColumn(i).getPreferredWidth());
			}
		}
	}

	// ------------------------------------------------------------------ hooks

	/**
	 * The component showing one side (0 = from/left, 1 = to/right).
	 */
	protected abstract JComponent createComponent(Object model, int side);

	protected RowMarginSupport createRowMarginSupport(JComponent component, JScrollPane scrollPane) {
		return new RowMarginSupport(component, scrollPane);
	}

	/**
	 * The bar below the panes explaining the colours; none by default.
	 */
	protected JComponent createLegendBar() {
		return null;
	}

	/**
	 * The bar at the bottom; none by default.
	 */
	protected JComponent createStatusBar() {
		return null;
	}

	protected void customizeToolBar(JComponent toolBar) {
	}

	protected void customizePanes(JComponent[] panes) {
	}

	/**
	 * One entry per row of the model: the list of the row's cell values.
	 */
	protected Object[] createArrayFromTableModel(TableModel model) {
		Object[] rows = new Object[model.getRowCount()];
		for (int row = 0; row < rows.length; row++) {
			Object[] values = new Object[model.getColumnCount()];
			for (int column = 0; column < values.length; column++) {
				values[column] = model.getValueAt(row, column);
			}
			rows[row] = Arrays.asList(values);
		}
		return rows;
	}

	/**
	 * The differences between the two row arrays.
	 */
	protected abstract List<Difference> diff(Object[] from, Object[] to);

	// ------------------------------------------------------------------ comparing

	/**
	 * Compares the two sides and marks their differences.
	 */
	public void diff() {
		TableModel fromModel = modelOf(_fromComponent, 0);
		TableModel toModel = modelOf(_toComponent, 1);
		if (fromModel == null || toModel == null) {
			return;
		}
		Object[] from = createArrayFromTableModel(fromModel);
		Object[] to = createArrayFromTableModel(toModel);
		List<Difference> result = diff(from, to);
		differences = result == null ? Collections.<Difference>emptyList() : new ArrayList<Difference>(result);
		computeMatchingRows(from.length, to.length);
		diffed = true;
		_fromMarginArea.repaint();
		_toMarginArea.repaint();
	}

	private TableModel modelOf(JComponent component, int side) {
		if (component instanceof JTable) {
			return ((JTable) component).getModel();
		}
		return models[side] instanceof TableModel ? (TableModel) models[side] : null;
	}

	/**
	 * Rows outside the differences match one to one in order; inside a difference the rows of
	 * both sides match pairwise, the rest of the longer side matches nothing (-1).
	 */
	private void computeMatchingRows(int fromCount, int toCount) {
		int[] toMatching = new int[fromCount];
		int[] fromMatching = new int[toCount];
		Arrays.fill(toMatching, -1);
		Arrays.fill(fromMatching, -1);
		int i = 0;
		int j = 0;
		for (Difference difference : differences) {
			while (i < difference.getDeletedStart() && j < difference.getAddedStart() && i < fromCount && j < toCount) {
				toMatching[i] = j;
				fromMatching[j] = i;
				i++;
				j++;
			}
			int deleted = difference.getDeletedEnd() == Difference.NONE ? 0 : difference.getDeletedEnd() - difference.getDeletedStart() + 1;
			int added = difference.getAddedEnd() == Difference.NONE ? 0 : difference.getAddedEnd() - difference.getAddedStart() + 1;
			i = difference.getDeletedStart();
			j = difference.getAddedStart();
			for (int k = 0; k < Math.min(deleted, added); k++) {
				if (i + k < fromCount && j + k < toCount) {
					toMatching[i + k] = j + k;
					fromMatching[j + k] = i + k;
				}
			}
			i += deleted;
			j += added;
		}
		while (i < fromCount && j < toCount) {
			toMatching[i] = j;
			fromMatching[j] = i;
			i++;
			j++;
		}
		toMatchingRows = toMatching;
		fromMatchingRows = fromMatching;
	}

	/**
	 * The row of the right side that matches the given row of the left side, -1 if none.
	 */
	public int getToMatchingRow(int fromRow) {
		return fromRow >= 0 && fromRow < toMatchingRows.length ? toMatchingRows[fromRow] : -1;
	}

	/**
	 * The row of the left side that matches the given row of the right side, -1 if none.
	 */
	public int getFromMatchingRow(int toRow) {
		return toRow >= 0 && toRow < fromMatchingRows.length ? fromMatchingRows[toRow] : -1;
	}

	private void syncScroll(JScrollPane source, JScrollPane target) {
		if (syncingScroll) {
			return;
		}
		syncingScroll = true;
		try {
			target.getVerticalScrollBar().setValue(source.getVerticalScrollBar().getValue());
		} finally {
			syncingScroll = false;
		}
	}

	// ------------------------------------------------------------------ settings

	public void setChangedColor(Color changedColor) {
		this.changedColor = changedColor;
		repaint();
	}

	public void setInsertedColor(Color insertedColor) {
		this.insertedColor = insertedColor;
		repaint();
	}

	public void setDeletedColor(Color deletedColor) {
		this.deletedColor = deletedColor;
		repaint();
	}

	/**
	 * A read-only pane starts no cell editing.
	 */
	public void setReadOnly(boolean readOnly) {
		for (JComponent component : new JComponent[] {_fromComponent, _toComponent}) {
			if (component instanceof JTable) {
				component.putClientProperty("JTable.autoStartsEdit", Boolean.valueOf(!readOnly));
				if (readOnly && ((JTable) component).isEditing()) {
					((JTable) component).getCellEditor().cancelCellEditing();
				}
			}
		}
	}

	// ------------------------------------------------------------------ margins

	/**
	 * The strip beside a table marking the rows of the differences.
	 */
	private class MarginArea extends JComponent {

		private static final long serialVersionUID = 1L;

		private final RowMarginSupport support;
		private final boolean from;

		MarginArea(RowMarginSupport support, boolean from) {
			this.support = support;
			this.from = from;
			setOpaque(true);
		}

		@Override
		public Dimension getPreferredSize() {
			Dimension size = support.getComponent().getPreferredSize();
			return new Dimension(12, size.height);
		}

		@Override
		protected void paintComponent(Graphics g) {
			g.setColor(getBackground() != null ? getBackground() : Color.WHITE);
			g.fillRect(0, 0, getWidth(), getHeight());
			int rows = support.getRowCount();
			for (Difference difference : differences) {
				int start = from ? difference.getDeletedStart() : difference.getAddedStart();
				int end = from ? difference.getDeletedEnd() : difference.getAddedEnd();
				int otherEnd = from ? difference.getAddedEnd() : difference.getDeletedEnd();
				if (end == Difference.NONE) {
					// rows only on the other side: a line where they would be
					g.setColor(from ? insertedColor : deletedColor);
					int y = start < rows ? support.getRowBounds(start).y : rows > 0 ? bottom(support.getRowBounds(rows - 1)) : 0;
					g.fillRect(0, Math.max(0, y - 1), getWidth(), 2);
					continue;
				}
				g.setColor(otherEnd == Difference.NONE ? from ? deletedColor : insertedColor : changedColor);
				for (int row = start; row <= end && row < rows; row++) {
					Rectangle r = support.getRowBounds(row);
					g.fillRect(1, r.y, getWidth() - 2, r.height);
				}
			}
		}

		private int bottom(Rectangle r) {
			return r.y + r.height;
		}
	}
}
