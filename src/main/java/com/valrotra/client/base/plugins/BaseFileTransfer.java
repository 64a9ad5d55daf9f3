/*
 * Gives files to the client for viewing, saving and drag-and-drop. getExistingFileForViewObject
 * reuses a checked-out copy on this machine when one exists. The other download paths fetch the
 * content from the server's "DownloadFile" service, keyed by the entity's short id. View downloads
 * go into a fresh temporary directory and are made read-only. "Save as" downloads go to a
 * directory the caller picks.
 */
package com.valrotra.client.base.plugins;

import com.valrotra.client.Application;
import com.valrotra.client.fileserver.FileTransferClient;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.DefaultFileTransferPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.TransferableFile;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import org.apache.log4j.Logger;

public class BaseFileTransfer extends DefaultFileTransferPlugin {

	private static Logger log = Logger.getLogger(BaseFileTransfer.class);
	
   @Override
   public File getExistingFileForViewObject(EntityHandle e) throws CommandException
   {
      // A local file is returned only when CheckOutHostname equals this machine's host name and
      // CheckOutFileName names a file that exists. Otherwise the result is null and the caller has
      // to download. Any exception on the way is rethrown as a CommandException.
      try
      {
         String checkoutHostname = e.getEntity().getStringAttribute("CheckOutHostname");
         String checkoutFilename = e.getEntity().getStringAttribute("CheckOutFileName");
         
         if(checkoutHostname == null)
         {
            return null;
         }
         if(checkoutHostname.isEmpty())
         {
            return null;
         }
         if(checkoutHostname.equals(Application.getLocalHostName()) == false)
         {
            return null;
         }
         if(checkoutFilename == null)
         {
            return null;
         }
         if(checkoutFilename.isEmpty())
         {
            return null;
         }
         File f = new File(checkoutFilename);
         if(f.exists())
         {
            return f;
         }
         return null;
      }
      catch(Exception ex)
      {
         throw new CommandException(ex);
      }
   }

   @Override
   public File downloadFileForView(EntityHandle e, CommandContext context) throws CommandException
   {
      try 
      {
         // Wraps an IOException from the download in a CommandException and keeps its message.
         return downloadFileStream(e, context);
      } 
      catch (IOException e1) 
      {
         throw new CommandException(e1.getMessage(), e1);
      }
   }

   @Override
   public File downloadFileAs(EntityHandle file, CommandContext context, File targetDirectory) throws CommandException
   {
      try 
      {
         // Unlike the view download, the file lands directly in targetDirectory and is not marked
         // read-only.
         return ServerApi.getClient().downloadToFile(
               file.getEntity().getType(), 
               targetDirectory, 
               context.createDefaultProgressListener(),
               "DownloadFile", 
               Collections.singletonMap("id", file.getEntity().getID().getShortRepresentation()));
      } 
      catch(IOException e) 
      {
         throw new CommandException(e.getMessage(), e);
      }
   }
   @Override
   public boolean isDNDAbleFile(EntityType type)
   {
      // Looks up the "File" and "Attachment" types in the same system as the given type and asks
      // the server whether the given type is a subtype of either one.
      return ServerApi.getClient().isSubType(EntityType.getInstance(type.getSystem(), "File"), type).getValue()
            || ServerApi.getClient().isSubType(EntityType.getInstance(type.getSystem(), "Attachment"), type).getValue();
   }
   
   @Override
   public String guessFileName(EntityHandle file, TransferableFile transferableData)
   {
      // Uses the entity's display text as the file name and ignores the transferable data.
      return file.getEntity().getDisplay(); 
   }
  
   public File downloadFileStream(EntityHandle e, CommandContext context) throws IOException
   {
      
      // Each view download gets its own uniquely named "view_" directory under the application's
      // view directory, so two downloads of the same name do not collide.
      File viewDir = FileTransferClient.createUniqueTempDir(
            Application.instance().getViewDirectory(),
            "view_");
      // Registers the directory with the JVM for removal at exit.
      viewDir.deleteOnExit(); // make it go away
        
      File file = ServerApi.getClient().downloadToFile(
         e.getEntity().getType(), 
         viewDir, 
         context.createDefaultProgressListener(),
         "DownloadFile", 
         Collections.singletonMap("id", e.getEntity().getID().getShortRepresentation()));
      // The result of setReadOnly is not checked, so the file is returned even if marking it
      // fails.
      file.setReadOnly();
      return file;
      
   }
}
