/*
 * Converts an AttributeResult to and from its REST transfer form. marshal wraps the attribute and
 * its key in an AttributeResultData, and unmarshal reads that wrapper back, copies the key onto
 * the attribute and wraps it in a new AttributeResult.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.result.AttributeResult;

public class RAttributeResult implements IResultMarshaller<AttributeResult> {

    @Override
    public Class<? extends AttributeResult> getResultClass() {
        return AttributeResult.class;
    }

    @Override
    public Object marshal(AttributeResult r) {
        // A result with no attribute marshals to null instead of to an empty wrapper.
        if(r.getValue() == null) {
            return null;
        }

        AttributeResultData result = new AttributeResultData();
        result.setValue(r.getValue());
        result.setKey(r.getValue().getKey());
        return result;
    }

    @Override
    public AttributeResult unmarshal(RResult in) {
        AttributeResultData wrapper = (AttributeResultData) in.getResult();
        Attribute value = wrapper.getValue();
        value.setKey(wrapper.getKey());

        return new AttributeResult(value);
    }

}
