/*
 * Shows the "PublishConfiguration" dialog with no target entity, and on OK sends the dialog values
 * to the server's "ConfigurationProfileCommands.publishProfile" type service for the CORE
 * ConfigurationProfile type, then closes the dialog.
 */
package com.valrotra.client.commands;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.NullResult;

public class PublishConfigurationProfile extends DefaultExecutable {
   
   @Override
   public void performAction(Command command, CommandContext context) throws CommandException {
      showDialogWithoutEntity(command, context, "PublishConfiguration");
   }
   
   @Override
   public void okButtonPressed(Command command, CommandContext context) throws CommandException {
      // The call returns a NullResult, so nothing is read back; if it throws, the dialog stays
      // open because the close call is not reached.
      ServerApi.getClient().callTypeService(NullResult.class, "ConfigurationProfileCommands.publishProfile", EntityType.getInstance("CORE", "ConfigurationProfile"), new Object[] {context.getDialogValues()});
      context.closeDialogAndFinish(null);
   }
}
