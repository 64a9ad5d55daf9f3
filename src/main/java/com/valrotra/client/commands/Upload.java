package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.fileserver.FileTransferClient;
import com.valrotra.client.gui.tools.RememberDirectoryFileChooser;
import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.plugins.IFileTransfer;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.TransferableFile;
import com.valrotra.tools.ITransferProgressListener;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Uploads a file available in the filesystem to the domain server.
 * This is the counterpart of the {@link View} command.
 */
public final class Upload extends DefaultExecutable {
    private static Logger log = Logger.getLogger(Upload.class);

    /**
     * the file transfer plugin should be set when using the command.
     */
    @CommandPlugin
    public IFileTransfer fileTransferPlugin;

    public Upload() {
        super();
    }

    /**
     * Command starting method.
     * Uploads a file to the server and links it to the source entity.
     * If no transferable file is given as parameter, the existing file
     * for the source entity is determined by the file transfer plugin.
     * 
     * @param command the command
     * @param commandContext command context for callbacks from the command
     * @throws CommandException
     */
    public void performAction(Command command, CommandContext commandContext) throws CommandException {
        // The source entity is the one the uploaded file is linked to after the upload.
        Entity file = commandContext.getCommandParameter().getSourceHandle().getEntity();
        TransferableFile transferableFile = (TransferableFile)commandContext.getCommandParameter().getParameter(
                                                "transferableFile");
        // Without a given file, the plugin's existing local file for this entity is used, along
        // with its canonical path and recorded host.
        if (transferableFile == null) {
            File existingFile = fileTransferPlugin.getExistingFileForUploadObject(new EntityHandle(file));
            if (existingFile == null)
                throw new CommandException("File is missing");
            try {
                transferableFile = new TransferableFile(existingFile);
                transferableFile.setFullPath(existingFile.getCanonicalPath());
                transferableFile.setHostName(fileTransferPlugin.getExistingFileHostForObject(new EntityHandle(file)));
            } catch (IOException e) {
                log.error(e.getMessage(), e);
                throw new CommandException(e);
            }
        }
        FileTransferClient client = ServerApi.getClient().createFileTransferClient();
        // The plugin is told about the pending upload before it starts.
        fileTransferPlugin.testPending(transferableFile.getHostName(), transferableFile.getFileName(), true);
        try {
            transferableFile = uploadFile(fileTransferPlugin, transferableFile, client, commandContext.createDefaultProgressListener(),
                    commandContext, null);
            // after upload link to the entity.
            ServerApi.getClient().uploadToEntity(file, transferableFile);
            commandContext.commandFinished(transferableFile);
        } catch (Exception e) {
            throw new CommandException(e);
        }
    }

    /**
     * Uploads the given file using the file transfer plugin. Asks the user for
     * confirmation if the file was registered on another host, and lets the user
     * choose a file if it does not exist.
     * 
     * @return the uploaded file
     * @throws Exception 
     */
    public static TransferableFile uploadFile(IFileTransfer fileTransferPlugin, TransferableFile transFile, FileTransferClient fileTransferClient,
            ITransferProgressListener progressListener, CommandContext commandContext, String[] networkDrivePrefixes) throws Exception {

        if (log.isDebugEnabled())
            log.debug(transFile.getFileName());
        log.debug(transFile.getHostName());

        String fileToUpload = transFile.getFullPath();
        if (log.isDebugEnabled())
            log.debug(fileToUpload);

        // check if we are on the right host
        if (!Application.getLocalHostName().equalsIgnoreCase(transFile.getHostName())) {
            // unless the path starts with a configured network drive prefix
        	String lowerCaseFileToUpload = (fileToUpload == null) ? "" : fileToUpload.toLowerCase(Locale.ENGLISH);
        	boolean doAskForContinuation = true;
        	if (networkDrivePrefixes != null) {
            	for (String networkDrivePrefix : networkDrivePrefixes) {
	                // Prefixes and the path are lowercased with the English locale, so the check
	                // is case-insensitive and does not depend on the user's locale, e.g. "S:\data"
	                // matches the prefix "s:\".
	                networkDrivePrefix = networkDrivePrefix.toLowerCase(Locale.ENGLISH);
                	if (lowerCaseFileToUpload.startsWith(networkDrivePrefix)) {
                		log.info(fileToUpload + " recognized as being on a network drive");
                		doAskForContinuation = false;
                		break;
                	}
            	}
        	}

        	if (doAskForContinuation) {
        		int choose = JOptionPane.showConfirmDialog(Application.instance().getDesktop(),
                     Translations.get("command.Checkin.wrong_host", fileToUpload, transFile.getHostName(), Application.getLocalHostName()),
                     "Checkin File", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        		// Only an explicit No aborts; closing the dialog goes on with the upload.
        		if (choose == JOptionPane.NO_OPTION)
        			throw new AbortException();
        	}
        }

        File existingFile = null;
        if (fileToUpload != null && fileToUpload.length() > 0)
            existingFile = new File(fileToUpload);
        else
            existingFile = null;
        if (log.isDebugEnabled()) {
            log.debug("Try to find file " + fileToUpload + " for upload ...");
        }
        // A missing path or a file that does not exist lets the user choose another file; the
        // chosen path then replaces the stored full path.
        if (existingFile == null || !existingFile.exists()) {
            int choose = JOptionPane.showConfirmDialog(Application.instance().getDesktop(),
                    Translations.get("command.Checkin.file_doesnt_exist", fileToUpload, transFile.getHostName()), "Checkin File",
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

            if (choose == JOptionPane.NO_OPTION) {
                throw new AbortException();
            } else if (choose == JOptionPane.YES_OPTION) {
                JFileChooser fc = (commandContext == null) //
                ? new RememberDirectoryFileChooser("FileChooserDirectory", null) //
                        : new RememberDirectoryFileChooser(commandContext, "FileChooserDirectory");

                if (JFileChooser.APPROVE_OPTION == fc.showOpenDialog(Application.instance().getFrame())) {
                    existingFile = fc.getSelectedFile();
                    transFile.setFullPath(existingFile.getCanonicalPath());
                } else {
                    throw new AbortException();
                }
            }
        }
        // Checked again because closing the confirmation dialog skips the file chooser and leaves
        // the file missing.
        if (existingFile != null && existingFile.exists())// upload
            return fileTransferPlugin.upload(transFile, existingFile, progressListener, fileTransferClient, commandContext);
        else {
            log.error("missing file for upload");
            throw new AbortException();
        }
    }

    /**
     * Reads network drive prefixes from the context configuration.
     * 
     * @param commandContext the command context (non-null)
     * @return list of network drive prefixes, or null if none are configured
     */
    public static String[] getNetworkDrivePrefixes(CommandContext commandContext) {
        // Expects a configuration node whose "prefix" children each carry a "value" attribute.
        CfgNode p = (CfgNode)commandContext.getCommandParameter().getParameter("networkDrivePrefixes");
        if (p == null) {
        	return null;
        } else {
	        CfgNode[] prefixNodes = p.getChildren("prefix");
	        // A node with no prefix children gives an empty array, not null.
	        String[] prefixValues = new String[prefixNodes.length];
	        for (int i = 0; i < prefixNodes.length; i++) {
	        	prefixValues[i] = prefixNodes[i].getAttribute("value");
	        }
	        return prefixValues;
        }
    }
}
