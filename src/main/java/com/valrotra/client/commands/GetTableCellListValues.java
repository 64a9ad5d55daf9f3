/*
 * Asks the server for the selectable values of one table cell, identified by attribute key, column
 * and row, and finishes the command with the returned type. Like the dialog-attribute variant, it
 * adds a GetAllListValues flag (default "false") to the dialog and passes a null id when there is
 * no entity.
 */
package com.valrotra.client.commands;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Dialog;

public final class GetTableCellListValues extends DefaultExecutable
{
   /**
    * Matches the key read as a literal in performAction.
    */
   public static final String COLUMN_PARAMETER = "column";
   public void performAction(Command command, CommandContext context) throws CommandException
   {
      String getListCommand = (String)context.getCommandParameter().getParameter("getListCommand");
      Dialog dialogValues = (Dialog)context.getCommandParameter().getParameter("dialogValues");

      AttributeKey key = (AttributeKey)context.getCommandParameter().getParameter("attributeKey");
      String column = (String)context.getCommandParameter().getParameter("column");
      // The row parameter is converted through its text. A value whose text is not an integer
      // raises NumberFormatException.
      int row = Integer.parseInt(context.getCommandParameter().getParameter("row").toString());
      ClientIDAttribute id = null;
      if (context.getEntity() != null)
      {
         id = context.getEntity().getID();
      }
      dialogValues.addAttribute(new Attribute("GetAllListValues","CORE",context.getCommandParameter().getParameter("GetAllListValues","false")));

      AttributeType type = ServerApi.getClient().getTableCellListValues(getListCommand, key, column, row, command.getCommandEntityType(), id, dialogValues);
      context.commandFinished(type);
   }

}
