/*
 * Marshals an AttributeTypeListResult to a plain AttributeType array and rebuilds the result from
 * such an array.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.result.AttributeTypeListResult;

public class RAttributeTypeListResult implements IResultMarshaller<AttributeTypeListResult> {

    @Override
    public Class<? extends AttributeTypeListResult> getResultClass() {
        return AttributeTypeListResult.class;
    }

    @Override
    public Object marshal(AttributeTypeListResult atlr) {
        if(atlr == null) {
            return null;
        }

        AttributeType[] attributeTypes = atlr.getValue();
        // A null or zero-length list becomes a new empty array, so any non-null result marshals to
        // an array.
        if(attributeTypes != null && attributeTypes.length > 0) {
            return attributeTypes;
        }

        return new AttributeType[0];
    }

    @Override
    public AttributeTypeListResult unmarshal(RResult in) {
        AttributeTypeListResult result = new AttributeTypeListResult();

        // The payload is cast to AttributeType[] and each type is added in array order.
        for(AttributeType attributeType : (AttributeType[]) in.getResult()) {
            result.addType(attributeType);
        }

        return result;
    }

}
