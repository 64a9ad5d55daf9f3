/*
 * Shows a dialog for MonthlyOrderReport.reportOrders and, on OK, calls that type service with the
 * dialog values. The returned entity list is displayed in a browser. The dialog and the call share
 * one service name, so the dialog fields are the call's arguments.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.result.EntityListResult;

public class MonthlyOrderList extends DefaultExecutable {

   public void performAction(Command command, CommandContext context) throws CommandException {
      showDialogWithoutEntity(command, context, "MonthlyOrderReport.reportOrders");
   }

   @Override
   public void okButtonPressed(Command command, CommandContext context) throws CommandException {
      // Runs on the command's entity type; the server builds the list from the dialog values
      // alone.
      EntityListResult result = ServerApi.getClient().callTypeService(EntityListResult.class, "MonthlyOrderReport.reportOrders", command.getCommandEntityType(), context.getDialogValues());

      // The returned array goes to showInBrowser before the dialog is closed.
      showInBrowser(result.getValue(), context, command);

      context.closeDialogAndFinish(null);

   }
}
