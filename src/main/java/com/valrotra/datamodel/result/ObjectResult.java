/*
 * Holds an arbitrary object as a result under "result". getValue returns it wrapped in a new
 * Attribute on each call, so callers convert through Attribute. getV2Type throws
 * IllegalStateException.
 */
package com.valrotra.datamodel.result;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valrotra.datamodel.Attribute;

public class ObjectResult extends Result {
    @JsonProperty("result")
    private Object value;
	
	private static final long serialVersionUID = 2727520032371157283L;

	public ObjectResult() {
	}

	public ObjectResult(Object value) {
		super();
		this.value = value;
	}
    @JsonIgnore
	public Attribute getValue() {
		return new Attribute(value);
	}

	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public Object getJsonValue() {
		return value;
	}

	@Override
	public Class getV2Type() {
		throw new IllegalStateException("todo");
	}

}
