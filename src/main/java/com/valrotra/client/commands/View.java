package com.valrotra.client.commands;

import com.valrotra.client.commands.multiobject.AbstractMultiObjectExecutable;
import com.valrotra.client.fileserver.FileTransferClient;
import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.FailedException;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.plugins.IFileTransfer;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.FileListResult;
import com.valrotra.tools.FileUtils;
import com.valrotra.tools.translator.Translations;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Downloads a file from the server and opens it for viewing.
 * The counterpart is the {@link Upload} command.
 */
public final class View extends AbstractMultiObjectExecutable {
    /**
     * Downloads a file for each handled entity, unless a local copy exists, and opens it with an
     * application.
     */
    private static Logger log = Logger.getLogger(View.class);

    /**
     * the file transfer plugin should be set when using the command.
     */
    @CommandPlugin
    public IFileTransfer fileTransferPlugin;

    public View() {
        super();
    }

    /**
     * Command starting method. View downloads a file from the server to the
     * client and launches an application for it.
     * 
     * @param command
     *            the command
     * @param commandContext
     *            command context for callbacks from the command
     * @throws CommandException
     */
    public void performAction(Command command, CommandContext commandContext, EntityHandle entityHandle) throws CommandException {
        // The downloaded or already existing file is passed to the plugin to start a viewer, and
        // it is also the command result.
        File transferredFile = downloadForView(command, commandContext, entityHandle);
        fileTransferPlugin.launchApplicationForHandle(transferredFile, entityHandle, command, commandContext);
        commandContext.commandFinished(transferredFile);
    }

    /**
     * Launches an application for a file
     * @param fileToLaunch
     * @throws AbortException 
     * @throws FailedException 
     */
    public static void launchApplication(File fileToLaunch) throws AbortException, FailedException {
        launchApplication(fileToLaunch, null);
    }
    
    /**
     * Launches an application for a file
     * @param fileToLaunch
     * @throws AbortException 
     * @throws FailedException 
     */
    public static void launchApplication(File fileToLaunch, EntityHandle originalHandle) throws AbortException, FailedException {
        // Opens the file through the "OpenFile" command; the original handle, when given, becomes
        // its source selection.
        Command view = CommandFactory.getInstance().get("OpenFile");
        view.getParameter().setParameter("file", fileToLaunch);
        if (originalHandle != null)
            view.getParameter().setSourceHandles(new EntitySelection(originalHandle));
        // getValue waits for the command result, so this call returns only after OpenFile is done.
        view.execute().getValue();
    }

    /**
     * Downloads a File from the file server. The file server can be retrieved
     * from the information obtained from a FileListResult. This File can be
     * downloaded to a file in the file system for viewing.
     * 
     * @param fileList
     *            the FileListResult on which the file server can be identified
     * @param fileToStore
     *            the File (in the filesystem) to which the data will be
     *            downloaded
     * @param commandContext
     *            the CommandContext from which the progress monitor will be
     *            retrieved
     * @throws CommandException
     */
    public static void downloadViewFileFromFileServer(FileListResult fileList, File fileToStore, CommandContext commandContext)
            throws CommandException {
        // Only the first file of the list is downloaded; an empty or missing list is an error.
        if (fileList.getValue() == null || fileList.getValue().length <= 0)
            throw new CommandException("View failed, no file available for download.");

        FileTransferClient fileTransferClient = ServerApi.getClient().createFileTransferClient();
        try {
            fileTransferClient.setProgressListener(commandContext.createDefaultProgressListener());
            fileTransferClient.download(fileList.getValue()[0], fileToStore);
        } catch (Exception e) {
            throw new CommandException("File download failed.", e);
        }
        // The downloaded copy is set read-only because it is meant only for viewing.
        fileToStore.setReadOnly();
    }

    /**
     * This a convenience method for downloading a file for the view command.
     * 
     * It tries to get an existing file from the file system. If no appropriate
     * file is there it will be downloaded using the file transfer plugin for the
     * command's entity type.
     * 
     * <b>repeated</b> downloads will be skipped if there is already an existing
     * file.
     * 
     * @param command
     *            the command whose entity type selects the file transfer plugin
     * @param commandContext
     *            just passed along to the view method
     * @param entityHandle
     *            the EntityHandle (whichs represents one specific entity)
     * @return The downloaded file
     * @throws CommandException
     */
    public static File downloadForView(Command command, CommandContext commandContext, EntityHandle entityHandle) throws CommandException {
        // The plugin is chosen by the command's entity type, which may differ from the entity's
        // own type.
        IFileTransfer transferPlugin = CommandFactory.getInstance().getPlugin(IFileTransfer.class, command.getCommandEntityType());
        // An existing local file is reused, so repeated calls do not download again.
        File transferredFile = transferPlugin.getExistingFileForViewObject(entityHandle);
        if (transferredFile == null) {
            transferredFile = transferPlugin.downloadFileForView(entityHandle, commandContext);
        }
        return transferredFile;
    }

    /**
     * This is just a convenience method that will do the same as
     * {@link #downloadForView(Command, CommandContext, EntityHandle)} but will take
     * the entity type from the given entityhandle. Make sure that this is what
     * you want - it might not be.
     * 
     * @param commandContext
     *            just passed along to the view method
     * @param entityHandle
     *            the EntityHandle
     * @return The downloaded file
     * @throws CommandException
     */
    public static File downloadForView(CommandContext commandContext, EntityHandle entityHandle) throws CommandException {
        // Here the plugin is chosen by the entity's own type instead of the command's type.
        IFileTransfer transferPlugin = CommandFactory.getInstance().getPlugin(IFileTransfer.class, entityHandle.getEntity().getType());
        File transferredFile = transferPlugin.getExistingFileForViewObject(entityHandle);
        if (transferredFile == null) {
            transferredFile = transferPlugin.downloadFileForView(entityHandle, commandContext);
        }
        return transferredFile;
    }

    /**
     * This method will do roughly the same as:
     * 
     * <pre>
     * File tmpFile = View.downloadForView(command, commandContext, entityHandle);
     * File copyFile = new File(directory, tmpFile.getName());
     * FileUtils.copy(tmpFile, copyFile);
     * </pre>
     * 
     * plus a check for overwriting files.
     * 
     * @param command
     *            the command whose entity type selects the file transfer plugin
     * @param commandContext
     *            just passed along to the view method
     * @param entityHandle
     *            the EntityHandle (whichs represents one specific entity)
     * @param directory
     *            the target file or directory
     * @return the copied File
     * @throws CommandException
     * @throws IOException
     *             When something bad happens to our streams
     */
    public static File saveAs(Command command, CommandContext commandContext, EntityHandle entityHandle, File directory)
            throws CommandException, IOException {
        return saveAs(command.getCommandEntityType(), commandContext, entityHandle, directory);
    }

    /**
     * This is just a convenience method for
     * {@link #saveAs(Command, CommandContext, EntityHandle, File)} but the
     * entity type is taken from the EntityHandle. If you don't know what this
     * means or want to know this information, please don't use this method.
     * 
     * @param commandContext
     *            just passed along to the view method
     * @param entityHandle
     *            the EntityHandle
     * @param targetFileOrDir
     *            the target file or directory
     * @return the copied File
     * @throws CommandException
     * @throws IOException
     *             When something bad happens to our streams
     */
    public static File saveAs(CommandContext commandContext, EntityHandle entityHandle, File targetFileOrDir) throws CommandException,
            IOException {
        return saveAs(entityHandle.getEntity().getType(), commandContext, entityHandle, targetFileOrDir);
    }

    /**
     * See the description of
     * {@link #saveAs(Command, CommandContext, EntityHandle, File)} but this
     * method takes the raw entity type. Usually the method taking a complete
     * command should do the job.
     * 
     * @return the saved file
     * @throws CommandException
     * @throws IOException
     */
    private static File saveAs(EntityType serverEntityType, CommandContext commandContext, EntityHandle entityHandle, File targetFileOrDir)
            throws CommandException, IOException {
        //get the download plugin
        IFileTransfer plugin = CommandFactory.getInstance().getPlugin(IFileTransfer.class, serverEntityType);
        
        //get the file
        File existingFile = plugin.getExistingFileForViewObject(entityHandle);
        // A local copy is copied to the target; otherwise the plugin downloads straight to the
        // target.
        if(existingFile!=null){
            // An existing regular file is overwritten after confirmation; anything else, including
            // a path that does not exist yet, counts as a directory.
            if(targetFileOrDir.isFile()){
                // single file mode
                if (!CommandTools.checkForOverwrite(entityHandle, targetFileOrDir))
                    throw new AbortException(Translations.get("command.downloadfileas.fileexits"));
                // The copy is made with 10383360 as its last argument.
                FileUtils.copyFile(existingFile, targetFileOrDir, commandContext.createDefaultProgressListener(), 10383360);
                return targetFileOrDir;
    
            } else {
                // directory mode
                File targetFile = new File(targetFileOrDir, existingFile.getName());
                if (!CommandTools.checkForOverwrite(entityHandle, targetFile))
                    throw new AbortException(Translations.get("command.downloadfileas.fileexits"));
                FileUtils.copyFile(existingFile, targetFile, commandContext.createDefaultProgressListener(), 10383360);
                return targetFile;
            }
        } else {
            return plugin.downloadFileAs(entityHandle, commandContext, targetFileOrDir);
        }        
    }
}
