package com.valrotra.client.commands.tablefield;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.dialog.fields.ITableField;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;

/**
 * Abstract superclass for commands that work on an {@link ITableField}.
 */
public abstract class AbstractTableFieldCommand extends DefaultExecutable {
    
    /**
     * Name of a CommandParameter with the {@link ITableField} instance, that should be changed.
     */
    public static final String TABLE_FIELD_PARAMETER = "tableField";

    /**
     * Name of a CommandParameter with the TableField column index for the current action.
     */
    public static final String COLUMN_PARAMETER = "column";

    /**
     * Name of a CommandParameter with the TableField row index for the current action.
     */
    public static final String ROW_PARAMETER = "row";
    
    /**
     * returns the ITableField instance from the {@link #TABLE_FIELD_PARAMETER} parameter.
     * @param context command context to get parameter from
     * @return {@link ITableField} instance or null
     */
    protected ITableField getTableField(CommandContext context) {
        // A value of any other type gives null, the same as a missing parameter.
        Object value = context.getCommandParameter().getParameter(TABLE_FIELD_PARAMETER);
        
        return (value instanceof ITableField) ? (ITableField)value : null;
    }
    
    
    
    /**
     * Gets the column from the {@link #COLUMN_PARAMETER} parameter.
     * @param context
     * @return the column or -1, if the parameter is not set
     */
    protected int getColumn(CommandContext context) {
        Object value = context.getCommandParameter().getParameter(COLUMN_PARAMETER);
        
        // Only String values are parsed; other types give -1, and a non-numeric string throws
        // NumberFormatException.
        return (value instanceof String) ? Integer.parseInt((String)value) : -1;
    }

    /**
     * Gets the row from the {@link #ROW_PARAMETER} parameter.
     * @param context
     * @return the row or -1, if the parameter is not set
     */
    protected int getRow(CommandContext context) {
        Object value = context.getCommandParameter().getParameter(ROW_PARAMETER);
        
        // Same rule as getColumn; -1 fails the range checks in the subclasses.
        return (value instanceof String) ? Integer.parseInt((String)value) : -1;
    }

    /**
     * checks if the {@link #TABLE_FIELD_PARAMETER} parameter is set and contains a {@link ITableField} instance
     */
    @Override
    public boolean isAvailable(Command cmd, CommandContext context) {
        if (!super.isAvailable(cmd, context)) {
            return false;
        }
        
        // Subclasses can call getTableField without a null check once this returns true.
        if (getTableField(context) != null) {
            return true;
        }

        cmd.getConfiguration().setDisabledReason("missing ITableField instance in " + TABLE_FIELD_PARAMETER + " parameter");
        
        return false;
    }


    
}
