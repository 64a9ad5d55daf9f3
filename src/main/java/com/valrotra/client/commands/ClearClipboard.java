/*
 * Empties the clipboard found through the command context, both locally through ClipboardManager
 * and on the server, by storing an empty relation array under the same clipboard name. When no
 * clipboard is found the command only finishes.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.views.ClipboardManager;
import com.valrotra.client.gui.views.IClipboard;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Relation;

/**
 * command to clear (delete objects in) the clipboard
 *
 */
public final class ClearClipboard extends DefaultExecutable
{
    public void performAction(Command command, CommandContext context) throws CommandException
    {
        IClipboard clipboard = CommandTools.getClipboard(context);
        if (clipboard != null)
        {
            // The local clipboard is emptied first, then the server's copy is overwritten with
            // zero relations under the same name.
            ClipboardManager.emptyClipboard(clipboard.getClipboardName());
            // store the emptied clipboard on the server
            ServerApi.getClient().storeClipboard(new Relation[0], clipboard.getClipboardName());
        }
            
        context.commandFinished();
    }
}
