/*
 * View that runs a command with its context, which may throw CommandException, and can be closed.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;

public interface IGenericView extends IView
{

   public void invokeCommand(Command command, CommandContext context) throws CommandException;

   public void close();

}
