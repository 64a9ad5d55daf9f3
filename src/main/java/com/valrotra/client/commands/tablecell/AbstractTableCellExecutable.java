package com.valrotra.client.commands.tablecell;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.tools.TableCellInfo;
import com.valrotra.client.gui.treetable.TableCellValue;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.tools.translator.Translations;

/**
 * Basic class for commands executed in the context of a table cell inside a browser.
 */
public abstract class AbstractTableCellExecutable extends DefaultExecutable {

    /**
     * get table cell information from the command parameter or create new one from the target view
     * @param context
     * @return table cell information of selected table cell in the target browser, 
     * null, if there is no such information available  
     */
    public static TableCellInfo getInfo(CommandContext context) {
        // A tableCellInfo supplied as a parameter takes precedence over the browser's current
        // selection.
        TableCellInfo info = (TableCellInfo)context.getCommandParameter().getParameter("tableCellInfo");
        
        // Without a parameter and without a target view, null is returned and callers report
        // missing info.
        if (info == null && context.hasTargetView()) {
            IView view = context.getTargetView(false);
            
            if (view instanceof IBrowser) {
                IBrowser browser = (IBrowser)view;
                int row = browser.getSelectedRow();
                int column = browser.getSelectedColumn();
                Object value = browser.getValueAt(row, column);
                // Cells whose value is not a TableCellValue get NULL_KEY, so the info always
                // carries a key.
                AttributeKey key = (value instanceof TableCellValue) ? ((TableCellValue)value).getAttributeKey() 
                                                                     : AttributeKey.NULL_KEY; 
                // The selection is read again here; with no selection, row or column is -1, which
                // isTableCellInfoAndBrowserPresent rejects.
                info = new TableCellInfo(browser.getDescription(), browser.getSelectedRow(), browser.getSelectedColumn(), key);
            }
        }
        
        return info;
    }
    
    /**
     * get the value of the cell, where the command is executed in 
     * @param info target cell
     * @param stopCellEditing if true, the cell editor is stopped 
     * @return null or value
     * @see IBrowser#stopCellEditing()
     */
    public static Object getValue(TableCellInfo info, boolean stopCellEditing) {
        // The info must not be null and must have a browser; isTableCellInfoAndBrowserPresent
        // checks both before any action runs.
        IBrowser browser = info.getBrowser();
        
        if (stopCellEditing) {
            // Stopping the editor first makes a value still being typed count as the cell's value.
            browser.stopCellEditing();
        }
        
        return browser.getValueAt(info.getRow(), info.getColumn());
    }
    
    @Override
    public boolean isAvailable(Command cmd, CommandContext context) {
        if (!super.isAvailable(cmd, context)) {
            return false;
        }
        
        /*
         * Only table cells in iris browser;
         */
        return isTableCellInfoAndBrowserPresent(cmd, context);
    }
    
    /**
     * check and set disabled reason, if table cell info could not be provided
     * @param cmd the command to set reason at
     * @param context context, e.g. containing table cell information
     * @return true, if table cell info is available, otherwise false
     */
    public static boolean isTableCellInfoAndBrowserPresent(Command cmd, CommandContext context) {
        // The checks run in order, and the first failing one sets the disabled reason shown to the
        // user.
        TableCellInfo info = AbstractTableCellExecutable.getInfo(context);
        
        if (info == null) {
            cmd.getConfiguration().setDisabledReason(
                    Translations.get("command.AbstractTableCellExecutable.missingInfo"));
            return false;
        } else if (info.getRow() == -1 || info.getColumn() == -1) {
            cmd.getConfiguration().setDisabledReason(
                    Translations.get("command.AbstractTableCellExecutable.missingSelection")); 
            return false;
        } else {
            IBrowser browser = info.getBrowser();
            
            // The browser is looked up from the info, so a browser that no longer exists shows up
            // here as null.
            if (browser == null) {
                cmd.getConfiguration().setDisabledReason(
                        Translations.get("command.AbstractTableCellExecutable.missingBrowser",
                                "" + info.getBrowserDescription())); 
                return false;
            }
        }
        
        return true;
    }
    
}
