/*
 * Opens the local preferences window with the application frame and context, makes it visible and
 * then marks the command finished.
 */
package com.valrotra.client.commands;

import com.veltaren.client.gui.tools.LocalPreferences;
import com.valrotra.client.Application;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;

public final class EditPreferences extends DefaultExecutable 
{
   @Override
   public void performAction( Command command, CommandContext context ) throws CommandException
   {
      LocalPreferences prefs  = new LocalPreferences( Application.instance().getFrame(), Application.getContext() );
      prefs.setVisible( true );
      context.commandFinished();
   }

}
