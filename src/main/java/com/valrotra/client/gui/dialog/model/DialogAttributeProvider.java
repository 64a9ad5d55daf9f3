/*
 * Resolves attribute references inside a condition expression against the current values of a
 * dialog. Only the ATTRIBUTE reference type is served: a missing attribute is returned as
 * Attribute.NULL, not null. Any other type is logged and yields null. DialogCondition builds a new
 * provider for each evaluation, so every evaluation reads the dialog values of that moment.
 */
package com.valrotra.client.gui.dialog.model;

import com.valrotra.client.gui.dialog.IDialogProvider;
import com.valrotra.client.webservice.IClientSessionData;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.expression.AbstractAttributeProvider;
import com.valrotra.datamodel.expression.AttributeExpression;
import com.valrotra.datamodel.expression.ConditionAttributeType;

import org.apache.log4j.Logger;

class DialogAttributeProvider extends AbstractAttributeProvider
{
	private static Logger log = Logger.getLogger(DialogAttributeProvider.class);
	
	private final IDialogProvider dialogProvider;
	
	public DialogAttributeProvider(IClientSessionData clientSessionData, IDialogProvider dialogProvider)
	{
		super(clientSessionData);

		this.dialogProvider = dialogProvider;
	}

	public Attribute getAttribute(AttributeExpression expression, ConditionAttributeType type, AttributeKey key)
	{
		if(type == ConditionAttributeType.ATTRIBUTE)
		{
			Attribute attribute = dialogProvider.getDialogValues().getAttribute(key);
			
			// Attribute.NULL gives the expression an explicit empty attribute to work with instead
			// of a missing one.
			return attribute == null ? Attribute.NULL : attribute;
		}
		
		log.warn("Unsupported ConditionAttributeType <" + type + "> in " + expression);
		
		return null;
	}
	
}
