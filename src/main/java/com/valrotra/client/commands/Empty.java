/*
 * Performs no work beyond logging. It records the command, its display, its parameters and a
 * 20-frame stack trace, and logs each file of an optional "fileList" parameter. It then sleeps for
 * the optional "sleep" parameter and finishes.
 */
package com.valrotra.client.commands;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.StringUtils;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

public class Empty extends DefaultExecutable 
{
   private static Logger log = Logger.getLogger(Empty.class);
   @Override
   public void performAction(Command command, CommandContext context) throws CommandException
   {
      log.info( "performAction ::: "+command+", "+command.getConfiguration().getDisplay()+", "+context.getCommandParameter().getParameter()+"\n"+StringUtils.getStackTrace(20) );
      if ( context.getCommandParameter().hasParameter( "fileList" ) )
      {
         List<File> l = (List<File>)command.getParameter().getParameter( "fileList" );
         for ( File file : l )
         {
            log.info( "performAction ::: "+file );
         }
      }
      try
      {
         // The sleep is in milliseconds and defaults to 0. An interruption is logged, and the
         // command still finishes normally.
         Thread.sleep( context.getCommandParameter().getIntegerParameter( "sleep", 0 ) );
      }
      catch ( InterruptedException e )
      {
         log.error( "Unable to complete Thread.sleep("+context.getCommandParameter().getIntegerParameter( "sleep", 0 )+")", e );
      }
      context.commandFinished();
   }
}
