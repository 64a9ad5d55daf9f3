/*
 * Fills a table cell's combo box. Static value lists are applied directly. Dynamic lists run a
 * list-values command that carries the cell's row and column, then a background thread reads the
 * result and applies the valid values on the Swing thread.
 */
package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.gui.dialog.HistoryComboBox;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.ValidValueObject;

import org.apache.log4j.Logger;

public class TableHistoryComboBoxListener extends HistoryComboBoxListener {

   private static Logger log = Logger.getLogger(TableHistoryComboBoxListener.class);
   private String columnName;
   private int row;

   public TableHistoryComboBoxListener(
         AttributeKey key,
         AttributeField comboBox,
         AttributeType attribType,
         String columnName,
         int row,
         IDialogInfo provider,
         HistoryDocumentListener documentListener) {
      super(key, comboBox, attribType, provider, documentListener);
      this.row = row;
      this.columnName = columnName;
   }

   private void setCommandParameter(Command command, Dialog dialog,
         AttributeKey key) {
      // The parameter set belongs to the dialog's selected handle. The row is passed as a string
      // alongside the column name.
      CommandParameter parameter = command.getParameter(getDialogInfo()
            .getSelectedHandle());
      parameter.setParameter("getListCommand", getDialogInfo().getListCommand());
      parameter.setParameter("dialogValues", dialog);
      parameter.setParameter("attributeKey", key);
      parameter.setParameter("row", Integer.toString(row));
      parameter.setParameter("column", this.columnName);
   }

   private static Command getComboBoxCommand(String commandName, EntityType type) {
      // Looks up the command by name and by the entity type's system and type, with an empty final
      // argument.
      return CommandFactory.getInstance().get(
            commandName,
            type.getSystem(), type.getType(), "");
   }

   @Override
   protected void fillComboBox(AttributeField field, AttributeKey key,
         EntityType entityType, AttributeType attrType) {
      final HistoryComboBox combobox = (HistoryComboBox) field.getComponent();

      if (attrType.isHasStaticValueList()) {
         if (log.isDebugEnabled()) {
            log.debug("Fill static attribute type combobox values.");
         }

         // Static lists are applied synchronously, and no command or thread is used.
         combobox.setPickboxItems(attrType.getValidValues());
         return;
      }

      Dialog dialog = getDialogInfo().getDialog();
      // The command name can be overridden per attribute with the getTableCellListValuesCommand
      // parameter.
      String commandName = field.getAttributeComponent().getParameter(
            "getTableCellListValuesCommand",
            "GetTableCellListValues");
      Command command = getComboBoxCommand(commandName, entityType);

      setCommandParameter(command, dialog, key);
      // The command executes on the calling thread. Only reading its value and building the item
      // array happen on the worker thread.
      currentResult = command.execute();

      new Thread() {
         @Override
         public void run() {
            try {
               AttributeType type = (AttributeType) currentResult.getValue();
               final ValidValueObject[] values = type.getValidValues();

               // Items are applied through SwingThreadRunner.invokeLater, and the in-progress flag
               // is cleared there after the items are set.
               SwingThreadRunner.invokeLater(new Runnable() {
                  @Override
                  public void run() {
                     combobox.setPickboxItems(values);
                     setFillComboboxInProgress(false);
                  }
               });
            }
            catch (Throwable err) {
               // On any failure the popup is hidden and the in-progress flag is still cleared.
               combobox.hidePopup();
               setFillComboboxInProgress(false);
            }
         }
      }.start();
   }
}
