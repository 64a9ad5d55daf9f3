package com.valrotra.client.gui.tools;

import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.ImageAttribute;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.tools.XMLDecoderTool;

/**
 * Bean form of one history value (value, displayed text and image) as FieldHistoryStore writes it
 * with the XML encoder. The no-argument constructor and the setters are used by the XML decoder.
 */
public class FieldHistoryStoreEntiry
{
	/**
	 * Marks a stored history entry that holds an encoded FieldHistoryStoreEntiry instead of plain
	 * text.
	 */
	private static final String VALID_VALUE_OBJECT_PREFIX = "ValidValueObject:"; //$NON-NLS-1$

	/**
	 * The XML encoder writes only properties that have both a getter and a setter, so each of
	 * these needs its pair.
	 */
	private Object value;
	private String display;
	private ImageAttribute image;

	public FieldHistoryStoreEntiry()
	{
	}

	public FieldHistoryStoreEntiry(ValidValueObject validValueObject)
	{
		this.value = validValueObject.getValue();
		this.display = validValueObject.getDisplayedValue();
		this.image = validValueObject.getImage();
	}

	public FieldHistoryStoreEntiry(Attribute attribute)
	{
		this.value = attribute.getValue();
		this.display = attribute.getDisplayedValue();
		this.image = attribute.getImage();
	}

	/**
	 * Reads a stored history entry: an encoded entry gives its value, text and image, plain text
	 * gives a value that is its own text.
	 */
	public static ValidValueObject extractValue(String property)
	{
		// Text that has the prefix but does not decode to an entry falls through and is kept as
		// plain text, prefix included.
		if (property.startsWith(VALID_VALUE_OBJECT_PREFIX))
		{
			Object decoded = XMLDecoderTool.fromXmlString(property.substring(VALID_VALUE_OBJECT_PREFIX.length()));
			if (decoded instanceof FieldHistoryStoreEntiry)
			{
				FieldHistoryStoreEntiry entry = (FieldHistoryStoreEntiry) decoded;
				return new ValidValueObject(entry.getDisplay(), entry.getValue(), entry.getImage());
			}
		}
		// Plain text is used as both the displayed text and the value.
		return new ValidValueObject(property, property);
	}

	/**
	 * The text that tells entries apart: the value's text, or the displayed text when there is no
	 * value.
	 */
	public static String extractIdentifier(ValidValueObject validValueObject)
	{
		Object value = validValueObject.getValue();
		// The value's text wins over the displayed text, so two entries with equal values and
		// different displayed texts count as the same.
		if (value != null)
		{
			return value.toString();
		}
		// Never returns null; with neither value nor displayed text the identifier is empty.
		return validValueObject.getDisplayedValue() == null ? "" : validValueObject.getDisplayedValue();
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	public String getDisplay()
	{
		return display;
	}

	public void setDisplay(String display)
	{
		this.display = display;
	}

	public ImageAttribute getImage()
	{
		return image;
	}

	public void setImage(ImageAttribute image)
	{
		this.image = image;
	}
}
