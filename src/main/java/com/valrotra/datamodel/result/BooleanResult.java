/*
 * Carries one boolean result, false by default, written by Jackson under "result" and reported to
 * the base class as Boolean.
 */
package com.valrotra.datamodel.result;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class BooleanResult extends Result {

    @JsonProperty("result")
	private boolean value = false;

	private static final long serialVersionUID = 6727520032520157283L;

	public BooleanResult() {
	}
	public BooleanResult(boolean value) {
		super();
		this.value = value;
	}
    @JsonIgnore
	public boolean getValue() {
		return value;
	}

	public void setValue(boolean value) {
		this.value = value;
	}
	/**
	 * The argument is auto-unboxed, so passing a null Boolean throws NullPointerException.
	 */
	public void setValue(Boolean value) {
		this.value = value;
	}

	@Override
	public Object getJsonValue() {
		return value;
	}

	@Override
	public Class getV2Type() {
		return Boolean.class;
	}
}
