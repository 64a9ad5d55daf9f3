/*
 * Represents an empty result: Jackson writes "result" as null through the getter, and both JSON
 * hooks return null.
 */
package com.valrotra.datamodel.result;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NullResult extends Result {

	private static final long serialVersionUID = -6843522571466781121L;

    @JsonProperty("result")
    public Object getValue() {
        return null;
    }

    @Override
    public Object getJsonValue() {
        return null;
    }

    @Override
    public Class getV2Type() {
        return null;
    }
}
