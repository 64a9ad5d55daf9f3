/*
 * A single-selection list of attribute types, wrapped in a scroll pane and sorted and displayed by
 * a "translated label (name)" string. The same string feeds the ListSearchable type-ahead search,
 * the sort comparator and the cell renderer, so what the user sees, searches and the order all
 * agree. Contents come either from a given array or from the AttributeTypeProvider for an entity
 * type.
 */
package com.veltaren.client.gui.tools;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.tools.AttributeTypeProvider;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.swing.ListSearchable;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.text.Position;

public class AttributeKeyList {
	private JList<AttributeType> attributeJList;
	private JScrollPane attributeComponent;
	private AttributeTypeProvider provider;

	public AttributeKeyList(AttributeTypeProvider provider) {
		this.provider = provider;
		attributeJList = new JList<AttributeType>() {
			// Built-in prefix navigation is disabled; ListSearchable handles searching
			@Override
			public int getNextMatch(String prefix, int startIndex, Position.Bias bias) {
				return -1;
			}
		};
		attributeJList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		attributeJList.setEnabled(true);
		// Search matches against the same text the renderer shows, so typing part of a translated
		// label or a name finds the entry.
		ListSearchable searchable = new ListSearchable(attributeJList) {
			protected String convertElementToString(Object object) {
				if (object instanceof AttributeType) {
					return converToString((AttributeType) object);
				} else
					return object == null ? "" : object.toString();
			}
		};
		searchable.installListeners();
		attributeComponent = new JScrollPane(attributeJList);
		ComponentFactory.setECSScrollbarUI(attributeComponent);
		attributeComponent.setPreferredSize(new Dimension(300, 100));
		// The list's original renderer is kept and wrapped, so default selection colours and
		// borders still apply to the string form.
		ListCellRenderer renderer = attributeJList.getCellRenderer();
		attributeJList.setCellRenderer(new AttributeListCellRenerer(renderer));
	}

	public JComponent getComponent() {
		return attributeComponent;
	}

	public JList<AttributeType> getJList() {
		return attributeJList;
	}

	public AttributeType getSelectedValue() {
		return attributeJList.getSelectedValue();
	}

	public void setSelectedValue(AttributeType matchingType, boolean scroll) {
		attributeJList.setSelectedValue(matchingType, scroll);
	}

	public void setList(AttributeType[] attributeTypes, String selected) {
		DefaultListModel<AttributeType> model = new DefaultListModel<AttributeType>();
		// Arrays.sort reorders the caller's array in place.
		Arrays.sort(attributeTypes, new Comparator<AttributeType>() {
			@Override
			public int compare(AttributeType o1, AttributeType o2) {
				return converToString(o1).compareTo(converToString(o2));
			}
		});
		for (AttributeType attributeType : attributeTypes) {
			model.addElement(attributeType);
		}
		attributeJList.setModel(model);
		// Matching is by name; a null or unknown selected leaves nothing selected, and if several
		// types share the name the last one ends up selected because selection mode is single.
		for (AttributeType attributeType : attributeTypes) {
			if (attributeType.getName().equals(selected)) {
				attributeJList.setSelectedValue(attributeType, true);
			}
		}
	}

	public void setList(EntityType type, String selected) {
		// Uses whatever provider is current, so a setAttributeProvider call changes the types
		// offered by later calls.
		AttributeType[] attributeTypes = provider.getTypes(type);
		setList(attributeTypes, selected);
	}

	public String converToString(AttributeType type) {
		if (type != null) {
			// A translation of "Length" and name "len" gives "Length (len)"; a null type is shown
			// as "<null>" instead of throwing.
			return Translations.get(type.getLabel()) + " (" + type.getName() + ")";
		} else {
			return "<null>";
		}

	}

	class AttributeListCellRenerer implements ListCellRenderer<AttributeType> {
		ListCellRenderer renderer;

		public AttributeListCellRenerer(ListCellRenderer renderer) {
			super();
			this.renderer = renderer;
		}

		@Override
		public Component getListCellRendererComponent(JList<? extends AttributeType> list, AttributeType value,
				int index, boolean isSelected, boolean cellHasFocus) {
			// Passes the string rather than the AttributeType so the delegate renderer draws text,
			// not the object's toString.
			return renderer.getListCellRendererComponent(list, converToString(value), index, isSelected, cellHasFocus);
		}
	}

	public void setAttributeProvider(AttributeTypeProvider dialogAttributeProvider) {
		provider = dialogAttributeProvider;
	}
}
