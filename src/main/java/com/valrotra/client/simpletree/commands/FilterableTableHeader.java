/*
 * Switches the JIDETable given as "view" between a header with filter controls and the default
 * table header.
 */
package com.valrotra.client.simpletree.commands;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.simpletree.JIDETable;
import com.valrotra.client.webservice.CommandException;

/** shows or hides the ability to filter the table configured by the given JIDETable */
public class FilterableTableHeader extends AbstractFilterableTableHeaderCommand
{
   public FilterableTableHeader()
   {
   }

   @Override
   public void performAction(Command cmd, CommandContext context) throws CommandException
   {
      JIDETable target = getJIDETable(context);
      
      // A missing "filterable" parameter falls back to true, so the filter header is the default
      // choice.
      boolean filterable = context.getCommandParameter().getBooleanParameter("filterable", true);
      
      if (filterable)
         target.enableFilterTableHeader();
      else
         target.enableDefaultTableHeader();
      
      // Reached only if switching the header did not throw, so a failed switch leaves the command
      // unfinished.
      context.commandFinished();
   }
}
