/*
 * Holds an array of ClientIDAttribute as a result, empty by default, written under "result" and
 * declared as ClientIDAttribute[]. IDs are appended one at a time by copying into a new array, and
 * hasHint looks up a proceed hint by name.
 */
package com.valrotra.datamodel.result;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.valrotra.datamodel.ClientIDAttribute;

import java.util.ArrayList;
import java.util.Arrays;

public class IDListResult extends Result {

    @JsonProperty("result")
	private ClientIDAttribute[] value = new ClientIDAttribute[0];
	
	private static final long serialVersionUID = -6753993234202102522L;

	public IDListResult() {
	}

	public IDListResult(ClientIDAttribute[] value) {
		super();
		this.value = value;
	}

	public ClientIDAttribute[] getValue() {
		return value;
	}


	public void setValue(ClientIDAttribute[] value) {
		this.value = value;
	}
	
	
	/**
	 * Returns true at the first hint whose name equals hintname; hintname must not be null, and an
	 * empty hint array gives false.
	 */
	public boolean hasHint(String hintname) {
		for (int i = 0; i < getProceedHint().length; i++) {
			ProceedHint proceedHint =   getProceedHint()[i];
			if(hintname.equals(proceedHint.getName())) return true;
		}
		return false;
	}

	   public void addID(ClientIDAttribute id)
	    {
	        ArrayList<ClientIDAttribute> newList = new ArrayList<ClientIDAttribute>();
	        // The null check lets appending start from an unset array, leaving the new ID as the
	        // only element.
	        if(value != null)
            {
                newList.addAll(Arrays.asList(value));
            }
	        newList.add(id);
	        value = newList.toArray(new ClientIDAttribute[0]);
        }

        @Override
        public Object getJsonValue() {
            return value;
        }

        @Override
        public Class getV2Type() {
            return ClientIDAttribute[].class;
        }
}
