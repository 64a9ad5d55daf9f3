/*
 * Wire form of a ValidValueObject: display text, the value wrapped in an RAttribute, an optional
 * comparable string, an optional image and a string-to-string property map.
 * marshalValidValidObject maps null to null and copies the optional parts only when they are
 * present. unmarshal builds the object through the constructor, then applies each property with
 * withProperty.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.ValidValueObject;

import java.util.Map;

public class RValidValueObject implements IRUnmarshallable {

	String _t = "ValidValueObject";
	String display;
	RAttribute value;
	String comparable;
	RImageAttribute imageAttribute;

	Map<String, String> properties;

	public static RValidValueObject marshalValidValidObject(ValidValueObject vvo) {
		if (vvo == null) {
			return null;
		} else {
			RValidValueObject returner = new RValidValueObject();
			returner.setValue(new RAttribute(vvo.getValue()));
			if (vvo.getComparable() != null) {
				returner.setComparable(vvo.getComparable());
			}
			if (vvo.getImage() != null) {
				returner.setImageAttribute(RImageAttribute.marshalImageAttribute(vvo.getImage()));
			}
			if (vvo.getProperties() != null) {
				returner.setProperties(vvo.getProperties());
			}
			returner.setDisplay(vvo.getDisplayedValue());
			return returner;

		}
	}

	public String getDisplay() {
		return display;
	}

	public void setDisplay(String displaydValue) {
		this.display = displaydValue;
	}

	/**
	 * Returns the RAttribute wrapper itself, not the unwrapped value.
	 */
	public Object getValue() {
		return value;
	}

	public void setValue(RAttribute value) {
		this.value = value;
	}

	@Override
	public ValidValueObject unmarshal() {
		// value must be set, since its unwrapped value is read here. The image is unmarshalled
		// only when present, and a null image is passed through as null.
		ValidValueObject o = new ValidValueObject<>(display, value.getValue(), null,
				imageAttribute != null ? imageAttribute.unmarshal() : null, comparable);

		if (this.properties != null) {
			for (String s : this.properties.keySet()) {
				// withProperty's return value is assigned back to o, so each property builds on
				// the previous one. Properties are applied in the map's key iteration order.
				o = o.withProperty(s, this.properties.get(s));
			}
		}
		return o;
	}

	public String getComparable() {
		return comparable;
	}

	public void setComparable(String comparable) {
		this.comparable = comparable;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	public RImageAttribute getImageAttribute() {
		return imageAttribute;
	}

	public void setImageAttribute(RImageAttribute imageAttribute) {
		this.imageAttribute = imageAttribute;
	}
}
