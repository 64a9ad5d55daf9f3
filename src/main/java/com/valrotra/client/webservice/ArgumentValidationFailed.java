/*
 * A CommandException for a command whose argument failed validation; it keeps that validation
 * exception and exposes its attribute key.
 */
package com.valrotra.client.webservice;

import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.result.ErrorResult;

public class ArgumentValidationFailed extends CommandException 
{
	final AttributeValidationException error;
	
	ArgumentValidationFailed(ErrorResult result, String command, AttributeValidationException failedException)
	{
		super(command, result);
		this.error = failedException;
	}

	public AttributeKey getAttributeKey()
	{
		return error.getAttribute();
	}
}
