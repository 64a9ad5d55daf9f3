/*
 * Supplies the two entities and two context objects for a structure comparison by reading client
 * contexts. Each getter picks a ClientContextInfo, preferring one named by a command parameter and
 * otherwise falling back to a fixed StructureComparison default, then resolves it through
 * ClientContextManager. The sides come back as entities and the contexts as plain objects.
 */
package com.valrotra.client.core.plugins;

import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.tools.ClientContextInfo;
import com.valrotra.client.tools.ClientContextManager;
import com.valrotra.datamodel.Entity;

/**
 * Uses client contexts to retrieve the data to compare.
 */
public class StructureComparisonClientContextDataProvider extends AbstractStructureComparisonDataProvider implements IStructureComparisonDataProvider
{

   
   /**
    * Returns the info built from the command parameter when the command carries it, so a
    * per-command setting overrides defaultInfo. The caller builds the default even when it goes
    * unused.
    */
   protected ClientContextInfo getContextInfo(CommandContext context, String parameterName, ClientContextInfo defaultInfo)
   {
      return context.getCommandParameter().hasParameter(parameterName) ? ClientContextInfo.get(context, parameterName) : defaultInfo;
   }
   
   protected ClientContextInfo getLeftInfo(CommandContext context)
   {
      return getContextInfo(context, "leftSide", ClientContextInfo.get("StructureComparison.leftSide"));
   }
   
   protected ClientContextInfo getRightInfo(CommandContext context)
   {
      return getContextInfo(context, "rightSide", ClientContextInfo.get("StructureComparison.rightSide"));
   }
   
   protected ClientContextInfo getLeftContextInfo(CommandContext context)
   {
      return getContextInfo(context, "leftSideContext", ClientContextInfo.get("StructureComparison.leftSideContext"));
   }
   
   protected ClientContextInfo getRightContextInfo(CommandContext context)
   {
      return getContextInfo(context, "rightSideContext", ClientContextInfo.get("StructureComparison.rightSideContext"));
   }
   
   @Override
   public Entity getLeftSide(CommandContext context)
   {
      return ClientContextManager.getEntity(getLeftInfo(context));
   }

   @Override
   public Entity getRightSide(CommandContext context)
   {
      return ClientContextManager.getEntity(getRightInfo(context));
   }

   /**
    * Context objects are fetched with getObject rather than getEntity, so they need not be
    * entities.
    */
   @Override
   public Object getLeftSideContext(CommandContext context)
   {
      return ClientContextManager.getObject(getLeftContextInfo(context));
   }

   @Override
   public Object getRightSideContext(CommandContext context)
   {
      return ClientContextManager.getObject(getRightContextInfo(context));
   }

}
