/*
 * Finishes immediately after calling the optional plugin's doNothing hook when one is configured.
 * With no plugin it just finishes.
 */
package com.valrotra.client.commands;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.webservice.CommandException;

public class DoNothing extends DefaultExecutable {

  @CommandPlugin( required = false )
  public IDoNothingPlugin plugin;

  @Override
  public void performAction(Command command, CommandContext context)
          throws CommandException {
      if (plugin != null) {
          plugin.doNothing();
      }
      context.commandFinished();
  }
}
