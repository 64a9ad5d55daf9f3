/*
 * Wraps one Attribute as a result. Jackson writes the field under the key "result", and
 * getJsonValue and getV2Type hand the same value and the Attribute class to the Result base class.
 */
package com.valrotra.datamodel.result;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valrotra.datamodel.Attribute;

public class AttributeResult extends Result {

	private static final long serialVersionUID = -1815024036819646524L;
	
	
    @JsonProperty("result")
	private Attribute value = null;

    public AttributeResult() {
    }
    
    public AttributeResult(Attribute value) {
        this.value = value;
    }
	public Attribute getValue(){
        return value;
    }


	@JsonIgnore
	public void setValue(Attribute value){
    	this.value = value;
    }

	@Override
	public Object getJsonValue() {
		return value;
	}

	@Override
	public Class getV2Type() {
		return Attribute.class;
	}
}
