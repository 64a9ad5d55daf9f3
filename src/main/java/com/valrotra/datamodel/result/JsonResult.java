package com.valrotra.datamodel.result;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.JsonElement;

/**
 * Result whose value is kept as plain JSON, for callers that convert it to their own class.
 */
public class JsonResult extends Result {

    /**
     * Written under "result"; the getter is ignored, so the value does not appear a second time as
     * "value".
     */
    @JsonProperty("result")
	private JsonElement value;

	private static final long serialVersionUID = 5092284339115813707L;

	public JsonResult() {
	}

    @JsonIgnore
	public JsonElement getValue() {
		return value;
	}

	public void setValue(JsonElement value) {
		this.value = value;
	}

	@Override
	public Object getJsonValue() {
		return value;
	}

	@Override
	public Class getV2Type() {
		// The class the value is read as, here plain JSON.
		return JsonElement.class;
	}
}
