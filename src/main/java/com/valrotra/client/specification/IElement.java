package com.valrotra.client.specification;

import com.valrotra.tools.configuration.CfgNode;

/**
 * An element of a command specification, such as "display", "dialog" or a named parameter, that
 * writes its documentation and its usage as configuration nodes.
 */
public interface IElement
{
   CfgNode createDocumentationNode();

   /**
    * Unlike the documentation node, building the usage node may fail with any exception.
    */
   CfgNode createUsageNode() throws Exception;

   String getName();

   /**
    * "element" for the standard elements, "parameter" for named parameters.
    */
   String getType();
}
