/*
 * Runs the command from the "query" parameter with showing and clearing off, requires exactly one
 * result, runs the "info" command on that entity, and finishes with it.
 */
package com.valrotra.client.commands;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;

public final class QueryAndInfo extends DefaultExecutable {

   @Override
   public void performAction(Command command, CommandContext context) throws CommandException {
   	
      new Dialog();
      EntityHandle handle = context.getEntityHandle();
      Entity   entity     = handle == null ? null : handle.getEntity();
      Entity   relation   = handle == null ? null : handle.getRelation();
      
      Command query = CommandTools.loadCommandFromParameter(context, "query");
        
      query.getParameter(context.getEntityHandle());
      query.getParameter().setParameter("show", "false");
      query.getParameter().setBooleanParameter("clear", false);
      // The query value is cast directly to an Entity array.
      Entity[] result = (Entity[])query.execute().getValue();
      // Zero or several results throw, e.g. three results gives "Query did return 3 results
      // (expected 1)".
      if(result.length != 1) {
         throw new CommandException("Query did return " + result.length + " results (expected 1)");
      }
      Command info = CommandTools.loadCommandFromParameter(context, "info");
      
      // The info command is bound to a new handle wrapping the single result, and its value is
      // awaited before finishing.
      info.getParameter(new EntityHandle(result[0]));
      info.execute().getValue();
      
      context.commandFinished(result[0]);
   }
}
