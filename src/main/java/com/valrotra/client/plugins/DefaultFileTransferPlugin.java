package com.valrotra.client.plugins;

import com.valrotra.client.Application;
import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.commands.View;
import com.valrotra.client.fileserver.FileTransferClient;
import com.valrotra.client.fileserver.IPipedDownload;
import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.CommandKey;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.FailedException;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.FileServerInfo;
import com.valrotra.datamodel.TransferableFile;
import com.valrotra.datamodel.result.FileListResult;
import com.valrotra.tools.ITransferProgressListener;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.swing.JOptionPane;

public class DefaultFileTransferPlugin implements IFileTransfer {

	@Override
	public boolean testPending(String hostname, String filename, boolean allowAbort) throws AbortException {
		// The literal host "PENDING" marks a file not yet available. With allowAbort the user is
		// told and the command aborts; otherwise the caller just gets true.
		if ("PENDING".equals(hostname)) {
			if (allowAbort) {
				JOptionPane.showMessageDialog(Application.instance().getDesktop(), Translations.get("command.View.pending", filename), "", JOptionPane.ERROR_MESSAGE);
				throw new AbortException();
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see com.valrotra.client.plugins.IFileTransfer#getExistingFileForViewObject(com.valrotra.client.kernel.EntityHandle)
	 */
	@Override
	public File getExistingFileForViewObject(EntityHandle entityHandle) throws CommandException {
		return null;
	}

	@Override
	public File downloadFileForView(EntityHandle handle, CommandContext context) throws CommandException {
		FileListResult result = ServerApi.getClient().downloadFile(handle.getEntity().getType(), handle.getEntity());
		// Uses the first listed file only as a fallback name when the entity has no PathTail. An
		// empty list leaves only PathTail.
		String pathtail = guessFileName(handle,result.getValue().length > 0 ? result.getValue()[0] : null);
		File f;
		try {
			f = Application.instance().createTempViewFile(pathtail);
		} catch (IOException e) {
			throw new CommandException("Unable to create temp file",e);
		}
		// The temp file exists before the download writes into it.
		View.downloadViewFileFromFileServer(result, f, context);
		return f;
	}

	@Override
	public File downloadFileAs(EntityHandle handle, CommandContext context, File target) throws CommandException {
		FileListResult result = ServerApi.getClient().downloadFile(handle.getEntity().getType(), handle.getEntity());
		String pathtail = guessFileName(handle,result.getValue().length > 0 ? result.getValue()[0] : null);
		File f = null;
		// A directory target gets the guessed file name appended. Any other target is used as the
		// file itself.
		if (target.isDirectory()) {
			f = new File(target,pathtail);
		} else {
			f = target;
		}
		// A refused overwrite aborts instead of failing.
		if (!CommandTools.checkForOverwrite(handle, f)) {
			throw new AbortException(Translations.get("command.downloadfileas.fileexits"));
		}
		View.downloadViewFileFromFileServer(result, f, context);
		return f;
	}

	/**
	 * Overload of {@link #downloadPipedFileForView(EntityType, EntityHandle, CommandContext, boolean)} with removeTempFile == true
	 * @param type
	 * @param handle
	 * @param context
	 * @return the downloaded, read-only file
	 * @throws CommandException
	 */
	public File downloadPipedFileForView(final EntityType type, final EntityHandle handle, final CommandContext context) throws CommandException {
		return downloadPipedFileForView(type, handle, context, true);
	}

	/**
	 * Downloads the specified object from the server into a new unique directory
	 * below the view directory and makes the file read-only.
	 * 
	 * @param type
	 * @param handle
	 * @param context
	 * @param removeTempFile
	 * @return the downloaded, read-only file
	 * @throws CommandException
	 */
	public File downloadPipedFileForView(final EntityType type, final EntityHandle handle, final CommandContext context, boolean removeTempFile) throws CommandException {
		File newDir = FileTransferClient.createUniqueTempDir(Application.instance().getViewDirectory(), "view_");
		// Marks only the directory for deletion on exit. deleteOnExit does not remove a non-empty
		// directory.
		newDir.deleteOnExit();
		File viewFile = downloadPipedFile(type, handle, context, removeTempFile, newDir);
		// Makes the view copy read-only so edits are not mistaken for saved changes.
		viewFile.setReadOnly();
		return viewFile;
	}

	/**
	 * Downloads a file from the Fileserver.
	 * The file is downloaded via a download pipe into the given file or directory,
	 * and its checksum is compared with the one reported by the server.
	 * 
	 * @param entityType
	 * @param entityHandle
	 * @param commandContext
	 * @param removeTempFile
	 * @param fileOrDirectory
	 * @return the downloaded file
	 * @throws CommandException thrown if download or checksum verification failed
	 */
	public File downloadPipedFile(final EntityType entityType, final EntityHandle entityHandle, final CommandContext commandContext, boolean removeTempFile, File fileOrDirectory) throws CommandException {
		FileTransferClient client = ServerApi.getClient().createFileTransferClient();
		IPipedDownload piped = null;

		/*
		 * If piped != null contains an initialized PipedClient
		 * (download pipes has been started and waiting for the
		 * download to start)
		 */
		try {
			
			client.setProgressListener(commandContext.createDefaultProgressListener());

			// The unique id pairs this pipe with the server-side download request.
			String id = ServerApi.getClient().getUsername() + "-" + UUID.randomUUID();
			FileServerInfo fileServer = ServerApi.getClient().getFileServerInfo();
			// The pipe must be open before downloadPiped is called, because the server pushes into
			// it.
			piped = client.openDownloadPipe(fileOrDirectory, id, removeTempFile, fileServer);
		
			
			FileListResult result = null;
			TransferableFile fileInfo = null;
		
		
			try {
				result = ServerApi.getClient().downloadPiped(entityType, entityHandle.getEntity(), id, fileServer);
				/*
				 * Start waiting for the download to be completed!
				 * Should only proceed if everything went fine (no cancel, no exception...)	
				 */
				piped.joinWithDownload();
				fileInfo = piped.getFile();
			} catch (Throwable e) {
				throw new CommandException("Unable to download file.", e);
			}
	
			if (fileInfo == null) {
				throw new CommandException("Unable to download file (download returned null)");
			} else {
				// Compares against the first file the server listed, so that list must hold at
				// least one entry.
				if (!result.getValue()[0].getChecksum().equals(fileInfo.getChecksum())) {
					throw new CommandException("File download failed. (Checksum mismatch)");
				} else {
					return new File(fileInfo.getFullPath());
				}
			}
			
		} finally {
			if(piped!=null){
				// Always stops the pipe, even on failure or checksum mismatch, so it is not left
				// waiting.
				piped.setStopped();
			}
		}
	}
	
	
	
	/* (non-Javadoc)
	 * @see com.valrotra.client.plugins.IFileTransfer#getExistingFileHostForObject(com.valrotra.client.kernel.EntityHandle)
	 */
	@Override
	public String getExistingFileHostForObject(EntityHandle entityHandle) throws CommandException {
		return "unknown";
	}

	/* (non-Javadoc)
	 * @see com.valrotra.client.plugins.IFileTransfer#getExistingFileForUploadObject(com.valrotra.client.kernel.EntityHandle)
	 */
	@Override
	public File getExistingFileForUploadObject(EntityHandle entityHandle) throws CommandException {
		return null;
	}

	@Override
	public Command getOpenFileCommand(EntityHandle entity,String perspective) {
		return CommandFactory.getInstance().get("View",entity.getEntity().getType(),perspective);

	}

	/* (non-Javadoc)
	 * @see com.valrotra.client.plugins.IFileTransfer#launchApplicationForHandle(java.io.File, com.valrotra.client.kernel.EntityHandle, com.valrotra.client.kernel.Command, com.valrotra.client.kernel.CommandContext)
	 */
	public void launchApplicationForHandle(File file, EntityHandle handle, Command command, CommandContext context) throws CommandException, FailedException {
		View.launchApplication(file);
	}

	/* (non-Javadoc)
	 * @see com.valrotra.client.plugins.IFileTransfer#isDNDAbleFile(com.valrotra.datamodel.EntityType)
	 */
	
	@Override
	public boolean isDNDAbleFile(EntityType fileType) {
		return false; //Default setting for drag "n drop -> no entity should be pushable to the OS
		
	}

	@Override
	public String guessFileName(EntityHandle handle,TransferableFile optionalFile) {
		// PathTail has priority. The name of the optional file is used only when PathTail is null
		// or empty, and null is returned if both are missing.
		String pathtail = handle.getEntity().getStringAttribute("PathTail");
		if (pathtail != null && ! pathtail.isEmpty()) {
			return pathtail;
		} else {
			if (optionalFile != null) {
				return optionalFile.getFileName();
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Default implementation: uploads the file with the given client,
	 * reporting progress to the listener.
	 * 
	 * @param transferableFile
	 * @param file
	 * @param listener
	 */
	@Override
	public TransferableFile upload(TransferableFile transferableFile, File file,
			ITransferProgressListener listener,FileTransferClient client, CommandContext commandContext) throws Exception {
		// The listener is set on the shared client before the transfer, and it replaces any
		// earlier listener.
		client.setProgressListener(listener);
		return client.upload(transferableFile, file);
	}

	@Override
	public void configure(CfgNode node, CommandKey copy) {
		// NOP
	}

}
