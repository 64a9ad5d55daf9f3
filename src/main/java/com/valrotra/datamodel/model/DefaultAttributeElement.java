/*
 * Mutable attribute definition built up while a model configuration is read: the constructors fix
 * the name, and setters fill in the remaining properties one by one. A table attribute keeps its
 * columns as further MutableAttributeElement instances in an owned list, which can be appended to,
 * replaced wholesale or searched by name.
 */
package com.valrotra.datamodel.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Attribute definition of a model type as read from the model configuration. Properties not set
 * keep the defaults of AttributeType: type String, length 200, editable and enabled.
 */
public class DefaultAttributeElement implements MutableAttributeElement {

    /**
     * Only the name is fixed after construction; label and type can still be changed.
     */
    private final String name;
    private String label;
    private String type;
    private int length = 200;
    private String collectionType;
    /**
     * Starts at 0, unlike length.
     */
    private int collectionLength;
    private boolean selectionList;
    private boolean required;
    private boolean key;
    private boolean editable = true;
    private boolean hidden;
    private boolean enabled = true;
    private boolean multiSelection;
    /**
     * Created once and never replaced; setTableColumns refills it in place, so a list obtained
     * earlier from getTableColumns sees the new columns.
     */
    private final List<MutableAttributeElement> tableColumns = new ArrayList<>();

    /**
     * Uses the name as the label and "String" as the type, e.g. new
     * DefaultAttributeElement("status") gets the label "status".
     */
    public DefaultAttributeElement(String name) {
        this(name, name, "String");
    }

    public DefaultAttributeElement(String name, String label, String type) {
        this.name = name;
        this.label = label;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getCollectionType() {
        return collectionType;
    }

    public void setCollectionType(String collectionType) {
        this.collectionType = collectionType;
    }

    public int getCollectionLength() {
        return collectionLength;
    }

    public void setCollectionLength(int collectionLength) {
        this.collectionLength = collectionLength;
    }

    public boolean isSelectionList() {
        return selectionList;
    }

    public void setSelectionList(boolean selectionList) {
        this.selectionList = selectionList;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isKey() {
        return key;
    }

    public void setKey(boolean key) {
        this.key = key;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isMultiSelection() {
        return multiSelection;
    }

    public void setMultiSelection(boolean multiSelection) {
        this.multiSelection = multiSelection;
    }

    /**
     * Returns null when there is no column of that name.
     */
    public MutableAttributeElement getTableColumn(String attrName) {
        // Scans in insertion order, so with duplicate names the first added column wins; a column
        // whose getName() returns null makes equals throw a NullPointerException.
        for (MutableAttributeElement column : tableColumns) {
            if (column.getName().equals(attrName)) {
                return column;
            }
        }
        return null;
    }

    /**
     * Hands out the internal list itself, not a copy; the wildcard type stops callers from adding
     * anything to it except null.
     */
    public List<? extends MutableAttributeElement> getTableColumns() {
        return tableColumns;
    }

    public void addTableColumn(MutableAttributeElement column) {
        // No check for an existing column of the same name, so duplicates are kept and
        // getTableColumn finds the earlier one.
        tableColumns.add(column);
    }

    public void setTableColumns(List<? extends MutableAttributeElement> tableColumns) {
        // Clearing first means the call replaces the columns instead of appending; the argument
        // must not be this element's own list, since clearing it would leave nothing to add.
        this.tableColumns.clear();
        this.tableColumns.addAll(tableColumns);
    }

    @Override
    public String toString() {
        // Shows only name and type, e.g. AttributeElement(status, String).
        return "AttributeElement(" + name + ", " + type + ")";
    }
}
