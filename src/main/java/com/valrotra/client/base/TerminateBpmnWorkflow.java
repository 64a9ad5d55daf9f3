/*
 * Terminates the selected workflows after the user confirms. Each item gets its own server call
 * and is removed from its browser view on success; a failure is logged and the loop goes on to the
 * next item. Any failure makes the command report failed with the last exception seen; otherwise
 * it finishes normally.
 */
package com.valrotra.client.base;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.commands.PluggableDelete;
import com.valrotra.client.gui.tools.OptionDialog;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.result.NullResult;
import com.valrotra.tools.translator.Translations;

import org.apache.log4j.Logger;

public class TerminateBpmnWorkflow extends DefaultExecutable {

  private static Logger log = Logger.getLogger(TerminateBpmnWorkflow.class);
  
  @Override
  public void performAction(Command command, CommandContext context) throws CommandException {
    
    // The confirmation lists the selected handles using the formatter shared with the delete
    // command.
    boolean confirm = OptionDialog.getConfirmation(Translations.get("Terminate workflow(s)?"), 
        "This will abort the and delete the selected workflows.", false, false, context.getEntityHandles(), 
        PluggableDelete.ENTITYHANDLE_FORMATTER);

    if (!confirm) {
      context.commandCanceled();
      return;
    }
    
    Exception failed = null;
    
    for (EntityHandle entityHandle : context.getEntityHandles()) {
      try {
      ServerApi.getClient().callObjectService(NullResult.class, "IActivitiRuntimeService.terminateWorkflow", 
          entityHandle.getEntity().getType(), entityHandle.getEntity(), new Object[]{"Terminated from client."});
      
      IBrowser b = (IBrowser) entityHandle.getEntityView();
      b.remove(new EntityHandle[]{entityHandle});
      } catch(CommandException e) {
        log.error(e.getMessage(),e);
        // Only the most recent exception is kept; earlier ones appear only in the log.
        failed = e;
      }
    }
    
    if(failed != null){
      context.commandFailed(failed);
    }else{
      context.commandFinished(null);
    }
  }

}
