/*
 * Reapplies a map of filters, keyed by attribute, to the JIDETable given as "view". The map comes
 * from the "filter" parameter or, when that is null, from the manager's current filters;
 * isAvailable and performAction choose the map in the same way. The command is offered only if
 * every filtered attribute belongs to a visible column.
 */
package com.valrotra.client.simpletree.commands;

import com.valrotra.client.configuration.ColumnConfig;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.simpletree.JIDETable;
import com.valrotra.client.simpletree.JIDETableManager;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.AttributeKey;
import com.jidesoft.filter.Filter;

import java.util.Map;

/** Restores filters that were previously active for this JIDETable */
public class RestoreFilter extends AbstractFilterableTableHeaderCommand
{

   @Override
   public boolean isAvailable(Command cmd, CommandContext context)
   {
      if (!super.isAvailable(cmd, context))
         return false;
      
      JIDETable target = getJIDETable(context);
      
      JIDETableManager manager = target.getManager();
      
      // Unchecked cast: a value that is not a map fails here, while wrong key or value types would
      // fail only later.
      Map<AttributeKey,Filter[]> filter = (Map<AttributeKey,Filter[]>) context.getCommandParameter().getParameter("filter");
      if (filter == null)
      {
         filter = manager.getCurrentFilters();
      }
      
      // Neither the parameter nor the manager holds filters, so there is nothing to restore.
      if (filter == null)
         return false;

      ColumnConfig[] visibleColums = manager.getBrowserConfiguration().getVisibleColums();
      // A single filter on a hidden column disables the whole command; an empty map passes this
      // check.
      for (AttributeKey key : filter.keySet())
      {
         boolean found = false;
         for (ColumnConfig visibleColum : visibleColums)
         {
            if (visibleColum.getAttribute().equals(key))
               found = true;
         }
         if (!found)
            return false;
      }      
      
      return true;
   }
   
   @Override
   public void performAction(Command cmd, CommandContext context) throws CommandException
   {
      JIDETable target = getJIDETable(context);
      
      // The filter header is turned on before the filters are set, so a restore also shows the
      // filter header.
      if (!target.getManager().isFilterHeaderActive())
         target.enableFilterTableHeader();

      Map<AttributeKey,Filter[]> filter = (Map<AttributeKey,Filter[]>) context.getCommandParameter().getParameter("filter");
      if (filter == null)
      {
         JIDETableManager manager = target.getManager();
         
         filter = manager.getCurrentFilters();
      }

      target.setFilters(filter);
      
      context.commandFinished();
   }
   
   
}
