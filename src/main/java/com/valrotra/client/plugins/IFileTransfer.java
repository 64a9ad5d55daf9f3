/*
 * Plugin contract for moving files that belong to entities between this client and a file server.
 * It finds existing local copies and their host, downloads files for viewing or into a chosen
 * directory, and uploads with progress reporting. It also chooses the command and application that
 * open a file, guesses file names and decides which entity types support drag and drop. Most
 * methods take an EntityHandle and report failures as CommandException, but upload may throw any
 * Exception.
 */
package com.valrotra.client.plugins;

import com.valrotra.client.fileserver.FileTransferClient;
import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.FailedException;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.TransferableFile;
import com.valrotra.tools.ITransferProgressListener;

import java.io.File;

public interface IFileTransfer extends IPlugin {
	   public boolean testPending(String fileId, String host, boolean waitFirst) throws AbortException;

	   public File getExistingFileForViewObject(EntityHandle handle) throws CommandException;

	   public File downloadFileForView(EntityHandle handle, CommandContext context) throws CommandException;

	   public File downloadFileAs(EntityHandle handle, CommandContext context, File targetDir) throws CommandException;

	   public String getExistingFileHostForObject(EntityHandle handle) throws CommandException;

	   public File getExistingFileForUploadObject(EntityHandle handle) throws CommandException;

	   public Command getOpenFileCommand(EntityHandle handle, String defaultCommand);

	   public void launchApplicationForHandle(File f, EntityHandle handle, Command command, CommandContext context) throws CommandException, FailedException;

	   public boolean isDNDAbleFile(EntityType entityType);

	   public String guessFileName(EntityHandle handle, TransferableFile file);

	   /**
	    * Upload a file
	    * @throws Exception
	    */
	   public TransferableFile upload(TransferableFile tf,
				 File targetLocalFile,
				 ITransferProgressListener progress,
				 FileTransferClient client,
				 CommandContext context)  throws Exception ;

}
