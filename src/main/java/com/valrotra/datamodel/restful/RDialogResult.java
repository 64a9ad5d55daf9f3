/*
 * Marshals a DialogResult to its bare Dialog value, and rebuilds one by casting the payload back
 * to Dialog and wrapping it.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.result.DialogResult;

public class RDialogResult implements IResultMarshaller<DialogResult> {
	@Override
	public Class<? extends DialogResult> getResultClass() {
		return DialogResult.class;
	}
	@Override
	public Object marshal(DialogResult r) {
		return r.getValue();
	}
	@Override
	public DialogResult unmarshal(RResult in) {
		return new DialogResult((Dialog)in.getResult());
	}

}
