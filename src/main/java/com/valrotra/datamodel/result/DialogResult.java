/*
 * Wraps one Dialog as a result, written under "result" and reported to the base class as Dialog.
 * Unlike the list results, the field stays null when the no-argument constructor is used.
 */
package com.valrotra.datamodel.result;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valrotra.datamodel.Dialog;

public class DialogResult extends Result {
    @JsonProperty("result")
	private Dialog value;

	private static final long serialVersionUID = -9202920035708745923L;

	public DialogResult(Dialog dialog) {
		value = dialog;
	}

	public DialogResult() {
		
	}
	
    @JsonIgnore
	public Dialog getValue() {
		return value;
	}

	public void setValue(Dialog value) {
		this.value = value;
	}

	@Override
	public Object getJsonValue() {
		return value;
	}

	@Override
	public Class getV2Type() {
		return Dialog.class;
	}
}
