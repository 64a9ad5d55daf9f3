package com.valrotra.client.commands.tablefield;

import com.valrotra.client.gui.dialog.fields.ITableField;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.translator.Translations;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

/**
 * Copy the cell given by the column / row parameters to the clipboard.
 * <p>
 * The table field itself is specified by a CommmandParameter value with parameter
 * name defined by {@link #TABLE_FIELD_PARAMETER}.
 * <p>
 * The column / row parameters define the associated cell. If this is missing,
 * the command is not available.
 */
public class CopyCellToClipboard extends AbstractTableFieldCommand {
    
    @Override
    public boolean isAvailable(Command cmd, CommandContext context) {
        if (!super.isAvailable(cmd, context)) {
            return false;
        }
        
        ITableField tableField = getTableField(context);
        int row = getRow(context);
        int column = getColumn(context);
        
        // Both indices must lie inside the current bounds; -1 from a missing parameter fails here.
        if (row >= 0 && row < tableField.getRowCount() 
                && column >= 0 && column < tableField.getColumnCount()) {
            return true;
        }

        cmd.getConfiguration().setDisabledReason("no cell hit");
        
        return false;
    }



    @Override
    public void performAction(Command cmd, CommandContext context) throws CommandException {
        ITableField field = getTableField(context);
        // The indices are parsed again from the parameters, so they match those checked by
        // isAvailable.
        Object value = field.getValueAt(getRow(context), getColumn(context));
        
        // A null cell is copied as the literal text "<null>".
        String cellString = (value == null) ? "<null>" : value.toString();
        Clipboard clipboard = Toolkit.getDefaultToolkit()
                    .getSystemClipboard();
        clipboard.setContents(new StringSelection(cellString), null);
        
        context.setResultMessage(Translations.get("command.TableField.CopyCellToClipboard.message", cellString));
        context.commandFinished();
    }
    
}
