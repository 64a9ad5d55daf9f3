/*
 * Downloads the file attached to an object from the file server into a newly created, uniquely
 * named local edit file. performAction asks the server for the file list of the command's source
 * entity and takes the first entry. It then creates the target file, attaches the context's
 * default progress listener, transfers the file and passes the resulting File to commandFinished.
 * downloadEditable does the same transfer for a TransferableFile the caller already holds, using a
 * progress listener the caller supplies. It then records the local canonical path and this host's
 * name on that TransferableFile.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.fileserver.FileTransferClient;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.AdapterException;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.TransferableFile;
import com.valrotra.datamodel.result.FileListResult;
import com.valrotra.tools.ITransferProgressListener;
import com.valrotra.tools.translator.Translations;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.log4j.Logger;

public final class Download extends DefaultExecutable 
{
   private static Logger log = Logger.getLogger(Download.class);
   
   @Override
   public void performAction( Command command, CommandContext context ) throws CommandException
   {
      Entity entity = context.getCommandParameter().getSourceHandle().getEntity();
      // The client's file server info is passed as the only extra argument, alongside the entity
      // and its type.
      FileListResult result = ServerApi.getClient().callObjectService(
            FileListResult.class, 
            "EAService.downloadFile", 
            entity.getType(), 
            entity, 
            new Object[] { ServerApi.getClient().getFileServerInfo() } );
   
      // The transfer client is created before the emptiness check, so one is built even when the
      // server returns no files.
      FileTransferClient client = ServerApi.getClient().createFileTransferClient();
      
      // Only the first entry of the server result is downloaded; an object without a file has none.
      if ( result.getValue().length == 0 )
      {
         throw new CommandException( Translations.get( "command.OpenAttachedFile.no_files" ) );
      }
      TransferableFile transferableFile = result.getValue()[0];
      File f = null;
      
      // A failure in creating the edit file or in the transfer is logged with its stack trace and
      // rethrown as a CommandException that carries only the message.
      try
      {
         f = Application.instance().createUniqueEditFile( transferableFile.getFileName() );
         
         client.setProgressListener( context.createDefaultProgressListener() );
         client.download( transferableFile, f );
      }
      catch ( Exception e )
      {
         log.error( e.getMessage(), e );
         throw new CommandException( e.getMessage() );
      }
      // Reached only when file creation and transfer both succeeded.
      context.commandFinished(f);
   }

   /**
    * Unlike performAction, every checked exception from file creation, key and certificate setup
    * or the transfer reaches the caller. After a successful download the TransferableFile itself
    * is updated, so callers holding it can locate the local copy.
    */
   public static File downloadEditable( TransferableFile transferableFile, ITransferProgressListener transferProgressListener ) throws IOException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException, KeyManagementException, UnrecoverableKeyException, KeyStoreException, AdapterException
   {
      FileTransferClient client = ServerApi.getClient().createFileTransferClient();

      File f = Application.instance().createUniqueEditFile( transferableFile.getFileName() );
      // The log line is guarded because it computes the canonical path, which is needed only when
      // debug logging is on.
      if ( log.isDebugEnabled() ) log.debug( "Download file filename "+transferableFile.getFileName()+ " to "+f.getCanonicalPath() );
      
      client.setProgressListener( transferProgressListener );
      client.download( transferableFile, f );
      transferableFile.setFullPath( f.getCanonicalPath() );
      transferableFile.setHostName( Application.getLocalHostName() ) ;
      
      return f;
   }

}
