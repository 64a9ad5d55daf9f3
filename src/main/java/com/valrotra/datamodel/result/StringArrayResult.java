/*
 * Result holding a String array. The field is marked as the "result" property and the getter is
 * ignored, while getJsonValue returns the same array and getV2Type returns String[].class.
 */
package com.valrotra.datamodel.result;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Result carrying an array of strings.
 */
public class StringArrayResult extends Result {

    /**
     * Starts as an empty array and holds null only if a constructor or setValue passes null.
     */
    @JsonProperty("result")
	private String[] value = new String[0];

	private static final long serialVersionUID = -1797417207651364018L;

	public StringArrayResult() {
	}

	public StringArrayResult(String[] value) {
		super();
		this.value = value;
	}

    @JsonIgnore
	public String[] getValue() {
		return value;
	}

	public void setValue(String[] value) {
		this.value = value;
	}

	@Override
	public Object getJsonValue() {
		return value;
	}

	@Override
	public Class getV2Type() {
		return String[].class;
	}
}
