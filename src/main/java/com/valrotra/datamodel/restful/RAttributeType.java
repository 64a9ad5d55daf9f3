/*
 * Mirrors an AttributeType as a flat bean of strings, numbers, flags and nested R-objects for REST
 * transfer. marshalAttributeType copies each property out of an AttributeType and converts the
 * default value, valid values and table column types through their own marshallers. unmarshal
 * rebuilds an AttributeType from these fields in the reverse direction. Table column types are
 * instances of this same class, so both directions recurse through columnTypes. Parameters travel
 * as a string map and are replayed entry by entry on unmarshal.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.TableColumnConfig;
import com.valrotra.datamodel.ValidValueObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RAttributeType implements IRUnmarshallable{
	/**
	 * Fixed type tag naming this transfer form.
	 */
	String _t = "AttributeType";
	String name;
	String type;
	String collectionType;
	String label;
	/**
	 * Kept as an int here but handed to the AttributeType constructor as text in unmarshal.
	 */
	int length;
	boolean hasValueList;
	boolean isRequired;
	boolean isKey;
	int columnSize;
	int dialogColumn;
	int dialogRow;
	int rows;
	String datePattern;
	String decimalPattern;
	String description;
	String labelAlignment;
	String labelPosition;
	String regularExpressionPattern;
	boolean isEditable;
	boolean isEnabled;
	boolean hasStaticValueList;
	boolean isHidden;
	boolean isHistoryEnabled;
	boolean isMultiSelection;
	boolean isShowLabel;
	RAttribute defaultValue;
	RValidValueObject[] validValues;
	/**
	 * Stays null unless the source type has a table attribute config, and unmarshal builds a
	 * TableColumnConfig only when it is non-null.
	 */
	RAttributeType[] columnTypes = null;
	/**
	 * Starts empty so that unmarshal has a map to iterate when no parameters were set.
	 */
	Map<String, String> parameter = new HashMap<String, String>();
	
	/**
	 * Returns null for a null type instead of an empty bean.
	 */
	public static RAttributeType marshalAttributeType(AttributeType type){
		if(type == null){
			return null;
		}
		RAttributeType result = new RAttributeType();
		result.setColumnSize(type.getColumnSize());
		result.setDatePattern(type.getDatePattern());
		result.setDecimalPattern(type.getDecimalPattern());
		// The default value goes through RAttribute's own marshaller rather than being copied as
		// is.
		result.setDefaultValue(RAttribute.marshalAttribute(type.getDefaultValue()));
		result.setDescription(type.getDescription());
		result.setDialogColumn(type.getDialogColumn());
		result.setDialogRow(type.getDialogRow());		
		result.setEditable(type.isEditable());
		result.setEnabled(type.isEnabled());
		result.setHasStaticValueList(type.isHasStaticValueList());
		result.setHasValueList(type.hasValueList());
		result.setHidden(type.isHidden());
		result.setHistoryEnabled(type.isHistoryEnabled());
		result.setKey(type.isKey());
		result.setLabel(type.getLabel());
		result.setLabelAlignment(type.getLabelAlignment());
		result.setLabelPosition(type.getLabelPosition());
		result.setLength(type.getLength());
		result.setMultiSelection(type.isMultiSelection());
		result.setName(type.getName());
		result.setRegularExpressionPattern(type.getRegularExpressionPattern());
		result.setRequired(type.isRequired());
		result.setRows(type.getRows());
		result.setShowLabel(type.isShowLabel());
		result.setType(type.getType());
		result.setCollectionType(type.getCollectionType());
		result.setParameter(type.getAllParameter());
		// validValues stays null when the source has none, and unmarshal later turns that into an
		// empty array.
		ValidValueObject[] validValues = type.getValidValues();
		if(validValues != null){
			// Each valid value is converted into the same index, which keeps the source order.
			RValidValueObject[] rValidValueObjects = new RValidValueObject[validValues.length];
			for(int i = 0; i < validValues.length; i++){
				rValidValueObjects[i] = RValidValueObject.marshalValidValidObject(validValues[i]);
			}
			result.setValidValues(rValidValueObjects);
		}
		// Each column of a table attribute is itself an AttributeType, so this recurses. A config
		// with three column types yields a three-element array, in the order that the config's
		// collection streams them.
		if(type.getTableAttributeConfig() != null){
				RAttributeType[] columnTypes = type.getTableAttributeConfig().getAttributeTypes().stream().
						map(RAttributeType::marshalAttributeType).toArray(RAttributeType[]::new);
				result.setColumnTypes(columnTypes);
		}
		return result;
	}
	
	public int getColumnSize() {
		return columnSize;
	}
	public void setColumnSize(int columnSize) {
		this.columnSize = columnSize;
	}
	public int getDialogColumn() {
		return dialogColumn;
	}
	public void setDialogColumn(int dialogColumn) {
		this.dialogColumn = dialogColumn;
	}
	public int getDialogRow() {
		return dialogRow;
	}
	public void setDialogRow(int dialogRow) {
		this.dialogRow = dialogRow;
	}
	public int getLength() {
		return length;
	}
	public void setLength(int length) {
		this.length = length;
	}
	public int getRows() {
		return rows;
	}
	public void setRows(int rows) {
		this.rows = rows;
	}
	public String getDatePattern() {
		return datePattern;
	}
	public void setDatePattern(String datePattern) {
		this.datePattern = datePattern;
	}
	public String getDecimalPattern() {
		return decimalPattern;
	}
	public void setDecimalPattern(String decimalPattern) {
		this.decimalPattern = decimalPattern;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabelAlignment() {
		return labelAlignment;
	}
	public void setLabelAlignment(String labelAlignment) {
		this.labelAlignment = labelAlignment;
	}
	public String getLabelPosition() {
		return labelPosition;
	}
	public void setLabelPosition(String labelPosition) {
		this.labelPosition = labelPosition;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getRegularExpressionPattern() {
		return regularExpressionPattern;
	}
	public void setRegularExpressionPattern(String regularExpressionPattern) {
		this.regularExpressionPattern = regularExpressionPattern;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getCollectionType() {
		return collectionType;
	}
	public void setCollectionType(String collectionType) {
		this.collectionType = collectionType;
	}
	public boolean isHasValueList() {
		return hasValueList;
	}
	public void setHasValueList(boolean hasValueList) {
		this.hasValueList = hasValueList;
	}
	public boolean isEditable() {
		return isEditable;
	}
	public void setEditable(boolean isEditable) {
		this.isEditable = isEditable;
	}
	public boolean isEnabled() {
		return isEnabled;
	}
	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}
	public boolean isHasStaticValueList() {
		return hasStaticValueList;
	}
	public void setHasStaticValueList(boolean hasStaticValueList) {
		this.hasStaticValueList = hasStaticValueList;
	}
	public boolean isHidden() {
		return isHidden;
	}
	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
	}
	public boolean isHistoryEnabled() {
		return isHistoryEnabled;
	}
	public void setHistoryEnabled(boolean isHistoryEnabled) {
		this.isHistoryEnabled = isHistoryEnabled;
	}
	public boolean isKey() {
		return isKey;
	}
	public void setKey(boolean isKey) {
		this.isKey = isKey;
	}
	public boolean isMultiSelection() {
		return isMultiSelection;
	}
	public void setMultiSelection(boolean isMultiSelection) {
		this.isMultiSelection = isMultiSelection;
	}
	public boolean isRequired() {
		return isRequired;
	}
	public void setRequired(boolean isRequired) {
		this.isRequired = isRequired;
	}
	public boolean isShowLabel() {
		return isShowLabel;
	}
	public void setShowLabel(boolean isShowLabel) {
		this.isShowLabel = isShowLabel;
	}
	public RAttribute getDefaultValue() {
		return defaultValue;
	}
	public void setDefaultValue(RAttribute defaultValue) {
		this.defaultValue = defaultValue;
	}
	public void setValidValues(RValidValueObject[] validValues) {
		this.validValues = validValues;
	}
	public RValidValueObject[] getValidValues() {
		return validValues;
	}
	
	public AttributeType unmarshal() {
		// Name, type, label, length and the value-list and required flags go through the
		// constructor. String concatenation turns length into text, so 40 becomes "40".
		AttributeType t = new AttributeType(name,type,label,""+length,hasValueList,isRequired);
		t.setCollectionType(collectionType);
		t.setColumnSize(columnSize);
		t.setDialogColumn(dialogColumn);
		t.setDialogRow(dialogRow);
		t.setRows(rows);
		t.setDatePattern(datePattern);
		t.setDecimalPattern(decimalPattern);
		t.setDescription(description);
		t.setLabelAlignment(labelAlignment);
		t.setLabelPosition(labelPosition);
		t.setRegularExpressionPattern(regularExpressionPattern);
		t.setEditable(isEditable);
		t.setEnabled(isEnabled);
		t.setHasStaticValueList(hasStaticValueList);
		t.setHidden(isHidden);
		// The history flag goes to setHistoryAllowed, the counterpart of the isHistoryEnabled
		// value read on marshal.
		t.setHistoryAllowed(isHistoryEnabled);
		t.setKey(isKey);
		t.setMultiSelection(isMultiSelection);;
		t.setShowLabel(isShowLabel);
		// Without a default value the setter is not called at all.
		if (defaultValue != null)
			t.setDefaultValue(defaultValue.unmarshal());

		//add in our parameter map
		for(Map.Entry<String, String> entry : parameter.entrySet()) {
			t.setParameter(entry.getKey(), entry.getValue());
		}

		// An absent validValues array still leads to setValidValues with an empty array, not null.
		List<ValidValueObject> values = new ArrayList<>();
	    if (validValues!=null) {
    		for (RValidValueObject validValue:validValues)
            	values.add(validValue.unmarshal());
    	}
		t.setValidValues(values.toArray(new ValidValueObject[0]));

		// Each column is unmarshalled recursively and added to a new TableColumnConfig in array
		// order.
		if(columnTypes != null){
			TableColumnConfig config = new TableColumnConfig();
			for(RAttributeType columnType : columnTypes){
				config.addColumn(columnType.unmarshal());
			}
			t.setTableAttributeConfig(config);
		}

		return t;
	}
	public RAttributeType[] getColumnTypes() {
		return columnTypes;
	}
	public void setColumnTypes(RAttributeType[] columnTypes) {
		this.columnTypes = columnTypes;
	}

	public Map<String, String> getParameter() {
		return parameter;
	}

	public void setParameter(Map<String, String> parameter) {
		this.parameter = parameter;
	}
}
