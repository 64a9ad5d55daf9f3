/*
 * Extends JIDE's auto-filter header UI so that header cells take the configured colours and column
 * highlight, custom filter editors come from the supplied factory, and the filter value popup uses
 * the application's styling. createDefaultDelegate builds the inner delegate, which reads the
 * enclosing instance's fields and the table manager on every render and popup. The manager
 * supplies the highlighted column index, using the tree-table index when isTreeTable is set, along
 * with the minimal-header options. The popup's value list is de-duplicated and given a fixed row
 * height before it is shown.
 */
package com.valrotra.client.gui.tabletools;

import com.valrotra.client.customfilter.ICustomFilterEditorFactory;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.treetable.TableCellValue;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.simpletree.JIDETableManager;
import com.jidesoft.combobox.PopupPanel;
import com.jidesoft.converter.ConverterContext;
import com.jidesoft.filter.CustomFilterEditor;
import com.jidesoft.filter.FilterFactoryManager;
import com.jidesoft.plaf.TableHeaderUIDelegate;
import com.jidesoft.plaf.basic.BasicAutoFilterTableHeaderUI;
import com.jidesoft.plaf.basic.BasicAutoFilterTableHeaderUIDelegate;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.JideScrollPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.CellRendererPane;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;

/**
 * An auto filter table header UI that uses the application's colors, custom filter editors and popup styling.
 */
public class JIDEAutoFilterTableHeaderUI extends BasicAutoFilterTableHeaderUI {
	/**
	 * Creates a new JIDEAutoFilterTableHeaderUI object.
	 */
	public JIDEAutoFilterTableHeaderUI(ICustomFilterEditorFactory editorFactory, Color background, Color foreground, JIDETableManager manager, boolean isTreeTable) {
		super();
		this.editorFactory = editorFactory;
		this.background = background;
		this.foreground = foreground;
		this.manager = manager;
		this.isTreeTable = isTreeTable;
	}

	/**
	 * This is an inner, non-static class, so its overrides can reach editorFactory, the colours,
	 * manager and isTreeTable of the enclosing UI.
	 */
	private class JIDEAutoFilterTableHeaderUIDelegate extends BasicAutoFilterTableHeaderUIDelegate {

		private JIDEAutoFilterTableHeaderUIDelegate(JTableHeader header, CellRendererPane rendererPane) {
			super(header, rendererPane);
		}

		@Override
		protected CustomFilterEditor createCustomFilterEditor(FilterFactoryManager manager, Class<?> type, ConverterContext context, Object[] selectedValues) {
			// Editor creation is handed wholly to the factory given at construction. The manager
			// parameter here is JIDE's FilterFactoryManager, not the table manager field.
			return editorFactory.createCustomFilterEditor(manager, type, context, selectedValues);
		}

		@Override
		protected void customizeRendererComponent(Component c, int row, int column, Rectangle r) {
			// The superclass fills in the cell first. The background and borders set afterwards
			// replace what it set.
			super.customizeRendererComponent(c, row, column, r);
			if (c instanceof JLabel) {
				// The highlight colour, highlight index and header style options are read from the
				// manager on each render, so changes there take effect on the next repaint.
				TableHeaderTools.configureTableHeaderLabel((JLabel) c, background, foreground, manager.getHeaderHighlightBackground(), column, isTreeTable ? manager.getHighlightTreeTableHeaderIndex() :manager.getHighlightTableHeaderIndex(), manager.isMinimalTableHeader(), manager.isMinimalHeaderWithGradient(), manager.isCalculateHeaderHighlightBackground());
			}
		}

		/**
		 * This is a linear membership test used for de-duplication. Two TableCellValue entries
		 * count as equal when compareTo returns 0; otherwise equals decides. Each call is O(n), so
		 * de-duplicating n entries costs O(n²).
		 */
		private boolean contains(ArrayList values, Object value) {
			for (java.lang.Object object : values) {
				if(value instanceof TableCellValue && object instanceof TableCellValue) {
					int c = ((TableCellValue) object).compareTo(value);
					if(c == 0) {
						return true;
					}
				}
				if(object.equals(value)) {
					return true;
				}
			}
			return false;
		}

		@Override
		protected void customizeList(JList list) {
			super.customizeList(list);
			ListModel model = list.getModel();
			// The entries are copied out of the model here because that model is replaced at the
			// end of this method.
			Object fixedPrototype[] = new Object[model.getSize()];
			for(int i=0; i<model.getSize(); i++) {
				fixedPrototype[i] = model.getElementAt(i);
			}
			ArrayList<Object> fixedPrototypeList = new ArrayList<Object>();
			for (Object fixed : fixedPrototype) {
				// The first occurrence of each value is kept, in the original order; for example,
				// entries A, B, A become A, B.
				if(!contains(fixedPrototypeList, fixed)) {
					fixedPrototypeList.add(fixed);
				}
			}
			// give every entry the row height of a rendered sample text
			final Component component = list.getCellRenderer().getListCellRendererComponent(list, "FOO", 0, false, false);
			int fixedCellHeight = component.getPreferredSize().height;
			// Every row gets the height of the rendered sample, so the list does not measure each
			// entry separately.
			list.setFixedCellHeight(fixedCellHeight);
			// The de-duplicated entries go into a fresh DefaultComboBoxModel, which takes the
			// place of the model the superclass installed.
			list.setModel(new DefaultComboBoxModel(fixedPrototypeList.toArray(new Object[0])));
		}

		@Override
		protected PopupPanel createPopupPanel(TableModel tableModel, int columnIndex, Object[] selectedValues) {
			PopupPanel panel = super.createPopupPanel(tableModel, columnIndex, selectedValues);
			// Styling is applied only when the panel's first child is a JideScrollPane; otherwise
			// the panel is returned as the superclass built it.
			final Component component = panel.getComponent(0);
			if(component instanceof JideScrollPane) {
				JideScrollPane scrollPane = (JideScrollPane) component;
				IView parentView = manager.getParentView();
				// The parent view and its ILocal are both passed to the panel configuration and
				// the colour lookups below.
				ILocal local = parentView.getLocal();
				ComponentFactory.PANEL.configure(scrollPane, parentView, local);
				final Component view = scrollPane.getViewport().getView();
				if(view instanceof JList) {
					JList list = (JList) view;
					list.setBorder(BorderFactory.createEmptyBorder());
					// The selection colours use the parent view's menu item colour keys.
					list.setSelectionBackground(GuiGetter.getColor(parentView, local, "menuitem-selectionbackground"));
					list.setSelectionForeground(GuiGetter.getColor(parentView, local, "menuitem-selectionforeground"));
				}
			}
			return panel;
		}

		@Override
		protected JidePopup createPopupWindow() {
			JidePopup jidePopup = super.createPopupWindow();
			// JIDE's default popup border is replaced by the application's line border.
			jidePopup.setPopupBorder(ComponentFactory.createLineBorder());
			return jidePopup;
		}
	}


	/**
	 * The hook to create a new com.jidesoft.plaf.TableHeaderUIDelegate. This allows users to override it to use their own
	 * delegate. Subclass should override it and return its own delegate.
	 *
	 * @return a delegate instance.
	 */
	@Override
	protected TableHeaderUIDelegate createDefaultDelegate() {
		// A new CellRendererPane is created for the delegate each time this hook runs.
		return new JIDEAutoFilterTableHeaderUIDelegate(this.header, new CellRendererPane());
	}

	private static Logger log = Logger.getLogger(JIDEAutoFilterTableHeaderUI.class);

	private Color background, foreground;
	private ICustomFilterEditorFactory editorFactory;
	/**
	 * The manager supplies the highlight settings and the parent view. It must be non-null,
	 * because it is dereferenced on every render and popup.
	 */
	private final JIDETableManager manager;
	private boolean isTreeTable;
}
