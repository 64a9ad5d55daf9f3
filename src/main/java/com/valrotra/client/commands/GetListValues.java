/*
 * Asks the server for the selectable values of one dialog attribute and finishes the command with
 * the returned type. performAction reads the list command, dialog values, form and attribute key
 * from the command parameters. It adds a GetAllListValues flag to the dialog and lets an optional
 * customizer replace that dialog before the server call. The form is kept in a field so that a
 * later argument-validation failure can mark the field that caused it.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.dialog.DialogForm;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.plugins.IGetListValuesDialogCustomizer;
import com.valrotra.client.webservice.ArgumentValidationFailed;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Dialog;

import org.apache.log4j.Logger;

public final class GetListValues extends DefaultExecutable
{
   @SuppressWarnings("unused")
   private static Logger log = Logger.getLogger(GetListValues.class);
   /**
    * Set only by performAction. Until it runs, handleArgumentValidationFailed finds it null and
    * marks nothing.
    */
   DialogForm form;
   /**
    * Declared with required=false, so it may stay null; performAction checks for that before
    * calling it.
    */
   @CommandPlugin(required=false)
   protected IGetListValuesDialogCustomizer customizer = null;

   public void performAction(Command command, CommandContext context) throws CommandException
   {
      String getListCommand = (String)context.getCommandParameter().getParameter("getListCommand");
      Dialog dialogValues = (Dialog)context.getCommandParameter().getParameter("dialogValues");

      form = (DialogForm)context.getCommandParameter().getParameter("dialogForm");
      AttributeKey key = (AttributeKey)context.getCommandParameter().getParameter("attributeKey");
      ClientIDAttribute id = null;
      // Without an entity the id stays null and is sent to the server as null.
      if (context.getEntity() != null)
      {
         id = context.getEntity().getID();
      }
      // The flag is read from the command parameters and defaults to "false" when absent. It is
      // added before the customizer runs, so a customizer sees it.
      dialogValues.addAttribute(new Attribute("GetAllListValues","CORE",context.getCommandParameter().getParameter("GetAllListValues","false")));

      if(customizer != null)
         dialogValues = customizer.customize(command, context, dialogValues);
     
      AttributeType type = ServerApi.getClient().getAttributeListValues(getListCommand, key, command.getCommandEntityType(), id, dialogValues);
      context.commandFinished(type);
   }

   @Override
   public boolean handleArgumentValidationFailed(CommandContext context, ArgumentValidationFailed e)
   {
      // Nothing is marked when no form has been stored yet, when the exception carries no key, or
      // when the form has no entry for that key.
      if (form != null && e.getAttributeKey() != null && form.get(e.getAttributeKey()) != null)
      {
         form.get(e.getAttributeKey()).getFirst().setValidationError(true);
      }

      // Returns false in every case, even after a field has been marked.
      return false;
   }

}
