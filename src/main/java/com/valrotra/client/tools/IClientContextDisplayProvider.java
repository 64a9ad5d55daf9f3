/*
 * Interface through which display code reads a context object's default text, attributes and
 * attribute types, whatever kind of object it is.
 */
package com.valrotra.client.tools;

import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.tools.configuration.CfgNode;

interface IClientContextDisplayProvider {
   boolean isEmpty();

   boolean hasAttribute(AttributeKey key);

   String getDefault();

   Attribute getAttribute(AttributeKey key);

   AttributeType getAttributeType(
      AttributeKey key,
      CfgNode configuration
   );
}
