/*
 * Adds the entity behind each handle to a named client clipboard, first on the server and then in
 * the local ClipboardManager copy. If no clipboard can be resolved from the context, the command
 * is canceled.
 */
package com.valrotra.client.commands;

import com.valrotra.client.commands.multiobject.AbstractMultiObjectExecutable;
import com.valrotra.client.gui.views.ClipboardManager;
import com.valrotra.client.gui.views.IClipboard;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Relation;

/**
 * This command copies the source handle to the given client clipboard selection.
 */
public final class CopyToClipboard extends AbstractMultiObjectExecutable {

    @Override
    public void performAction(final Command command, final CommandContext context, final EntityHandle entityHandle) throws CommandException {
        final IClipboard clipboard = CommandTools.getClipboard(context);
        if (clipboard == null) {
            context.commandCanceled();
            return;
        }

        // An uninitialised local clipboard is reloaded first, so the new entry is added to an
        // up-to-date list.
        if (!ClipboardManager.isInitalized(clipboard.getClipboardName())) {
            new ReloadClipboard().performAction(command, context);
        }

        // The server is updated before the local list; a server exception stops the command before
        // the local add.
        ServerApi.getClient().addToClipboard(new Relation(null, entityHandle.getEntity()), clipboard.getClipboardName());
        ClipboardManager.addToClipboards(new EntityHandle(entityHandle), clipboard.getClipboardName());

        context.commandFinished();
    }
}
