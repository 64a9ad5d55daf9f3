/*
 * Runs a query command taken from the "query" parameter, turns its result into handles, and then,
 * on the Swing thread, runs each command configured under "expand" against each handle. The query
 * is executed with its show and clear flags forced off. Its original flags are then restored, so
 * the results are shown through the query's own context only when it had show set. Otherwise the
 * handles are created directly and bound to the target browser.
 */
package com.valrotra.client.commands;

import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;
import com.valrotra.tools.configuration.CfgNode;

public class QueryAndExpand extends DefaultExecutable {

   @Override
   public void performAction(Command command, final CommandContext context) throws CommandException {
      EntityHandle[] handles = getHandlesFromQuery(context);
      // Query errors are thrown before this point; expansion, and finishing or failing the
      // context, happen later in the queued task.
      SwingThreadRunner.invokeDelayed(new Runnable() {
         @Override
         public void run() {
            try {
               expandHandles(context, handles);
               context.commandFinished();
            }
            catch (CommandException e) {
               context.commandFailed(e);
            } 
         }
      });
   }


   private EntityHandle[] getHandlesFromQuery(CommandContext context) throws CommandException {
      // The selected entity's type is passed only when the command configuration requires a
      // selection.
      Command query = CommandTools.loadCommandFromParameter(context, "query", context.getCommandConfiguration().isSelectionRequired() ? context.getEntity().getType() : null);
      CommandParameter param = query.getParameter(context.getEntityHandle());
      
      // Both flags are read before they are forced to false below, so the original settings can be
      // applied after the query.
      boolean clear = query.getCommandContext().isClearBrowser();
      boolean show  = query.getCommandContext().isShowResult();
      
      if(clear) {
         // The clear is done here, once, rather than by the query.
         context.getTargetBrowser(false).show(new EntityHandle[0], context.getBrowserConfig(query.getCommandEntityType()), true);         
      }
      
      param.setBooleanParameter("show", false);
      param.setBooleanParameter("clear", false);
      query.getConfiguration().setTargetDescription(context.getCommandConfiguration().getTargetDescription());
      Object o = query.execute().getValue();
      // The query value may be a single Entity or an Entity array.
      Entity[] result = getQueriedEntities(o);
      if(show) {
         param.setBooleanParameter("show", true);
         param.setBooleanParameter("clear", clear);
         // show via the query's own context so its "show" and "clear" settings apply
         EntityHandle[] handles = showInBrowser(result, query.getCommandContext(), query);
         return handles;
      }
      
      EntityHandle[] handles = EntityHandle.createHandle(result);
      for(EntityHandle h : handles) {
         h.setEntityView(context.getTargetBrowser(false));
      }
      return handles; 
   }

   private Entity[] getQueriedEntities(Object o) throws CommandException {
      if(o instanceof Entity) {
         return new Entity[] {(Entity)o};
      }
      if(o instanceof Entity[]) {
         return (Entity[])o;
      }
      // Any other value, including null, is rejected.
      throw new CommandException("Query did not anything expandable: " + o);
   }
   
   private void expandHandles(CommandContext context, EntityHandle[] handles) throws CommandException {
      Command[] commands = getExpandCommands(context);
      // Handle-major order with a fresh clone for each pair, e.g. 2 handles and 3 expand commands
      // give 6 executions: all 3 commands on the first handle, then on the second.
      for(EntityHandle h : handles) {
         for(Command cmd : commands) {
            Command clone = cmd.cloneCommand(false);
            clone.getConfiguration().setTargetDescription(context.getCommandConfiguration().getTargetDescription());
      		clone.getParameter(h);
      		clone.execute();
         }
      }
   }

   private Command[] getExpandCommands(CommandContext context) throws CommandException {
      Object o = context.getCommandParameter().getParameter("expand");
      // "expand" must hold a CfgNode; its "command" elements are loaded for the current
      // perspective.
      if(!(o instanceof CfgNode)) {
         throw new CommandException("Parameter \"expand\" does not contain command structure");
      }
      return CommandElementLoader.loadCommands((CfgNode)o, context.getCurrentPerspective().getPerspectiveName(), "command");
   }

}
