/*
 * Lets expressions fetch an attribute value by condition type and key, and reach the client
 * session data.
 */
package com.valrotra.datamodel.expression;

import com.valrotra.client.webservice.IClientSessionData;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;

public interface IConditionAttributeProvider {
   Attribute getAttribute(AttributeExpression expression, ConditionAttributeType type, AttributeKey key);
   IClientSessionData getClientSessionData();
}
