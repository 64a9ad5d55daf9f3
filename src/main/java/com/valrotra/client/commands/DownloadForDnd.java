/*
 * Downloads the selected objects for drag and drop once the user confirms. isAvailable requires at
 * least one source handle and otherwise records a disabled reason. performAction shows a
 * confirmation dialog that lists the handles on the Swing thread and waits for the answer. On yes,
 * it downloads each handle through View.downloadForView, stores each local path on its entity as
 * the CORE ViewFileName attribute, and finishes with the list of files obtained. On no, it
 * finishes with no result.
 */
package com.valrotra.client.commands;

import com.valrotra.client.commands.multiobject.AbstractMultiObjectExecutable;
import com.valrotra.client.gui.tools.OptionDialog;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.tools.translator.Translations;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public final class DownloadForDnd extends DefaultExecutable
{
   @Override
   public boolean isAvailable( Command command, CommandContext context )
   {
      if ( !super.isAvailable( command, context ) )
      {
         return false;
      }

      EntityHandle [] handles = context.getCommandParameter().getSourceHandles();
      if ( handles == null || handles.length == 0 )
      {
         context.getCommandConfiguration().setDisabledReason( Translations.get( "command.DownloadForDnd.disabled.reason" ) );
         return false;
      }

      return true;
   }
   @Override
   public void performAction( final Command command, final CommandContext context ) throws CommandException
   {
      final EntityHandle [] handles = context.getCommandParameter().getSourceHandles();

      // A one-element array lets the anonymous Runnable, which can only capture final locals, hand
      // the dialog's answer back to this thread.
      final boolean [] download = new boolean[1];

      try
      {
         // invokeAndWait blocks until the user answers. An interrupt becomes a CommandException,
         // and an exception thrown inside the dialog is rethrown as its underlying target
         // exception.
         SwingThreadRunner.invokeAndWait( new Runnable()
         {
            public void run()
            {
               download[0] = OptionDialog.getConfirmation( Translations.get( "command.DownloadForDnd.title" ), Translations.get( "command.DownloadForDnd.message" ), false, false, handles, AbstractMultiObjectExecutable.ENTITYHANDLE_FORMATTER );
            }
         } );
      }
      catch ( InterruptedException e1 )
      {
         throw new CommandException( e1 );
      }
      catch ( InvocationTargetException e1 )
      {
         throw new CommandException( e1.getTargetException() );
      }

      if ( download[0] )
      {
         List<File> list = new ArrayList<File>( handles.length );
         for( EntityHandle handle: handles )
         {
            File file = View.downloadForView( command, context, handle );
            // Handles that yield no file are skipped, so the finished list can be shorter than the
            // selection, or empty.
            if ( file != null )
            {
               AttributeKey viewFileName = AttributeKey.getInstance( "ViewFileName", "CORE" );
               // The path is stored as getPath returns it, not in canonical form.
               handle.getEntity().addAttribute( new Attribute( viewFileName, file.getPath() ) );
               list.add( file );
            }
   
         }
         context.commandFinished( list );
      }
      else
      {
         // Runs when the user declines.
         context.commandFinished();
      }
   }
}
