package com.valrotra.client.gui.dialog.model;

import com.valrotra.client.gui.dialog.IDialogProvider;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.datamodel.expression.AttributeExpression;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;

/*
 * a condition wraps a boolean attribute expression that is
 * evaluated against the values of a dialog
 */
public class DialogCondition
{
	private AttributeExpression expression;
	private boolean skipInit;
	
	public void load(CfgNode node)
	{
		expression = AttributeExpression.getExpressionFromNode(node);
		// skipInit keeps its current value, false on a new instance, when the node lacks the
		// attribute.
		skipInit = Getter.getBooleanAttribute(node, "skipInit", skipInit);
	}

	/////
	
	/*
	 * Evaluate the condition against the values of the given dialog
	 */
	
	public boolean evaluate(IDialogProvider dialogProvider)
	{
		// Builds a new attribute provider on each call, so every evaluation reads the dialog
		// values as they are at that moment.
		return expression.evaluate(new DialogAttributeProvider(ServerApi.getClient().getClientSessionData(), dialogProvider));
	}
	
	/////
	
	public boolean isSkipInit()
	{
		return skipInit;
	}
	
	@Override
	public String toString()
	{
		return expression.toString();
	}
	
}
