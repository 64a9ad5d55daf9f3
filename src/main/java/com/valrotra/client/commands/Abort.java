package com.valrotra.client.commands;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;

/**
 * The only task of this command is to abort all currently
 * running commands.
 *
 */
public final class Abort extends DefaultExecutable {

   /**
    * Issues a command factory abort to signal other running
    * executables to abort the in-progress operations and resets
    * the concurrent request count of the client.
    *
    */
   @Override
   public void performAction( Command command, CommandContext context ) throws CommandException {
      CommandFactory.abortAllCommands();
      // Resets the client to a single concurrent request so the count left by the aborted commands
      // does not carry over.
      ServerApi.getClient().ensureConcurrentRequestCount(1);
      context.commandFinished();
   }

   /**
    * Additionally, this command gets finished if it
    * itself gets aborted.
    */
   @Override
   public void onAbortExternal(Command command, CommandContext context) {
      // This command also counts as finished when it is aborted from outside, so its context never
      // stays open.
      super.onAbortExternal(command, context);
      context.commandFinished();
   }
}
