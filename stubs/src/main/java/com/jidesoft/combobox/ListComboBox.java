/*
 * Replacement for the commercial JIDE class com.jidesoft.combobox.ListComboBox, written from its
 * callers in this project: a combo box whose popup lists the items of a ComboBoxModel (shown with
 * the given ListCellRenderer); picking an item selects it, shows it in the editor and fires an
 * ActionEvent.
 */
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

public class ListComboBox extends AbstractComboBox {

	private static final long serialVersionUID = 1L;

	private ComboBoxModel model;
	private ListCellRenderer renderer;

	public ListComboBox() {
		super();
	}

	public void setModel(ComboBoxModel model) {
		this.model = model == null ? new DefaultComboBoxModel() : model;
		getEditor().setItem(this.model.getSelectedItem());
	}

	private ComboBoxModel getModel() {
		if (model == null) {
			model = new DefaultComboBoxModel();
		}
		return model;
	}

	public void setRenderer(ListCellRenderer renderer) {
		this.renderer = renderer;
		getEditor().setItem(getModel().getSelectedItem());
	}

	private ListCellRenderer getRenderer() {
		return renderer != null ? renderer : new DefaultListCellRenderer();
	}

	/**
	 * A read-only text field showing the selected item as the renderer shows it.
	 */
	@Override
	public EditorComponent createEditorComponent() {
		final TextFieldEditorComponent editorComponent = new TextFieldEditorComponent(this, Object.class) {
			private static final long serialVersionUID = 1L;

			@Override
			public void setEditable(boolean editable) {
			}

			@Override
			public Object getItem() {
				return getSelectedItem();
			}

			@Override
			public void setItem(Object item) {
				Component shown = getRenderer().getListCellRendererComponent(new JList(), item, -1, false, false);
				setText(shown instanceof JLabel ? ((JLabel) shown).getText() : item == null ? "" : item.toString());
			}
		};
		editorComponent.field.setEditable(false);
		editorComponent.field.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (isEnabled()) {
					if (isPopupVisible()) {
						hidePopup();
					} else {
						showPopup();
					}
				}
			}
		});
		return editorComponent;
	}

	@Override
	public PopupPanel createPopupComponent() {
		final JList list = new JList(getModel());
		list.setCellRenderer(getRenderer());
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setSelectedValue(getModel().getSelectedItem(), true);
		list.setVisibleRowCount(Math.min(10, Math.max(1, getModel().getSize())));
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				int index = list.locationToIndex(e.getPoint());
				if (index >= 0) {
					hidePopup();
					setSelectedItem(getModel().getElementAt(index));
				}
			}
		});
		PopupPanel panel = new PopupPanel(new BorderLayout());
		panel.add(new JScrollPane(list), BorderLayout.CENTER);
		panel.setPreferredSize(new Dimension(Math.max(getWidth(), panel.getPreferredSize().width), panel.getPreferredSize().height));
		return panel;
	}

	@Override
	public Object getSelectedItem() {
		return getModel().getSelectedItem();
	}

	@Override
	public void setSelectedItem(Object item) {
		Object old = getModel().getSelectedItem();
		getModel().setSelectedItem(item);
		getEditor().setItem(item);
		if (old == null ? item != null : !old.equals(item)) {
			fireActionEvent();
		}
	}
}
