package com.valrotra.client.gui.dialog.fields;

import com.valrotra.datamodel.ValidValueObject;

/**
 * class to store the state of field. 
 */
public class SimpleValueState implements FieldState {

	/** flag if validation of the values ​​was unsuccessful */
	boolean validationError;
	/** flag if the values ​​have been modified */
	boolean modified = false;
	/** flag if the field should be editable */
	boolean editable = true;
	/** flag if the field should be enabled */
	boolean enabled = true;
	/** flag if the field is required */
	boolean required = false;
	/** stored value from a component */
	Object value;
	/** stored value which should be displayed */
	String displayedValue;

	/**
	 * Stores the given flags and value and derives the displayed value from the value.
	 */
	public SimpleValueState(boolean validationError, boolean modified, boolean editable, boolean enabled, boolean required, Object value) {
		this.validationError = validationError;
		this.modified = modified;
		this.editable = editable;
		this.enabled = enabled;
		this.required = required;
		this.value = value;

		// A ValidValueObject shows its own displayed text; other values use their string form.
		if (value instanceof ValidValueObject) {
			this.displayedValue = ((ValidValueObject) getValue()).getDisplayedValue();
		} else if (value != null) {
			// A null value leaves displayedValue null rather than an empty string.
			this.displayedValue = "" + value;
		}
	}

	public boolean isValidationError() {
		return validationError;
	}

	public boolean isModified() {
		return modified;
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isRequired() {
		return required;
	}

	public Object getValue() {
		return value;
	}

	public String getDisplayedValue() {
		return displayedValue;
	}

}
