/*
 * Lets the user choose files, uploads each one, and attaches it to the entity of the context's
 * handle through the "EAService.addFile" object service. Each added entity is appended to the
 * browser showing the handle when results are to be shown, and the entity manager is told the
 * structure changed. An empty selection cancels the command.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.TransferableFile;
import com.valrotra.datamodel.result.EntityResult;
import com.valrotra.tools.ITransferProgressListener;

import java.io.File;

/**
 * implements attaching an arbitrary file to the entity handle
 * 
 */
public class AddFile extends DefaultExecutable {

   @Override
   public void performAction(Command command, CommandContext context) throws CommandException {
      File[] files = CommandTools.getFiles(context, false, true, "FileChooserDirectory", null);
      if (files.length == 0) {
         context.commandCanceled();
         return;
      }
      // One try block covers the whole loop: the first failure stops the remaining files and fails
      // the command, while files already attached stay attached.
      try {
         for (File file : files) {
            attachFile(context, file);
         }
      }
      catch (Exception e) {
         context.commandFailed(e);
         return;
      }
      context.commandFinished();
   }

   private void attachFile(CommandContext context, File file) throws Exception {
      AddFile.attachFile(context.getEntityHandle(), file, context
         .createDefaultProgressListener(), context);
   }

   private static void attachFile(EntityHandle handle, File file,
      ITransferProgressListener progressListener, CommandContext context) throws Exception {
      // Checked before any upload, so nothing is sent when there is no target handle.
      if (handle == null) {
         throw new IllegalArgumentException("handle may not be null");
      }
      Entity entity = handle.getEntity();
      // The file is uploaded first; the returned transferable reference is what the service call
      // attaches.
      TransferableFile f = ServerApi.getClient().uploadFile(file, progressListener);
      EntityResult result = ServerApi.getClient().callObjectService(EntityResult.class, "EAService.addFile",
         entity.getType(), entity, new Object[] { f });
      // update the browser with the added entity.
      if (handle.getEntityView() instanceof IBrowser browser && context.isShowResult()) {
         browser.append(handle, new EntityHandle(result.getValue()), browser.getBrowserConfigForHandle(handle),
            "default");
      }
      // The structure change is announced even when no browser was updated.
      ServerApi.getClient().getEntityManager().notifyStructureChanged(new Entity[] { result.getValue() });
   }
}
