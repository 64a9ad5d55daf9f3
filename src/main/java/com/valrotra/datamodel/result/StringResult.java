/*
 * Result holding one String. The field is marked as the "result" property and the getter is
 * ignored, while getJsonValue returns the same value and getV2Type returns String.class.
 */
package com.valrotra.datamodel.result;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Result carrying one string, e.g. the model JSON or a session status.
 */
public class StringResult extends Result {

    /**
     * Stays null when the no-argument constructor is used, until setValue is called.
     */
    @JsonProperty("result")
	private String value;

	private static final long serialVersionUID = 3611820544180912613L;

	public StringResult() {
	}

	public StringResult(String value) {
		super();
		this.value = value;
	}

    @JsonIgnore
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public Object getJsonValue() {
		return value;
	}

	@Override
	public Class getV2Type() {
		return String.class;
	}
}
