/*
 * Shows an attribute whose value is a map from list items to "+" or "-" as a scrollable JList,
 * with the "+" items selected. setValue rebuilds the list model from the map keys, sorted if the
 * component asks for it, then applies the selection. getValue reverses this, returning a new map
 * that marks every model item by whether it is selected. createComponent must run first, since it
 * creates the list, its scroll pane and the listeners. Selection changes notify the dialog unless
 * eventsDisabled is set, and required attributes validate only when an item is selected.
 */
package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.IFocusOwner;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.translator.Translations;

import java.awt.Color;
import java.awt.Component;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

/**
 * Implementation of AttributeField using selection list component as its field.
 */

public class SelectionListField extends AttributeField implements IFocusOwner{

	/** Logger */
	private static Logger log = Logger.getLogger(SelectionListField.class);


	/**
	 * The list that holds the items; value, focus and colour calls act on it.
	 */
	private JList<Object> component;
	/**
	 * Scroll pane around the list, returned by getComponent for layout.
	 */
	private JScrollPane scroller;
	/**
	 * Filled lazily on the first setValidationError call.
	 */
	private Color originalBGColor;

	/**
	 * Returns AttributeField component for displaying. In this case it is just JList with scroll bar.
	 * @return scroller
	 */
	@Override
	public JComponent getComponent() {
		return scroller;
	}
	@Override
	public JComponent getComponentForFocus() {
		return component;
	}

	/**
	 * Returns value of JList. Sets "+" if list element is selected, "-" otherwise.
	 */
	@Override
	public Object getValue() {

    	// Example: model [a, b, c] with b selected gives {a="-", b="+", c="-"}; being a HashMap,
    	// the result keeps no item order.
    	HashMap<Object, String> result = new HashMap<>();
    	ListModel<Object> model = component.getModel();
    	Collection<Object> selected = (Collection<Object>)(component.getSelectedValuesList());

    	for (int i = 0; i < model.getSize(); i++) {
    		Object item = model.getElementAt(i);
    		if (selected.contains(item))
    			result.put(item, "+");
    		else
    			result.put(item, "-");
    	}
		return result;
	}


	/**
	 * Sets local selection list model and display values according to set attribute.
	 * @param attribute
	 */
	@Override
	public void setValue(Attribute attribute) {
		Object value = attribute.getValue();
		// A null value leaves the current model and selection untouched.
		if (value == null)
    		return;

		Map<Object, String> valueMap = (Map<Object, String>)value;
		Map<Object, String> map;

		// When sorting, keys are ordered by CheckboxSelectionListField.sortValidValues and copied
		// into a LinkedHashMap so iteration keeps that order; otherwise the map's own order is
		// used.
		if (getAttributeComponent().isSortField()) {
			Object[] sortKeyArray = valueMap.keySet().toArray();
			CheckboxSelectionListField.sortValidValues(sortKeyArray);
			map = new LinkedHashMap<>();
			for (Object key : sortKeyArray)
				map.put(key, valueMap.get(key));
		} else
			map = valueMap;

		Iterator<Object> it = map.keySet().iterator();
    	// A fresh model replaces the old one, dropping the previous items and selection.
    	DefaultListModel model = new DefaultListModel();
    	while (it.hasNext()) {
    		Object o = it.next();
    		if (log.isDebugEnabled())
    			log.debug(o);
    		model.addElement(o);
    	}
    	component.setModel(model);

    	// A second pass in the same key order, so index matches each key's row in the new model.
    	it = map.keySet().iterator();
    	component.revalidate();
    	component.repaint();
    	int index = 0;
    	while (it.hasNext()) {
    		Object o = it.next();
    		String s = map.get(o);
    		// Only "+" selects a row, e.g. {x="-", y="+"} selects row 1; in single-selection mode
    		// each add replaces the previous one, so the last "+" wins.
    		if (s.equals("+")) {
    			component.addSelectionInterval(index, index);
    			component.ensureIndexIsVisible(index);
    		}
    		index += 1;
    	}
    	component.invalidate();
    	component.repaint();

	}

	/**
	 * The function create and initialize selection list component and stores form listener in the component in case of user selection
	 */
	@Override
	public void createComponent(Translations translations, final IView parentView, final IGuiContext context) {
		super.createComponent(translations, parentView, context);

		ILocal local = context.getManager().loadLocal(attributeComponent.getNode());
		component = ComponentFactory.LIST.create(context, local, "", true);
		// Multi-selection attributes allow any set of rows; others allow one row.
		if (attributeComponent.getAttributeType().isMultiSelection()) {
			component.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		} else {
			component.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}
		component.setVisibleRowCount(attributeComponent.getAttributeType().getRows());

		// on-change
		component.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				if (eventsDisabled)
					return;
				// Each selection change reports a modification, but actionPerformed fires only
				// after the adjustment ends, so a mouse drag gives one action.
				dialog.valueModified(SelectionListField.this);
				if (!e.getValueIsAdjusting())
					dialog.actionPerformed(SelectionListField.this);
			}
		});
		component.setCellRenderer(new DefaultListCellRenderer(){
			@Override
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Valid value objects with an image get it as the icon, and the default renderer
				// supplies the text.
				if (value instanceof ValidValueObject) {
					if (((ValidValueObject) value).getImage() != null) {
						label.setIcon(((ValidValueObject) value).getImage().getIcon(ResourceLoader.getInstance(), label.getFont(), ComponentFactory.isDarkTheme(label)));
					}
				}
				return label;
			}

		});
		scroller = ComponentFactory.PANEL.createScrollPane(context, local, component);
		// add focus listener for storing background color
		component.addFocusListener(uiSettingsProvider);
	}

	@Override
	public boolean indicateFocus() {
		// Focus is indicated only while the list is enabled, which is how setEditable expresses
		// editability.
		return component.isEnabled();
	}
	@Override
	public boolean ownsFocus() {
		return component.hasFocus();
	}

	public void doSetComponentBackgroundColor(Color color) {
		// Sets both the inherited background and the list's own background.
		super.setComponentBackgroundColor(color);
		component.setBackground(color);
	}

	@Override
	public void clear() {
		// Clearing only acts when some row is selected.
		if(hasValue())
			component.clearSelection();
	}

	public boolean hasValue() {
		// True when at least one row is selected; getSelectedIndex gives -1 when none is.
		return component.getSelectedIndex()>=0;
	}

	@Override
	public void setEditable(boolean editable) {
		getAttributeType().setEditable(editable);
		// A read-only list is disabled, so the user cannot change its selection.
		component.setEnabled(editable);
	}

	@Override
	public boolean validate(IDialogInfo form) {
		if (getAttributeType().isRequired()) {
			return hasValue();
		}
		return true;
	}

	@Override
	public void setValidationError(boolean failture) {
		// The original background is captured before the first error marking; if the list has
		// none, the scroll pane's background is used.
		if (originalBGColor == null) {
			originalBGColor = getComponentBackgroundColor();
		}
		if (originalBGColor == null) {
			originalBGColor = scroller.getBackground();
		}
		super.setValidationError(failture);
	}

	@Override
	public Color getComponentBackgroundColor() {
		return component.getBackground();
	}

	@Override
	public void setComponentBackgroundColor(Color color) {
		if (uiSettingsProvider != null) {
			uiSettingsProvider.setComponentBackground(color);
		} else {
			doSetComponentBackgroundColor(color);
		}
	}

	/**
	 * @return the selected item
	 */
	public Object getSelectedItem() {
		// Returns the value at the lowest selected index, or null when nothing is selected.
		return component.getSelectedValue();
	}

}
