/*
 * Wraps one Entity as a result. It starts from a fresh empty Entity rather than null, is written
 * under "result", and is reported to the base class as Entity.
 */
package com.valrotra.datamodel.result;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valrotra.datamodel.Entity;

public class EntityResult extends Result {
    @JsonProperty("result")
	private Entity value = new Entity();

	private static final long serialVersionUID = 7343563819175462739L;

	public EntityResult() {
	}
	/**
	 * Stores the given reference as is, so passing null replaces the default empty Entity with
	 * null.
	 */
	public EntityResult(Entity value) {
		super();
		this.value = value;
	}
    @JsonIgnore
	public Entity getValue() {
		return value;
	}

	public void setValue(Entity value) {
		this.value = value;
	}


    @Override
    public Object getJsonValue() {
        return value;
    }

    @Override
    public Class getV2Type() {
        return Entity.class;
    }
}
