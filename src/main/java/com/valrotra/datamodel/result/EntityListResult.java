/*
 * Holds an array of Entity as a result under "result", empty by default and declared as Entity[].
 * Entities can be appended one by one. hasHint checks the proceed hints kept by the base class for
 * a given name.
 */
package com.valrotra.datamodel.result;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valrotra.datamodel.Entity;

import java.util.ArrayList;
import java.util.Arrays;

public class EntityListResult extends Result {

    @JsonProperty("result")
	private Entity[] value = new Entity[0];
	
	private static final long serialVersionUID = -6753993234202102522L;

	public EntityListResult() {
	}

	public EntityListResult(Entity[] value) {
		super();
		this.value = value;
	}

    @JsonIgnore
	public Entity[] getValue() {
		return value;
	}


	public void setValue(Entity[] value) {
		this.value = value;
	}
	
	
	/**
	 * Puts hintname on the left of equals, so a hint with a null name never matches; an empty hint
	 * array gives false.
	 */
	public boolean hasHint(String hintname) {
		for (int i = 0; i < getProceedHint().length; i++) {
			ProceedHint proceedHint =   getProceedHint()[i];
			if(hintname.equals(proceedHint.getName())) return true;
		}
		return false;
	}

	   public void addEntity(Entity entity)
	    {
	        ArrayList<Entity> newList = new ArrayList<Entity>();
	        // The null check keeps appending working after setValue(null); the new entity is then
	        // the only element.
	        if(value != null)
            {
                newList.addAll(Arrays.asList(value));
            }
	        newList.add(entity);
	        value = newList.toArray(new Entity[0]);
        }
        @Override
        @JsonIgnore
        public Object getJsonValue() {
            return value;
        }

        @Override
        @JsonIgnore
        public Class getV2Type() {
            return Entity[].class;
        }
}
