/*
 * Holds one tree table cell: the attribute and its type and key, the node of the row, the column
 * name and the column config. It gives the cell its display text, a sort order and access to
 * column parameters and the row's "link" browser config.
 */
package com.valrotra.client.gui.treetable;

import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.ColumnConfig;
import com.valrotra.client.gui.dialog.AttributeValueConverter;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.ValidValueObject;

public class TableCellValue implements Comparable {
    AttributeType type;
    private Attribute attribute;
    private AttributeKey attributeKey;
    private EntityTreeNode node;
    private ColumnConfig columnConfig;
    private String columnName;


    public TableCellValue(AttributeType type, Attribute attribute, AttributeKey attributeKey, EntityTreeNode node, String columName, ColumnConfig columnConfig) {
        this.columnName = columName;
        this.type = type;
        this.attribute = attribute;
        this.attributeKey = attributeKey;
        this.node = node;
        this.columnConfig = columnConfig;
    }

    public AttributeType getType() {
        return type;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    @SuppressWarnings("unchecked")
    public int compareTo(Object o) {
        if(o instanceof TableCellValue) {
            TableCellValue to = (TableCellValue)o;
            Attribute toAttribute = to.getAttribute();
            Object value = attribute != null && attribute.getValue() != null ? attribute.getComparable() : "";
            Object toValue = toAttribute != null && toAttribute.getValue() != null ? toAttribute.getComparable() : "";

            if(value.getClass().equals(toValue.getClass()) && value instanceof Comparable)
                return ((Comparable)value).compareTo(toValue);
            else
                return getStringValue().compareTo(to.getStringValue());
        }
        else
            throw new ClassCastException();
    }

    public Object getValue() {
        if(attribute == null)
            return null;
        return attribute.getValue();
    }

    /**
     * Prefers the attribute's own displayed value, then the displayed value of a ValidValueObject,
     * and only then converts the raw value according to the cell type.
     */
    public String getStringValue() {
        if(attribute == null)
            return "";
        if(attribute.hasDisplayedValue())
            return attribute.getDisplayedValue();
        if(attribute.getValue() instanceof ValidValueObject && ((ValidValueObject)attribute.getValue()).getDisplayedValue() != null)
            return ((ValidValueObject)attribute.getValue()).getDisplayedValue();
        return AttributeValueConverter.convertValueToString(getAttribute().getValue(), type);
    }
    
    public boolean isNumber() {
    	// Only double, integer and long types count; a null type gives false.
    	if ( type !=null && (type.isDouble() || type.isInteger() || type.isLong())) {
    		return true;
    	}
    	return false;
    }

    @Override
	public String toString() {
        return getStringValue();
    }

    /**
     * Null when there is no node or the node has no handle.
     */
    public Entity getEntity() {
        if(getNode() != null && getNode().getEntityHandle() != null)
            return getNode().getEntityHandle().getEntity();
        return null;
    }

    public AttributeKey getAttributeKey() {
        return attributeKey;
    }

    public EntityTreeNode getNode() {
        return node;
    }

    public String getColumnName() {
        return columnName;
    }

    /**
     * Without a column config the default is returned unchanged.
     */
    public String getColumnParameter(String name, String defaultValue) {
        if(columnConfig == null)
            return defaultValue;
        return columnConfig.getParameter(name, defaultValue);
    }

    /**
     * False when there is no node or the node has no "link" config; otherwise that config decides
     * for this cell's attribute key.
     */
    public boolean hasOnLinkClick(String configName) {
        if(node == null)
            return false;
        BrowserConfig config = node.getHandleBrowserConfig("link");
        if(config == null)
            return false;
        return config.hasOnLinkClick(attributeKey);
    }

    public ColumnConfig getColumnConfig() {
        return columnConfig;
    }
}
