/*
 * Reloads the application configuration and replaces the open dialog form's configuration with the
 * node found for its form model.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.gui.dialog.DialogForm;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.IConfiguration;

import org.apache.log4j.Logger;

public class ReloadFormConfiguration extends EditFormCommand {

   private static Logger log = Logger.getLogger(ReloadFormConfiguration.class);

   public void performAction(Command command, CommandContext context) throws CommandException {
      DialogForm dialogForm = getDialogForm(command, context);
      // With no dialog form the command is canceled, not failed, and the configuration is not
      // loaded.
      if (dialogForm == null) {
         log.info("No dialog form available.");
         context.commandCanceled();
         return;
      }

      IConfiguration configuration;
      try {
         configuration = Application.instance().loadConfiguration();
      } catch (CfgException e) {
         // A configuration load error fails the command and stops before the form is touched.
         context.commandFailed(e);
         return;
      }

      // The node is looked up from the newly loaded root using the current form model. The
      // inherited replaceFormConfiguration then applies it.
      CfgNode newNode = this.getNode(configuration.getRoot(), dialogForm.getFormModel());
      replaceFormConfiguration(context, dialogForm, newNode);
   }
}
