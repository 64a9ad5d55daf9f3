package com.valrotra.client.commands.tablecell;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.tools.TableCellInfo;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.plugins.ICopyCellValuePlugin;
import com.valrotra.client.webservice.CommandException;

import org.apache.log4j.Logger;

/**
 * Copies the value of the selected table cell to the other cells of its column.
 */
public class CopyCellValueToEditableCellsInColumn extends DefaultExecutable {
    private static Logger log = Logger.getLogger(CopyCellValueToEditableCellsInColumn.class);
    
    @CommandPlugin(required = false)
    protected ICopyCellValuePlugin copyPlugin;
    
    @Override
    public boolean isAvailable(Command cmd, CommandContext context) {
        if (!super.isAvailable(cmd, context)) {
            return false;
        }
        
        /*
         * Only table cells in iris browser
         */
        if (!AbstractTableCellExecutable.isTableCellInfoAndBrowserPresent(cmd, context)) {
            return false;
        }
        
        TableCellInfo info = AbstractTableCellExecutable.getInfo(context);
        
        // Column 0 is refused, so the first column can never be the copy source.
        if (info.getColumn() < 1) {
            cmd.getConfiguration().setDisabledReason("Not in first column"); 
            return false;
        }
        
        /*
         * TODO check if value can be set into column
         */
        
        return true;
    }

    /**
     * decides is value shall be copied into target cell.
     * Override this method to change/enhance behavior.
     * @param browser browser containing the cells
     * @param sourceInfo source cell
     * @param sourceValue value to copy
     * @param targetRow row of the target cell
     * @param targetColumn column of the target cell
     * @return true, if the value shall be copied into the target cell
     */
    protected boolean shallCopyToCell(IBrowser browser, TableCellInfo sourceInfo, Object sourceValue, int targetRow, int targetColumn) {
        // Without a plugin, every editable cell of the column except the source row is
        // overwritten; a plugin replaces this rule completely.
        if (copyPlugin == null) {
         // copy only to editable cells and not to same cell where copy operation was called
            return targetRow != sourceInfo.getRow() && browser.isCellEditable(targetRow, targetColumn);
        }
        
        return copyPlugin.shallCopyToCell(browser, sourceInfo, sourceValue, targetRow, targetColumn);
    }
    
    @Override
    public void performAction(Command cmd, CommandContext context) throws CommandException {
        TableCellInfo info = AbstractTableCellExecutable.getInfo(context);
        IBrowser browser = info.getBrowser();
        int column = info.getColumn();
        // The editor is stopped first so the value in progress is the one copied.
        Object value = AbstractTableCellExecutable.getValue(info, true);

        // The row count is read once, so rows added during the loop are not visited.
        for (int row = 0, count = browser.getRowCount(); row < count; ++row) {
            if (shallCopyToCell(browser, info, value, row, column)) {
                browser.setValueAt(value, row, column);
            }
        }
        // One repaint after all writes, not one per cell.
        browser.initRepaint();
        
        if (log.isDebugEnabled()) {
            log.debug("copied value from " + info.getRow() + "/" + info.getColumn() + "@" + info.getBrowserDescription()
                    + ": " + value);
        }
        
        context.commandFinished(value);
    }
    
}
