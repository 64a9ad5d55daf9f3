/*
 * Discards the user's personalized layout for the open dialog form. It restores the form
 * configuration in the type configuration loader, runs StoreFormConfiguration with action "delete"
 * for the form name, and builds a new form model from the configuration's dialog node. The dialog
 * is then reloaded with that model and its personalized indicator updated through
 * SwingThreadRunner.invokeLater. isAvailable allows this only for forms marked as personalized.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.gui.dialog.DialogForm;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.gui.views.IDialogFormContainer;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import org.apache.log4j.Logger;

public final class RestoreDefaultForm extends EditFormCommand {

   private static Logger log = Logger.getLogger(RestoreDefaultForm.class);

   public boolean isAvailable(Command command, CommandContext context) {
      if (!super.isAvailable(command, context)) {
         return false;
      }
      DialogForm dialogForm = getDialogForm(command, context);
      // A missing or non-personalized form disables the command and sets a translated reason.
      if ((dialogForm == null) || !dialogForm.isPersonalized()) {
         context.getCommandConfiguration().setDisabledReason(Translations.get("command.RestoreDefaultForm.disabled.reason"));
         return false;
      }
      return true;
   }

   public void performAction(Command command, CommandContext context) throws CommandException {
      final IDialogFormContainer view = getTargetView(context);
      final DialogForm dialogForm = getDialogForm(command, context);
      if (dialogForm == null) {
         log.info("No dialog form available.");
         context.commandCanceled();
         return;
      }
      final FormComponent form = dialogForm.getFormModel();
      // The local restore comes before the dialog node is read below, so the node is fetched after
      // restoreFormConfiguration has run.
      Application.instance().getTypeConfigurationLoader().restoreFormConfiguration(form.getName());
      Command save = CommandFactory.getInstance().get("StoreFormConfiguration");
      save.getParameter().setParameter("formName", form.getName());
      save.getParameter().setParameter("action", "delete");
      // The future returned by execute is not inspected, so a failed delete does not stop this
      // command.
      save.execute();

      CfgNode node = Application.instance().getTypeConfigurationLoader().getFormConfiguration(form.getName()).getDialogNode();

      final FormComponent formComponent = new FormComponent(node, form.getName());
      // The new model keeps the current form's entity type, preset dialog and info flag. It asks
      // the server for each attribute type it needs.
      formComponent.load(node
                         , dialogForm.getType()
                         , dialogForm.getPresetDialog()
                         , dialogForm.isForInfo()
                         , new FormComponent.DefaultTypeProvider() {
         public AttributeType getAttributeType(EntityType type, AttributeKey key) {
            return ServerApi.getClient().getAttributeType(type, key);
         }
      });
      // The form reload and the indicator update are passed to SwingThreadRunner.invokeLater, and
      // commandFinished is called right after handing them over.
      Runnable runnable = new Runnable() {
         public void run() {
            reloadForm(dialogForm, formComponent);
            view.updatePersonalizedIndicator(dialogForm);
         }
      };
      SwingThreadRunner.invokeLater(runnable);
      context.commandFinished();
   }
}
