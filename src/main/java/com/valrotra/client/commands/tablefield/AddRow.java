package com.valrotra.client.commands.tablefield;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;

/**
 * Add a new row in an editable {@link ITableField}.
 * <p>
 * The table field itself is specified by a CommmandParameter value with parameter
 * name defined by {@link #TABLE_FIELD_PARAMETER}.
 * <p>
 * The command is only available if the {@code tableField} is enabled.
 * <p>
 * The number of new rows could be set with parameter value {@link #NEW_ROWS_PARAMETER}.
 */
public class AddRow extends AbstractTableFieldCommand {
    
    /**
     * Name of a CommandParameter with the number new rows that might be add to {@link ITableField} instance
     * in {@link #TABLE_FIELD_PARAMETER}.
     * The parameter value defines the number of new rows.
     * Default is 1.
     */
    public static final String NEW_ROWS_PARAMETER = "newRows";



    @Override
    public boolean isAvailable(Command cmd, CommandContext context) {
        if (!super.isAvailable(cmd, context)) {
            return false;
        }
        
        // The table field was confirmed non-null by super.isAvailable, so no null check is needed.
        if (getTableField(context).isEnabled()) {
            return true;
        }

        cmd.getConfiguration().setDisabledReason("Instance of ITableField is not editable");
        
        return false;
    }



    @Override
    public void performAction(Command cmd, CommandContext context) throws CommandException {
        // The default is 1; zero or a negative count adds no rows.
        int newRows = context.getCommandParameter().getIntegerParameter(NEW_ROWS_PARAMETER, 1);
        
        for (int i = 0; i < newRows; ++i) {
            // The field is read from the parameter on every pass but is the same instance
            // throughout.
            getTableField(context).addRow();
        }
        
        context.commandFinished();
    }

    
}
