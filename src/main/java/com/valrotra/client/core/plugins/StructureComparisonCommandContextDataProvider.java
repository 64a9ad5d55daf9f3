/*
 * Takes the comparison sides from the command's current entity selection. The first handle is the
 * left side and the second the right, and neither side has a context object.
 */
package com.valrotra.client.core.plugins;

import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.datamodel.Entity;

/**
 * Compares the first two selected entities.
 */
public class StructureComparisonCommandContextDataProvider extends AbstractStructureComparisonDataProvider implements IStructureComparisonDataProvider
{
   /* (non-Javadoc)
    * @see com.valrotra.client.core.plugins.AbstractStructureComparisonDataProvider#isAvailable(com.valrotra.client.kernel.CommandContext)
    */
   @Override
   public boolean isAvailable(CommandContext context)
   {
      // The selection must hold exactly two handles, so three selected entities are rejected as
      // well. Otherwise the command is disabled with a reason before the inherited checks run.
      EntityHandle[] handles = context.getEntityHandles();
      if (handles == null || handles.length != 2)
      {
         context.getCommandConfiguration().setDisabledReason("exactly 2 entities must be selected");
         return false;
      }
      return super.isAvailable(context);
   }

   @Override
   public Entity getLeftSide(CommandContext context)
   {
      EntityHandle[] entityHandles = context.getEntityHandles();
      // Guarded separately from isAvailable, so a call with an empty or missing selection yields
      // null rather than an exception.
      if (entityHandles == null || entityHandles.length == 0)
      {
         return null;
      }
      return entityHandles[0].getEntity();
   }

   @Override
   public Entity getRightSide(CommandContext context)
   {
      EntityHandle[] entityHandles = context.getEntityHandles();
      // A single handle is not enough for a right side, so it yields null.
      if (entityHandles == null || entityHandles.length < 2)
      {
         return null;
      }
      return entityHandles[1].getEntity();
   }

   @Override
   public Object getLeftSideContext(CommandContext context)
   {
      return null;
   }

   @Override
   public Object getRightSideContext(CommandContext context)
   {
      return null;
   }

}
