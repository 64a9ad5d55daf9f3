/*
 * Keeps an ordered list of attribute types that describe a table's columns, giving the column
 * names in that order and finding a column's type by name with a linear search that returns null
 * and logs at debug level when no name matches.
 */
package com.valrotra.datamodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableColumnConfig implements Serializable {
	private static final Logger log =  LoggerFactory.getLogger(TableColumnConfig.class);
	/**
	 * Insertion order here is the column order returned by getTableAttibuteColumns.
	 */
	List <AttributeType> attributeTypes = new ArrayList<AttributeType> ();
	private static final long serialVersionUID = -1737002449599318690L;
	
	public String [] getTableAttibuteColumns() {
		String [] colums = new String [attributeTypes.size()];
		for (int i = 0; i < attributeTypes.size(); i++) {
			AttributeType type = attributeTypes.get(i);
			colums[i] = type.getName();
		}
		return colums;
	}
	
	public void clear() {
		attributeTypes.clear();
	}

	public void addColumn(AttributeType type) {
		attributeTypes.add(type);
	}
	
	public AttributeType getType(String columnName) {
		for (AttributeType attributeType: attributeTypes) {
			// First type with an equal name wins if names repeat.
			if (columnName.equals(attributeType.getName())) {
				return attributeType;
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Table has no column config for column name '{}' (maybe not defined in the model)", columnName);
		}
		return null;
	}

    public List<AttributeType> getAttributeTypes()
    {
        // Returns the live list, so changes by callers alter this configuration.
        return attributeTypes;
    }

    public void setAttributeTypes(List<AttributeType> attributeTypes)
    {
        this.attributeTypes = attributeTypes;
    }
}
