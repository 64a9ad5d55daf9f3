/*
 * Replacement for the commercial JIDE class
 * com.jidesoft.plaf.basic.BasicAutoFilterTableHeaderUIDelegate, written from its callers in this
 * project: paints a filter button at the right of every header cell (filled when the column is
 * filtered) and shows the filter popup of a column: a jide-oss JidePopup (createPopupWindow)
 * holding a PopupPanel (createPopupPanel) whose first component is a JideScrollPane with the list
 * of the column's distinct values (customizeList), below the conditions FilterFactoryManager has
 * for the column class. Picking "(All)" removes the column's filters, picking a value keeps the
 * rows equal to it (EqualFilter), picking a condition builds its filter with the FilterFactory
 * (operands: the picked value, else asked for); the filters go to the IFilterableTableModel behind
 * the table.
 */
package com.jidesoft.plaf.basic;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.CellRendererPane;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

import com.jidesoft.combobox.PopupPanel;
import com.jidesoft.comparator.ObjectComparatorManager;
import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.filter.CustomFilterEditor;
import com.jidesoft.filter.EqualFilter;
import com.jidesoft.filter.Filter;
import com.jidesoft.filter.FilterFactory;
import com.jidesoft.filter.FilterFactoryManager;
import com.jidesoft.grid.AutoFilterTableHeader;
import com.jidesoft.grid.IFilterableTableModel;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.JideScrollPane;

public class BasicAutoFilterTableHeaderUIDelegate extends BasicSortableTableHeaderUIDelegate {

	private static final int BUTTON_WIDTH = 14;
	private static final String ALL = UIManager.getString("AutoFilterTableHeader.allText") != null
			? UIManager.getString("AutoFilterTableHeader.allText") : "(All)";

	private JList valueList;
	private JList conditionList;
	private List<FilterFactory> conditions;

	public BasicAutoFilterTableHeaderUIDelegate(JTableHeader header, CellRendererPane rendererPane) {
		super(header, rendererPane);
	}

	// ------------------------------------------------------------------ hooks

	/**
	 * The hook for an editor of custom filter values; none by default.
	 */
	protected CustomFilterEditor createCustomFilterEditor(FilterFactoryManager manager, Class<?> type, ConverterContext context,
			Object[] selectedValues) {
		return null;
	}

	/**
	 * The panel of the popup: component 0 is a JideScrollPane around the list of the column's
	 * distinct values ("(All)" first); the column's conditions, if any, are listed above it.
	 */
	protected PopupPanel createPopupPanel(TableModel tableModel, int columnIndex, Object[] selectedValues) {
		PopupPanel panel = new PopupPanel(new BorderLayout());
		DefaultListModel<Object> values = new DefaultListModel<Object>();
		values.addElement(ALL);
		for (Object value : distinctValues(tableModel, columnIndex)) {
			values.addElement(value);
		}
		valueList = new JList(values);
		customizeList(valueList);
		if (selectedValues != null && selectedValues.length > 0) {
			valueList.setSelectedValue(selectedValues[0], true);
		}
		panel.add(new JideScrollPane(valueList), BorderLayout.CENTER);
		conditions = FilterFactoryManager.getDefaultInstance().getFilterFactories(tableModel.getColumnClass(columnIndex));
		conditionList = null;
		if (!conditions.isEmpty()) {
			DefaultListModel<String> texts = new DefaultListModel<String>();
			for (FilterFactory factory : conditions) {
				texts.addElement(factory.getConditionString(Locale.getDefault()));
			}
			conditionList = new JList(texts);
			conditionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			conditionList.setVisibleRowCount(Math.min(8, texts.size()));
			panel.add(new JScrollPane(conditionList), BorderLayout.NORTH);
		}
		return panel;
	}

	/**
	 * The hook that sets the value list up; by default single selection, up to 12 rows shown.
	 */
	protected void customizeList(JList list) {
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setVisibleRowCount(12);
	}

	/**
	 * The popup window of the filter panel.
	 */
	protected JidePopup createPopupWindow() {
		JidePopup popup = new JidePopup();
		popup.setMovable(false);
		popup.setResizable(true);
		return popup;
	}

	// ------------------------------------------------------------------ button

	@Override
	int getButtonWidth(int column) {
		return BUTTON_WIDTH;
	}

	@Override
	void paintButton(Graphics g, int column, Rectangle rect) {
		int x = rect.x + rect.width - BUTTON_WIDTH + 3;
		int y = rect.y + rect.height / 2 - 2;
		boolean filtered = isFiltered(column);
		g.setColor(filtered ? UIManager.getColor("textHighlight") != null ? UIManager.getColor("textHighlight") : Color.BLUE : Color.DARK_GRAY);
		int[] xs = {x, x + 8, x + 4};
		int[] ys = {y, y, y + 5};
		if (filtered) {
			g.fillPolygon(xs, ys, 3);
		} else {
			g.drawPolygon(xs, ys, 3);
		}
	}

	private boolean isFiltered(int column) {
		IFilterableTableModel model = getFilterableModel();
		JTable table = header.getTable();
		if (model == null || table == null || column >= table.getColumnCount()) {
			return false;
		}
		Filter[] filters = model.getFilters(table.convertColumnIndexToModel(column));
		return filters != null && filters.length > 0;
	}

	/**
	 * The view column whose filter button is at the point, -1 when none.
	 */
	int buttonColumnAt(Point point) {
		int column = header.columnAtPoint(point);
		if (column < 0 || getFilterableModel() == null) {
			return -1;
		}
		Rectangle rect = header.getHeaderRect(column);
		return point.x >= rect.x + rect.width - BUTTON_WIDTH ? column : -1;
	}

	private IFilterableTableModel getFilterableModel() {
		return header instanceof AutoFilterTableHeader ? ((AutoFilterTableHeader) header).getFilterableTableModel() : null;
	}

	// ------------------------------------------------------------------ popup

	void showFilterPopup(final int column) {
		final IFilterableTableModel model = getFilterableModel();
		JTable table = header.getTable();
		if (model == null || table == null) {
			return;
		}
		final int modelColumn = table.convertColumnIndexToModel(column);
		PopupPanel panel = createPopupPanel(model, modelColumn, new Object[0]);
		final JidePopup popup = createPopupWindow();
		popup.getContentPane().setLayout(new BorderLayout());
		popup.getContentPane().add(panel, BorderLayout.CENTER);
		popup.setOwner(header);
		final JList values = valueList;
		final JList conditionTexts = conditionList;
		final List<FilterFactory> factories = conditions;
		values.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				Object value = values.getSelectedValue();
				if (value == null) {
					return;
				}
				popup.hidePopup();
				model.removeAllFilters(modelColumn);
				if (!ALL.equals(value)) {
					EqualFilter filter = new EqualFilter(value);
					filter.setName(ObjectConverterManager.toString(value));
					model.addFilter(modelColumn, filter);
				}
				applied(model);
			}
		});
		if (conditionTexts != null) {
			conditionTexts.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseReleased(MouseEvent e) {
					int index = conditionTexts.getSelectedIndex();
					if (index < 0) {
						return;
					}
					Object picked = values.getSelectedValue();
					popup.hidePopup();
					FilterFactory factory = factories.get(index);
					Filter filter = createFilter(factory, ALL.equals(picked) ? null : picked);
					if (filter != null) {
						model.removeAllFilters(modelColumn);
						model.addFilter(modelColumn, filter);
						applied(model);
					}
				}
			});
		}
		Rectangle rect = header.getHeaderRect(column);
		Point location = new Point(rect.x, rect.y + rect.height);
		SwingUtilities.convertPointToScreen(location, header);
		popup.showPopup(location.x, location.y, header);
	}

	private void applied(IFilterableTableModel model) {
		model.refresh();
		header.repaint();
	}

	/**
	 * Builds the condition's filter; its operands are the picked value where it fits, else typed
	 * in by the user. Null when the user cancels or a typed operand cannot be read.
	 */
	private Filter createFilter(FilterFactory factory, Object picked) {
		Class[] types = factory.getExpectedDataTypes();
		String condition = factory.getConditionString(Locale.getDefault());
		Object[] operands = new Object[types == null ? 0 : types.length];
		StringBuilder name = new StringBuilder(condition == null ? factory.getName() : condition.trim());
		for (int i = 0; i < operands.length; i++) {
			Class<?> type = types[i];
			if (i == 0 && picked != null && (type == null || type.isInstance(picked))) {
				operands[i] = picked;
			} else {
				String text = JOptionPane.showInputDialog(header, condition, picked == null ? "" : ObjectConverterManager.toString(picked));
				if (text == null) {
					return null;
				}
				operands[i] = text;
				if (type != null && (Number.class.isAssignableFrom(type) || Date.class.isAssignableFrom(type) || type == Boolean.class)) {
					Object converted = ObjectConverterManager.fromString(text, type);
					if (converted == null) {
						return null;
					}
					operands[i] = converted;
				}
			}
			name.append(' ').append(ObjectConverterManager.toString(operands[i]));
		}
		Filter filter = factory.createFilter(operands);
		if (filter != null && filter.getName() == null) {
			filter.setName(name.toString().trim());
		}
		return filter;
	}

	private static List<Object> distinctValues(TableModel model, int column) {
		List<Object> values = new ArrayList<Object>();
		for (int row = 0; row < model.getRowCount(); row++) {
			Object value = model.getValueAt(row, column);
			if (value != null && !values.contains(value)) {
				values.add(value);
			}
		}
		try {
			values.sort((a, b) -> ObjectComparatorManager.compare(a, b));
		} catch (RuntimeException e) {
			// values that cannot be compared keep the order of the rows
		}
		return values;
	}
}
