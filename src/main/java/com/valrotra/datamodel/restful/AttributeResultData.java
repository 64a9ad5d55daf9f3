/*
 * Mutable bean that pairs an attribute value with its key for a single attribute result. The _t
 * field carries the constant type name next to them.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;

public class AttributeResultData {

	// this is a wrapper class for a single attribute result
   	String  _t = "AttributeResultData";

	private Attribute value;
    private AttributeKey key;

    public Attribute getValue() {
        return value;
    }

    public void setValue(Attribute value) {
        this.value = value;
    }

    public AttributeKey getKey() {
        return key;
    }

    public void setKey(AttributeKey key) {
        this.key = key;
    }
	
}
