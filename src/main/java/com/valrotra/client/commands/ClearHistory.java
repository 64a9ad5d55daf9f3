/*
 * Empties the shared field history store and then reports the command as finished, using nothing
 * from the command or its context.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.dialog.FieldHistoryStore;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;

public final class ClearHistory extends DefaultExecutable {

    @Override
    public void performAction(Command command, CommandContext context) throws CommandException {
        FieldHistoryStore.getInstance().clearHistory();
        context.commandFinished();
    }
}
