/*
 * Copies the value of the selected browser cell to the system clipboard as text. isAvailable uses
 * the shared table-cell check, and performAction looks up the same cell info again, stops cell
 * editing, copies the value and returns it as the command result.
 */
package com.valrotra.client.commands.tablecell;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.tools.TableCellInfo;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

import org.apache.log4j.Logger;

/**
 * Copies the value of the selected table cell to the system clipboard.
 */
public class CopyCellValueToClipboard extends DefaultExecutable {
    private static Logger log = Logger.getLogger(CopyCellValueToClipboard.class);
    
    
    @Override
    public boolean isAvailable(Command cmd, CommandContext context) {
        if (!super.isAvailable(cmd, context)) {
            return false;
        }
        
        /*
         * Only table cells in iris browser;
         */
        return AbstractTableCellExecutable.isTableCellInfoAndBrowserPresent(cmd, context);
    }

    @Override
    public void performAction(Command cmd, CommandContext context) throws CommandException {
        // This assumes isAvailable passed; getInfo can return null, and getValue would then fail.
        TableCellInfo info = AbstractTableCellExecutable.getInfo(context);
        Object value = AbstractTableCellExecutable.getValue(info, true);
        Clipboard clipboard = Toolkit.getDefaultToolkit()
                    .getSystemClipboard();
        // Concatenating with "" turns a null value into the text "null" instead of throwing.
        clipboard.setContents(new StringSelection(""+value), null);
        
        if (log.isDebugEnabled()) {
            log.debug("copied value from " + info.getRow() + "/" + info.getColumn() + "@" + info.getBrowserDescription()
                    + ": " + value);
        }
        
        // The raw cell value is returned, not its string form.
        context.commandFinished(value);
    }
}
