/*
 * Adds setters to AttributeElement so an attribute's label, type, lengths, collection type and
 * flags can be set after creation, together with lookup and replacement of its nested table
 * columns, which are also mutable attribute elements.
 */
package com.valrotra.datamodel.model;

import java.util.List;

public interface MutableAttributeElement extends AttributeElement {
    public MutableAttributeElement getTableColumn(String attrName);

    public List<? extends MutableAttributeElement> getTableColumns();

    public void setLabel(String label);

    public void setType(String type);

    public void setLength(int length);

    public void setCollectionType(String collectionType);

    public void setCollectionLength(int collectionLength);

    public void setSelectionList(boolean selectionList);

    public void setRequired(boolean required);

    public void setEnabled(boolean enabled);

    public void setHidden(boolean hidden);

    public void setEditable(boolean editable);

    public void setKey(boolean key);

    public void setMultiSelection(boolean multiSelection);

    public void addTableColumn(MutableAttributeElement column);

    public void setTableColumns(List<? extends MutableAttributeElement> tableColumns);

}
