/*
 * Holds an array of EntityType as a result, written under "result" and reported as EntityType[].
 * It defaults to an empty array, so getValue returns null only after null is set explicitly.
 */
package com.valrotra.datamodel.result;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valrotra.datamodel.EntityType;

public class EntityTypeListResult extends Result {
	private static final long serialVersionUID = 6323573816125462128L;
	
	@JsonProperty("result")
	private EntityType[] value = new EntityType[0];

	
	
	public EntityTypeListResult(EntityType[] value) {
		super();
		this.value = value;
	}

	public EntityTypeListResult(){
		
	}

    @JsonIgnore
	public EntityType[] getValue() {
		return value;
	}


	public void setValue(EntityType[] value) {
		this.value = value;
	}


    @Override
    public Object getJsonValue() {
        return value;
    }

    @Override
    public Class getV2Type() {
        return EntityType[].class;
    }
}
