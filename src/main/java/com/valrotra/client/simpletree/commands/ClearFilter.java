/*
 * Removes the filters of the JIDETable given as "view"; the command is offered only while that
 * table's manager reports active filters.
 */
package com.valrotra.client.simpletree.commands;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.simpletree.JIDETable;
import com.valrotra.client.webservice.CommandException;

public class ClearFilter extends AbstractFilterableTableHeaderCommand
{
   @Override
   public boolean isAvailable(Command cmd, CommandContext context)
   {
      // This check must come first: it guarantees target is non-null before getManager is called
      // below.
      if (!super.isAvailable(cmd, context))
         return false;
      
      JIDETable target = getJIDETable(context);
      
      return target.getManager().hasActiveFilters();
   }
   
   @Override
   public void performAction(Command cmd, CommandContext context) throws CommandException
   {
      JIDETable target = getJIDETable(context);
      
      // The filters are replaced with null rather than an empty map.
      target.setFilters(null);
      
      context.commandFinished();
   }
}
