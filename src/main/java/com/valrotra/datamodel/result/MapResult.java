/*
 * Holds a map-shaped result as an untyped value, either a Map or a Gson JsonElement, written under
 * "result". Typed maps are read back by wrapping the value in an Attribute and asking it to
 * convert, using either key and value classes or reflective types. getV2Type throws
 * IllegalStateException.
 */
package com.valrotra.datamodel.result;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.JsonElement;
import com.valrotra.datamodel.Attribute;

import java.lang.reflect.Type;
import java.util.Map;

public class MapResult<K, V> extends Result {

    @JsonProperty("result")
	private Object value;
    
	private static final long serialVersionUID = -20600940194404309L;

	public MapResult() {
	}
	public MapResult(Map<K, V> value) {
		this.value = value;
	}
	public MapResult(JsonElement value) {
		super();
		this.value = value;
	}

	/**
	 * Builds a new Attribute on every call, so each call repeats the conversion.
	 */
	public <KEY,VALUE> Map<KEY,VALUE> getValue(Class<KEY> keyClass, Class<VALUE> valueClass) {
		return new Attribute(value).getMapValue(keyClass,valueClass);
	}

	public <KEY,VALUE> Map<KEY,VALUE> getValue(Type keyType, Type valueType) {
		return new Attribute(value).getMapValue(keyType,valueType);
	}
	
	
	public void setValue(Map<K, V> value) {
		this.value = value;
	}
	@Override
	public Object getJsonValue() {
		return value;
	}
	@Override
	public Class getV2Type() {
		throw new IllegalStateException("not supported");
	}
}
