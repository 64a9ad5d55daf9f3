/*
 * Shows a query dialog for entities related to the context entity and, on OK, fetches the related
 * entities from the server and shows them in a browser. performAction stores the role and relation
 * in fields that okButtonPressed reads later, so OK depends on performAction having run on the
 * same instance. Until then both fields hold "not set".
 */
package com.valrotra.client.commands;

import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.dialog.FormConfiguration;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.RelationListResult;

public final class QueryRelated extends DefaultExecutable {

   String role = "not set";
   String relation = "not set";

   public void performAction(Command command, CommandContext context) throws CommandException {
      role = CommandTools.getRole(context);
      relation = CommandTools.getRelation(context);

      // An empty dialog carries the role and relation class as extra attributes, which are added
      // to the dialog fetched from the server.
      Dialog dialog = FormConfiguration.getEmptyDialog(command.getDialogPath());
      dialog.addAttribute(new Attribute("RELATION_ROLE_PARAMETER", "MP", role));
      dialog.addAttribute(new Attribute("RELATION_CLASS", "MP", relation));
      FormConfiguration config = new FormConfiguration(command, context, this);
      config.setFetchServerDialog(true);
      config.setAdditionalDialogAttributes(dialog);
      config.setDialogCommand("QueryRelated");
      config.setSelectedEntityHandle(context.getEntityHandle());
      config.setEntityCommand(true);
      // The form's entity type is the relation name looked up in the command's own system.
      config.setEntityType(EntityType.getInstance(command.getCommandKey().getSystem(), relation));
      config.show();
   }

   @Override
   public void okButtonPressed(Command command, CommandContext context) throws CommandException {
      Dialog dialog = context.getDialogValues();

      // get expand attributes of command entity type
      BrowserConfig config = context.getBrowserConfig(command.getCommandEntityType());
      // Expand attributes come from the browser configuration of the command's entity type. Role,
      // relation and the entered dialog values go with the request.
      RelationListResult result = ServerApi.getClient().getRelations(config.buildExpandAttributes(), command.getCommandEntityType(), context.getEntity(), role, relation, dialog);
      // When the context was canceled the results are not shown, but the dialog is still closed if
      // closeDialogOnOk is set.
      if (!context.isCanceled()) {
         EntityHandle[] handleArray = EntityHandle.createHandle(result.getValue());
         IBrowser browser = (IBrowser) context.getTargetView(true);
         browser.show(handleArray, context.getResultType(command.getCommandEntityType()), context);

         context.showResultCount(result.getValue().length, context.isCloseDialogOnOk());

         // With closeDialogOnOk off, the method returns without finishing, which leaves the dialog
         // open for another query.
         if (!context.isCloseDialogOnOk()) {
            return;
         }
         context.closeDialogAndFinish(result.getValue());
      } else {
         if (!context.isCloseDialogOnOk()) {
            return;
         }
         context.closeDialogAndFinish(result.getValue());
      }
   }
}
