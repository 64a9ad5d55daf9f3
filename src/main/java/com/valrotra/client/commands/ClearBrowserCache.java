/*
 * Resets the whole History instance and finishes at once, without touching any browser's displayed
 * content.
 */
package com.valrotra.client.commands;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.History;

public final class ClearBrowserCache extends DefaultExecutable
{
    
    public void performAction(Command command, CommandContext context)
    {
        // empty cache of the history mechanism
        History.getInstance().reset();

        context.commandFinished();
    }
}
