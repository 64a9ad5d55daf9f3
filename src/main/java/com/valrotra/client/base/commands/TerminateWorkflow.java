/*
 * Terminates the selected workflows after a confirmation that lists them. The server is called
 * once per handle, and each terminated row is removed from its browser view. Failures are logged
 * and do not stop the loop. The command reports failed if any handle failed, otherwise finished.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.commands.PluggableDelete;
import com.valrotra.client.gui.tools.OptionDialog;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.translator.Translations;

import org.apache.log4j.Logger;

public class TerminateWorkflow extends DefaultExecutable {
  
  private static Logger log = Logger.getLogger(TerminateWorkflow.class);

  
  @Override
  public void performAction(Command command, CommandContext context) throws CommandException
  {
      
      boolean confirm = OptionDialog.getConfirmation(
              Translations.get("Terminate workflow(s)?"),  "This will abort the and delete the selected workflows.", false, false,
              context.getEntityHandles(), PluggableDelete.ENTITYHANDLE_FORMATTER);
      
      // Declining the confirmation cancels the command before any server call.
      if (!confirm)
      {
          context.commandCanceled();
          return;
      }
      
      // Keeps only the last failure; earlier ones are just logged.
      Exception failed = null;
      for (EntityHandle handle : context.getEntityHandles())
      {
          
          try
          {
          
	          ServerApi.getClient().callObjectService( null,
	                  "Workflow.terminateWorkflow",
	                  handle.getEntity().getType(),
	                  handle.getEntity(),
	                  new Object[] {});
		        
	          // The row is removed only after the server call returned, so a handle that failed
	          // stays visible.
	          IBrowser browser = (IBrowser) handle.getEntityView();
	          browser.remove(new EntityHandle[] { handle});
          }
          catch (CommandException e)
          {
              log.error(e.getMessage(), e);
              failed = e;
          }
      }
      // For example, with three handles where the second fails, the first and third are removed
      // and the command still ends as failed with the second one's exception.
      if (failed != null)
      {
          context.commandFailed(failed);
      }
      else
      {
          context.commandFinished(null);
      }
      
  }
}
