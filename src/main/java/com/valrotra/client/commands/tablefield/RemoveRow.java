package com.valrotra.client.commands.tablefield;

import com.valrotra.client.gui.dialog.fields.ITableField;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;

/**
 * Removes a row from {@link ITableField} identified by row parameter.
 * <p>
 * The table field itself is specified by a CommmandParameter value with parameter
 * name defined by {@link #TABLE_FIELD_PARAMETER}.
 * <p>
 * The row parameters define the associated cell. If this is missing,
 * the command is not available.
 */
public class RemoveRow extends AbstractTableFieldCommand {
    
    @Override
    public boolean isAvailable(Command cmd, CommandContext context) {
        if (!super.isAvailable(cmd, context)) {
            return false;
        }
        
        ITableField tableField = getTableField(context);
        
        // Editability is checked before the row, so a disabled field reports that reason even if
        // no row was hit.
        if (!tableField.isEnabled()) {
            cmd.getConfiguration().setDisabledReason("Instance of ITableField is not editable");

            return false;
        }
        
        int row = getRow(context);
        
        if (row >= 0 && row < tableField.getRowCount()) {
            return true;
        }

        cmd.getConfiguration().setDisabledReason("no row hit");
        
        return false;
    }



    @Override
    public void performAction(Command cmd, CommandContext context) throws CommandException {
        // The row index was range-checked by isAvailable against the row count at that moment.
        getTableField(context).removeRow(getRow(context));
        
        context.commandFinished();
    }
    
}
