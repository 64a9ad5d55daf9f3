/*
 * Marshals a BooleanResult to its bare Boolean value. On unmarshal it casts the payload to Boolean
 * and unboxes it into a new BooleanResult.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.result.BooleanResult;

public class RBooleanResult
        implements IResultMarshaller<BooleanResult> {
    @Override
    public Class getResultClass(){
        return BooleanResult.class;
    }
    @Override
    public Object marshal(BooleanResult r){
        return r.getValue();
    }
    @Override
    public BooleanResult unmarshal(RResult in){
        return new BooleanResult(((Boolean)in.getResult()).booleanValue());
    }
}
