/*
 * Holds an array of AttributeType as a result, written by Jackson under "result". It starts as an
 * empty array, so lookups and appends work before any value is set. Types can be found by the name
 * of an AttributeKey, appended one at a time, or built in one step from a list.
 */
package com.valrotra.datamodel.result;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AttributeTypeListResult extends Result {
    @JsonProperty("result")
	private AttributeType[] value = new AttributeType[0];
    private static final long serialVersionUID = 3364073947457886131L;

	
	public AttributeTypeListResult() {
	}
	public AttributeTypeListResult(AttributeType[] value) {
		super();
		this.value = value;
	}
    @JsonIgnore
	public AttributeType[] getValue() {
		return value;
	}


	public void setValue(AttributeType[] value) {
		this.value = value;
	}
	/**
	 * Scans the whole array without stopping early, so when several types share the key's name the
	 * last one wins; returns null when none match.
	 */
	public AttributeType getAttributeType(AttributeKey key) {
		AttributeType result = null;
		for (AttributeType type : value) {
			if (type.getName().equals(key.getName()))
			result = type;
		}
		return result;
	}
	public static AttributeTypeListResult createAttributeListResult(List<AttributeType> attributeTypeList)
	{
		AttributeTypeListResult result = new AttributeTypeListResult();
		result.setValue(attributeTypeList.toArray(new AttributeType[0]));
		return result;
	}

	/**
	 * Copies the array into a list, appends, and writes back a new array, so each call copies
	 * every element.
	 */
	public void addType(AttributeType type){
	    List<AttributeType> types = new ArrayList<>(Arrays.asList(value));
	    types.add(type);
	    value = types.toArray(new AttributeType[0]);
    }
	@Override
	public Object getJsonValue() {
		return value;
	}

	@Override
	public Class getV2Type() {
		return AttributeType[].class;
	}
}
