/*
 * Read-only view of a model attribute: its name, label, type, lengths, flags and nested table
 * columns, where each column is itself an AttributeElement. toAttributeType turns any
 * implementation into an AttributeType through the shared converter.
 */
package com.valrotra.datamodel.model;

import com.valrotra.datamodel.AttributeType;

import java.util.List;

public interface AttributeElement {
    String getName();

    String getLabel();

    String getType();

    String getCollectionType();

    int getCollectionLength();

    int getLength();

    boolean isSelectionList();

    boolean isRequired();

    boolean isKey();

    boolean isEditable();

    boolean isHidden();

    boolean isEnabled();

    boolean isMultiSelection();

    AttributeElement getTableColumn(String name);

    List<? extends AttributeElement> getTableColumns();

    /**
     * Copies the converter's listed properties and all table columns, but not any other data an
     * implementation may carry.
     */
    default AttributeType toAttributeType(){
        return AttributeElementConverter.convertToAttributeType(this);
    }
}
