/*
 * A scrollable list of ordered options, some of them selected; the nested Value class carries the
 * order and the selection. setValue rebuilds the list model from a Value's entries in order and
 * selects the ones marked as selected. getValue builds a new Value from the list's entries and its
 * current selection, unwrapping ValidValueObject entries. When events are not disabled, each
 * selection change tells the dialog the value was modified, and an action is sent once the
 * adjustment ends. getComponent returns the scroll pane for layout, while focus, enabling and
 * background go to the list. createComponent must run first.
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
import com.valrotra.tools.translator.Translations;

import java.awt.Color;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

public class OrderedSelectionListField extends AttributeField implements IFocusOwner {
    /**
     * Holds an ordered list of distinct values and the subset of them that is selected; every
     * mutator keeps selectedValues a subset of values.
     */
    public static class Value implements Serializable {
        private Vector<Object> values = new Vector<Object>();
        private Vector<Object> selectedValues = new Vector<Object>();
        
        public void add(Object o, boolean selected) {
            // Duplicates are ignored: adding a value that is already present keeps its position
            // and its selection unchanged.
            if (this.contains(o))
                return;
            values.add(o);
            setSelected(o, selected);
        }
        
        public void remove(Object o) {
            if (!this.contains(o))
                return;
            // The value is deselected before it is removed, so selectedValues never holds a value
            // that is no longer listed.
            this.setSelected(o, false);
            values.remove(o);
        }
        
        public boolean contains(Object o) {
            return values.contains(o);
        }
        
        public Collection<Object> getValues() {
            // Both getters return read-only views over the live vectors, so later changes to this
            // Value show through them.
            return Collections.unmodifiableCollection(this.values);
        }
        
        public Collection<Object> getSelectedValues() {
            return Collections.unmodifiableCollection(this.selectedValues);
        }
        
        public boolean isSelected(Object o) {
            return selectedValues.contains(o);
        }
        
        public void removeSelected() {
            // Because add rejects duplicates, each selected value appears only once and is removed
            // once.
            this.values.removeAll(selectedValues);
            this.selectedValues.clear();
        }
        
        public void setSelected(Object o, boolean selected) {
            if (!this.contains(o))
                return;
            // A value is added only if it is not already selected, which keeps selectedValues free
            // of duplicates.
            if (!this.isSelected(o) && selected)
                this.selectedValues.add(o);
            else if (this.isSelected(o) && !selected)
                this.selectedValues.remove(o);
        }
        
        public int indexOf(Object o) {
            return values.indexOf(o);
        }
        
        /**
         * Swaps the value with the one before it. For example, moving c in [a, b, c] gives [a, c,
         * b]; the first value, or a value that is absent (index -1), stays where it is.
         */
        public void moveTowardsFront(Object o) {
            int i = this.indexOf(o);
            if (i > 0) {
                values.remove(i);
                values.add(i - 1, o);
            }
        }
        
        public int size() {
            return this.values.size();
        }
        
        public void moveTowardsEnd(Object o) {
            int i = this.indexOf(o);
            // The last value, or a value that is absent, stays where it is.
            if (i >= 0 && i < this.size() - 1) {
                values.remove(i);
                values.add(i + 1, o);
            }
        }
        
    }
    
    private static Logger log = Logger.getLogger(OrderedSelectionListField.class);

    /**
     * The list that holds the options; it sits inside scroller, which is the component used for
     * layout.
     */
    private JList<Object> component;
    private JScrollPane scroller;

    @Override
    public JComponent getComponent() {
        return scroller;
    }
    
    @Override
    public JComponent getComponentForFocus() {
        return component;
    }

    @Override
    public Object getValue() {
        // Entries go through add, which ignores duplicates. If two entries unwrap to equal values,
        // only the first is kept, with its selection state.
        Value result = new Value();
        ListModel<Object> model = component.getModel();
        Collection<Object> selected = component.getSelectedValuesList();
        Object o;
        
        for (int i = 0; i < model.getSize(); ++i) {
            o = model.getElementAt(i);
            // Wrapped options are unwrapped, while selection is tested against the raw list entries.
            if(o instanceof ValidValueObject) {
                o = ((ValidValueObject) o).getValue();
            }
            result.add(o, selected.contains(model.getElementAt(i)));
        }
        
        return result;
    }
    
    /**
     * Captured once, on the first setValidationError call, from the list's background, or from the
     * scroll pane's if that is null.
     */
    private Color originalBGColor = null;
    @Override
    public void setValidationError(boolean failture) {
        if(originalBGColor == null) {
            originalBGColor = this.getComponentBackgroundColor();
        }
        if(originalBGColor == null) {
            originalBGColor = scroller.getBackground();
        }
        super.setValidationError(failture);
    }

    @Override
    public void setValue(Attribute attribute) {
        Object o = attribute.getValue();
        // A null value leaves the list as it is; nothing is cleared.
        if (o == null)
            return;
        // A value of any other type throws ClassCastException.
        Value value = (Value)o;
        // Rebuild options
        Iterator<Object> keys = value.getValues().iterator();
        DefaultListModel model = new DefaultListModel<Object>();
        // Build model
        while (keys.hasNext()) {
            Object o1 = keys.next();
            model.addElement(o1);
        }
        // Set list model
        component.setModel(model);
        // Set selection
        keys = value.getValues().iterator();
        component.revalidate();
        component.repaint();
        int index = 0;
        // index counts in the same order used to fill the model, so it matches row i. In
        // single-selection mode each addSelectionInterval replaces the last one, so only the last
        // selected value stays selected.
        while (keys.hasNext()) {
            Object o1 = keys.next();
            if (value.isSelected(o1)) {
                // Each selection change fires the listener added in createComponent, which reports
                // to the dialog unless eventsDisabled is set.
                component.addSelectionInterval(index, index);
                component.ensureIndexIsVisible(index);
            }
            index++;
        }
        component.invalidate();
        component.repaint();
    }


    @Override
    public void createComponent(Translations translations, IView parentView, IGuiContext context) {
        super.createComponent(translations, parentView, context);
        ILocal local = context.getManager().loadLocal(attributeComponent.getNode());
        this.component = ComponentFactory.LIST.create(context, local, "", true);
        // The attribute type decides between multiple-interval selection and single selection.
        if (this.attributeComponent.getAttributeType().isMultiSelection()) {
            this.component.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        } else {
            this.component.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }
        // The number of visible rows comes from the attribute type's row setting.
        this.component.setVisibleRowCount(this.attributeComponent.getAttributeType().getRows());
        this.component.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Changes made while eventsDisabled is set, such as those during setValue with
                // events disabled, are not reported.
                if (eventsDisabled)
                    return;
                dialog.valueModified(OrderedSelectionListField.this);
                // valueModified fires on every change, including intermediate ones while dragging;
                // actionPerformed fires only when the adjustment is finished.
                if (!e.getValueIsAdjusting()) {
                    dialog.actionPerformed(OrderedSelectionListField.this);
                }
            }
        });
        this.scroller = ComponentFactory.PANEL.createScrollPane(context, local, this.component);
        // Focus changes on the list go to uiSettingsProvider, which setComponentBackgroundColor
        // also uses when it is present.
        this.component.addFocusListener(uiSettingsProvider);
    }
    
    @Override
    public boolean indicateFocus() {
        // Focus is shown only while the list is enabled.
        return this.component.isEnabled();
    }
    
    @Override
    public boolean ownsFocus() {
        return this.component.hasFocus();
    }
    
    @Override
    public void doSetComponentBackgroundColor(Color color) {
        // Colors both the target handled by the superclass and the list itself, since the list is
        // inside the scroll pane.
        super.setComponentBackgroundColor(color);
        this.component.setBackground(color);
    }

    @Override
    public void clear() {
        // Only the selection is cleared; the options stay in the list.
        if (hasValue()) {
            this.component.clearSelection();
        }
    }
    
    @Override
    public boolean hasValue() {
        // getSelectedIndex returns -1 when nothing is selected, so any selected row counts as
        // having a value.
        return this.component.getSelectedIndex() >= 0;
    }

    @Override
    public Color getComponentBackgroundColor() {
        return this.component.getBackground();
    }
    
    @Override
    public void setComponentBackgroundColor(Color color) {
        // If uiSettingsProvider is present, it applies the background; otherwise the color is set
        // directly through doSetComponentBackgroundColor.
        if (this.uiSettingsProvider != null)
            this.uiSettingsProvider.setComponentBackground(color);
        else
            doSetComponentBackgroundColor(color);
    }
    
    @Override
    public void setEditable(boolean editable) {
        getAttributeType().setEditable(editable);
        this.component.setEnabled(editable);
    }
    

    @Override
    public boolean validate(IDialogInfo form) {
        // A required field is valid only when at least one row is selected; a field that is not
        // required is always valid.
        if (getAttributeType().isRequired()) {
            return this.hasValue();
        }

        return true;
    }
}
