/*
 * Replacement for the commercial JIDE class com.jidesoft.grid.Property, written from its callers
 * in this project: one row of a PropertyTable (column 0 the display name, column 1 the value of
 * the property's type), with the editor and converter contexts its value is edited and shown
 * with. Subclasses hold the value (getValue/setValue) and report changes with firePropertyChange,
 * which makes the table show them.
 */
package com.jidesoft.grid;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import com.jidesoft.converter.ConverterContext;

public abstract class Property extends DefaultExpandableRow {

	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	private final String name;
	private final String displayName;
	private final Class<?> type;
	private final String category;
	private ConverterContext converterContext;
	private EditorContext editorContext;

	public Property(String name) {
		this(name, name);
	}

	public Property(String name, String displayName) {
		this(name, displayName, String.class);
	}

	public Property(String name, String displayName, Class<?> type) {
		this(name, displayName, type, null);
	}

	public Property(String name, String displayName, Class<?> type, String category) {
		this(name, displayName, type, category, null);
	}

	public Property(String name, String displayName, Class<?> type, String category, ConverterContext converterContext) {
		this.name = name;
		this.displayName = displayName;
		this.type = type == null ? String.class : type;
		this.category = category;
		this.converterContext = converterContext;
	}

	public abstract Object getValue();

	public abstract void setValue(Object value);

	public String getDisplayName() {
		return displayName != null ? displayName : name;
	}

	public String getCategory() {
		return category;
	}

	/**
	 * The name preceded by the full names of the parent properties.
	 */
	public String getFullName() {
		Expandable parent = getParent();
		return parent instanceof Property ? ((Property) parent).getFullName() + "." + name : name;
	}

	public boolean hasValue() {
		return true;
	}

	public boolean isRequired() {
		return false;
	}

	public void setConverterContext(ConverterContext converterContext) {
		this.converterContext = converterContext;
	}

	public EditorContext getEditorContext() {
		return editorContext;
	}

	public void setEditorContext(EditorContext editorContext) {
		this.editorContext = editorContext;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}

	public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		changeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

	// ------------------------------------------------------------------ the row

	@Override
	public Object getValueAt(int columnIndex) {
		return columnIndex == 0 ? getDisplayName() : getValue();
	}

	@Override
	public void setValueAt(Object value, int columnIndex) {
		if (columnIndex == 1) {
			setValue(value);
		}
	}

	@Override
	public boolean isCellEditable(int columnIndex) {
		return columnIndex == 1;
	}

	@Override
	public Class<?> getCellClassAt(int columnIndex) {
		return columnIndex == 1 ? type : String.class;
	}

	@Override
	public ConverterContext getConverterContextAt(int columnIndex) {
		return columnIndex == 1 ? converterContext : null;
	}

	@Override
	public EditorContext getEditorContextAt(int columnIndex) {
		return columnIndex == 1 ? editorContext : null;
	}

	@Override
	public String toString() {
		return getDisplayName();
	}
}
