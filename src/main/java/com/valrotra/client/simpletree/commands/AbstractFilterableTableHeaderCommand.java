/*
 * Base for commands acting on the JIDETable passed as the "view" parameter; a command is available
 * only when the inherited check passes and that parameter is non-null.
 */
package com.valrotra.client.simpletree.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.simpletree.JIDETable;

abstract class AbstractFilterableTableHeaderCommand extends DefaultExecutable
{
   @Override
   public boolean isAvailable(Command cmd, CommandContext context)
   {
      if (!super.isAvailable(cmd, context))
         return false;
      
      JIDETable target = getJIDETable(context);
      return (target != null);
   }

   /**
    * Subclasses call this again in performAction; a "view" value of another type throws
    * ClassCastException.
    */
   protected JIDETable getJIDETable(CommandContext context)
   {
      JIDETable target = (JIDETable) context.getCommandParameter().getParameter("view");
      
      return target;
   }
   
}
