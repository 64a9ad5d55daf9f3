package com.valrotra.datamodel;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttributeTools {
	private static final Logger log = LoggerFactory.getLogger(AttributeTools.class);

	private AttributeTools() {}

	public static final String VALUE_MODE = "valueMode";
	public static final String VALUE_MODE_INTERNAL = "internal";
	public static final String VALUE_MODE_DISPLAY = "display";
	public static final String VALUE_MODE_AUTO = "auto";

	public static enum ValueMode {
		INTERNAL(VALUE_MODE_INTERNAL),
		DISPLAY(VALUE_MODE_DISPLAY),
		AUTO(VALUE_MODE_AUTO);

		private final String modeString;

		private ValueMode(String modeString) {
			this.modeString = modeString;
		}

		/**
		 * Matching ignores case; null or an unknown string gives defaultMode.
		 */
		public static ValueMode fromString(String valueMode, ValueMode defaultMode) {
			if (valueMode == null) {
				return defaultMode;
			}

			String modeString = valueMode.toLowerCase();

			if (modeString.equals(INTERNAL.modeString)) {
				return INTERNAL;
			}
			if (modeString.equals(DISPLAY.modeString)) {
				return DISPLAY;
			}
			if (modeString.equals(AUTO.modeString)) {
				return AUTO;
			}

			return defaultMode;
		}

		@Override
		public String toString() {
			return "ValueMode(" + this.modeString + ")";
		}
	}

	/**
	 * Returns the value of an attribute, using an auto switching algorithm between valid value
	 * and displayed value.
	 *
	 * @param a: Attribute
	 * @return value
	 *
	 * Please migrate your code to use the getValue(Attribute, ValueMode) version with explicit specification of ValueMode
	 */
	@Deprecated
	static public Object getValue(Attribute a) {
		// Keeps the raw value when it equals the displayed value; otherwise it returns the valid
		// value.
		Object value = a.getValue();

		if (!Objects.equals(value, a.getDisplayedValue())) {
			value = a.getValidValueValue(Object.class);
		}

		return value;
	}

	/**
	 * Allows specification whether only internal values (stored and used on server) or
	 * visual representation (for display values and exchanging them on API).
	 *
	 * @param a
	 * @param valueMode
	 * @return
	 */
	static public Object getValue(Attribute a, ValueMode valueMode) {
		// A null valueMode makes the switch throw NullPointerException before the
		// IllegalArgumentException line.
		switch(valueMode) {
			case INTERNAL:
				return a.getValue();
			case DISPLAY:
				return a.getDisplayedValue();
			case AUTO:
				return getValue(a);
		}
		throw new IllegalArgumentException("Invalid value mode: " + valueMode);
	}

	/**
	 *
	 * @param sourceKey
	 * @param keyModifier
	 * @return AttributeKey which will replace all {0} occurrences in template by source key members.
	 */
	static public AttributeKey getModifiedKey(AttributeKey sourceKey, AttributeKey keyModifier) {
		// using explicit null for string to avoid interpretation as '{0}'!
		String nameModifier = "".equals(keyModifier.getName()) ? null : keyModifier.getName();
		// System always comes from sourceKey; the modifier changes only name, identifier and form.
		return AttributeKey.getInstance(
				adjust(nameModifier, sourceKey.getName()),
				sourceKey.getSystem(),
				adjust(keyModifier.getIdentifier(), sourceKey.getIdentifier()),
				adjust(keyModifier.getForm(), sourceKey.getForm()));
	}

	/**
	 * Convenience method for updating keys values.
	 *
	 * @param template
	 * @param value
	 * @return template, value or placeholder replaced.
	 */
	private static String adjust(String template, String value) {
		// "-" clears the field. Any other template has each "{0}" replaced by the value, for
		// example "{0}_old" with "Name" gives "Name_old". A null template keeps the value.
		if ("-".equals(template)) {
			return "";
		}
		else if (template != null) {
			return template.replace("{0}", (value == null ? "" : value));
		}
		else {
			return value;
		}
	}

	/**
	 * Copy the attribute, changing the associated key in the process.
	 *
	 * @param attribute
	 *            source attribute to be copied
	 * @param targetKey
	 *            new key for updated attribute
	 * @return
	 *
	 * @see AttributeTools#copyAttributeWithNewKey(Attribute, AttributeKey, boolean)
	 */
	static public Attribute copyAttributeWithNewKey(Attribute attribute, AttributeKey targetKey) {
		return copyAttributeWithNewKey(attribute, targetKey, false);
	}

	/**
	 * Copy the attribute, changing the associated key in the process, optionally copying the modification status
	 *
	 * @param attribute
	 *            source attribute to be copied
	 * @param targetKey
	 *            new key for updated attribute
	 * @param keepModified
	 *            copy the modified flag
	 * @return
	 *
	 * @see AttributeTools#copyAttributeWithNewKey(Attribute, AttributeKey)
	 */
	static public Attribute copyAttributeWithNewKey(Attribute attribute, AttributeKey targetKey, boolean keepModified) {
		Attribute copy = attribute.copy(targetKey);

		// By default the copy is treated as unmodified.
		if (!keepModified) {
			copy.setModified(false);
		}

		return copy;
	}

	static public void copyAttributesWithNewIdentifier(Entity source, Entity target, String identifier, String system) {
		for (Attribute attribute : source.getAttributeList()) {
			final AttributeKey sourceKey = attribute.getKey();

			// A null system copies attributes from every system.
			if (system != null && !sourceKey.getSystem().equals(system)) {
				log.debug("skipping : {}", sourceKey);
				continue;
			}

			final AttributeKey targetKey = AttributeKey.getInstance(sourceKey.getName(), sourceKey.getSystem(), identifier, sourceKey.getForm());
			final Attribute attributeCopy = copyAttributeWithNewKey(attribute, targetKey);

			// An existing target attribute is never overwritten; a different string value is only
			// logged.
			if (!target.hasAttribute(targetKey)) {
				target.addAttribute(attributeCopy);
			}
			else {
				if (!equalsValue(attributeCopy, target.getAttribute(targetKey))) {
					log.warn("merged entity already has attribute with key {}", targetKey);
				}
			}
		}
	}

	static public boolean equalsValue(Attribute a1, Attribute a2) {
		// Two nulls count as equal; otherwise values are compared by string form.
		if (a1 == null && a2 == null) return true;
		if (a1 == null || a2 == null) return false;

		return Objects.equals(a1.getStringValue(), a2.getStringValue());
	}
}
