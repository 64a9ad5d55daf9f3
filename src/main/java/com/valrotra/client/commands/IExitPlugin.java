package com.valrotra.client.commands;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.plugins.IPlugin;

/**
 * Plugin consulted on exit; returning false stops the exit.
 */
public interface IExitPlugin extends IPlugin
{
   /**
    * Takes any steps required before exit 
    * False should be returned if the exit needs to be aborted
    */
   public boolean exit(Command command, CommandContext context);
}
