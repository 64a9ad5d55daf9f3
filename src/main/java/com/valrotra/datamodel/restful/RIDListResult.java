package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.result.IDListResult;

/**
 * Marshaller for ID-list results: marshal returns a copy of the ID array, and unmarshal adds each
 * ID from the payload array to a new IDListResult.
 */
public class RIDListResult implements IResultMarshaller<IDListResult> {

	@Override
	public Class<? extends IDListResult> getResultClass() {
		return IDListResult.class;
	}

	@Override
	public Object marshal(IDListResult r) {
		if(r == null) return null;
		ClientIDAttribute[] ids = r.getValue();
		if(ids != null && ids.length > 0){
			// Copying into a new array means writes to the returned array's slots do not reach the
			// array obtained from the result.
			ClientIDAttribute[] resultIDs = new ClientIDAttribute[ids.length];
			System.arraycopy(ids, 0, resultIDs, 0, ids.length);
			return resultIDs;
		} 
		else {
			// A null or empty ID array becomes an empty array, never null.
			return new ClientIDAttribute[0];
		}
	}

	@Override
	public IDListResult unmarshal(RResult in) {
		IDListResult result = new IDListResult();
		// The payload must be a ClientIDAttribute array. A null payload makes the for-each throw
		// NullPointerException.
		for(ClientIDAttribute id : (ClientIDAttribute[])in.getResult()){
			result.addID(id);
		}
		return result;
	}
	
}
