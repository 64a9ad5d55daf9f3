/*
 * Empties the target browser from the context. When "clearHistory" is true it also resets that
 * browser's history and recomputes command states. With no target browser the command only
 * finishes.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.History;
import com.valrotra.client.kernel.SelectionContext;

/**
 * empty Browser (or other BrowserViews) 
 *
 */
public final class ClearBrowser extends DefaultExecutable
{
    public void performAction(Command command, CommandContext context)
    {    	
        IBrowser browser = context.getTargetBrowser(true);
        if (browser != null)
        {
        	browser.clear();
        
        	if (context.getCommandParameter().getBooleanParameter("clearHistory", false))
        	{
        		History.getInstance().getHistory(browser.getDescription()).reset(true);
        		// Command states are recomputed only in this branch, right after this browser's
        		// history has been reset.
        		CommandFactory.getInstance().enableCommands(SelectionContext.getInstance().getSelection());
        	}
        }
        
        context.commandFinished();
    }
}
