/*
 * An AdapterException with HTTP 400 status that names the attribute key whose value failed
 * validation. Each constructor overrides the cause type with this class's name, so getCauseType
 * reports this failure rather than a wrapped cause's type.
 */
package com.valrotra.client.webservice;

import com.valrotra.datamodel.AttributeKey;
import com.valrotra.tools.translator.Translations;

import jakarta.ws.rs.core.Response;

public class AttributeValidationException extends AdapterException
{
	AttributeKey attribute;
	
	public AttributeValidationException(String message, Throwable cause, AttributeKey key)
	{
		super(message, cause, Response.Status.BAD_REQUEST);
		this.attribute = key;
		this.setCauseType(getClass().getName());
	}

	public AttributeValidationException(String value, String attributeName, String attributeSystem)
	{
		// The message is translated from a key filled with the value and attribute name.
		super(Translations.get("message.core.invalid_attribute_value", value, attributeName), Response.Status.BAD_REQUEST);
		this.attribute = AttributeKey.getInstance(attributeName, attributeSystem);
		this.setCauseType(getClass().getName());
	}

	public AttributeValidationException(String message)
	{
		// The attribute stays null until setAttribute is called.
		super(message,Response.Status.BAD_REQUEST);
		this.setCauseType(getClass().getName());
	}
	
	public AttributeKey getAttribute()
	{
		return attribute;
	}
	
	public void setAttribute(AttributeKey key)
	{
		this.attribute = key;
	}
}
