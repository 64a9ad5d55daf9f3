/*
 * Lets the user edit a form's configuration as text. performAction serializes the current form
 * model's configuration node to a string and shows it, as the FormConfiguration attribute, in a
 * dialog that has no entity. okButtonPressed parses the edited text back into a node and hands it
 * to replaceFormConfiguration, which swaps the node and reloads the form. The command is available
 * only when its configuration has a form description and a form can be found.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.dialog.DialogForm;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Dialog;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;

public class EditFormConfiguration extends EditFormCommand
{
   private static final AttributeKey FORM_CONFIGURATION_KEY = AttributeKey.getInstance("FormConfiguration", "CORE");

   @Override
   public boolean isAvailable(Command command, CommandContext context)
   {
      return super.isAvailable(command, context) &&
            context.getCommandConfiguration().getFormDescription() != null;
   }

   @Override
   public void performAction( Command command, CommandContext context ) throws CommandException
   {
      DialogForm form = this.getDialogForm(command, context);
      CfgNode formConfigurationNode = form.getFormModel().createNode();
      String configValue = CfgTools.toString(formConfigurationNode);

      Dialog dialog = new Dialog();
      dialog.addAttribute(new Attribute(FORM_CONFIGURATION_KEY, configValue));

      this.showDialogWithoutEntity(command, context, null, dialog);
   }

   @Override
   public void okButtonPressed( Command command, CommandContext context ) throws CommandException
   {
      Dialog dialog = context.getDialogValues();
      DialogForm form = this.getDialogForm( command, context );
      Attribute attribute = dialog.getAttribute(FORM_CONFIGURATION_KEY);
      CfgNode cfgNode;
      try
      {
         // Text that fails to parse aborts with a CommandException before replaceFormConfiguration
         // runs, so the form's configuration stays as it was.
         cfgNode = CfgTools.fromString(attribute.getStringValue());
      }
      catch ( CfgException e )
      {
         throw new CommandException("Unable to parse text to XML", e);
      }

      this.replaceFormConfiguration(context, form, cfgNode);
   }
}
