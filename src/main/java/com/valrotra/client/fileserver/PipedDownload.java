/*
 * Runs as a thread that opens a file-server pipe with a GET to /OpenPipe, takes the file name,
 * size, secret and internal URL from the opened download, and saves its stream to a file or into a
 * directory. run either records the finished TransferableFile and sets stopped, or stores the
 * thrown error. Callers join the thread, then call getFile, which rethrows that error or returns
 * the file. The volatile stopped flag is shared by the worker thread, setStopped and the wrapped
 * progress listener.
 */
package com.valrotra.client.fileserver;

import com.veltaren.client.fileserver.FileServerDownload;
import com.veltaren.client.fileserver.IConnectionClient;
import com.valrotra.client.webservice.AdapterException;
import com.valrotra.datamodel.FileServerInfo;
import com.valrotra.datamodel.TransferableFile;
import com.valrotra.tools.ITransferProgressListener;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PipedDownload extends Thread implements IPipedDownload
{
	private static final Logger log = LoggerFactory.getLogger(PipedDownload.class);
	
	volatile boolean stopped = false;
	
    private final File fileOrDirectory;
	private final String pipeID;
    private final FileTransferClient client;
    private final boolean removeTempFile;
    final List<TransferableFile> transferredFiles = new ArrayList<TransferableFile>();
    volatile Throwable runException = null;
	final FileServerInfo fileServer;
    
    /**
     * Downloads the file behind a pipe into the given file, or into the given directory.
     */
	PipedDownload(File fileOrDirectory, String pipeID, FileTransferClient client, boolean removeTempFile, FileServerInfo fileServer)
	{
		this.fileOrDirectory = fileOrDirectory;
		this.pipeID = pipeID;
		this.client = client;
		this.removeTempFile = removeTempFile;
		this.fileServer = fileServer;
		// Replaces the client's listener with a wrapper around the current one so the transfer
		// sees this download's stop flag; each new download on the same client adds one more
		// layer.
		client.setProgressListener(new ChainedTransferListener(client.getProgressListener()));
	}
	
	@Override
	public void run()
	{
		String[] requestURL = {pipeID};
		IFileServerDownload download = null;
		// The empty name is a placeholder; name, secret, size and internal URL are filled in from
		// the opened download below.
		TransferableFile fileInfo = new TransferableFile("");
		fileInfo.setFileServer(fileServer);
		long time = System.currentTimeMillis();
		IConnectionClient connector = client.getClient(fileInfo.getFileServer(),"GET", "/OpenPipe?", requestURL);
		try
		{
			download = new FileServerDownload(connector, fileInfo,client.getProgressListener(),time);
			
			InputStream in = download.getInputStream();
			long size = download.getSize();
			String secret = download.getSecret();
			String fileName = download.getFileName();
			String internalURL = download.getInternalURL();
			fileInfo.setFileName(fileName);
			fileInfo.setFileSecret(secret);
			fileInfo.setFileSize(size);
			fileInfo.getFileServer().setInternalServerURL(internalURL);
			
			final File destination;
			if (fileOrDirectory.isDirectory())
			{
				destination = new File(fileOrDirectory, fileName);
				// Rejects server-supplied names that resolve outside the directory or to the
				// directory itself, e.g. with directory /tmp/d the name ../x resolves to /tmp/x
				// and fails.
				if (!isInsideDirectory(fileOrDirectory, destination))
				{
					throw new AdapterException("Invalid file name received from file server: " + fileName);
				}
				log.debug("Create Temp View File {}", destination.getAbsolutePath());
				// Only files created inside a directory are marked for deletion at JVM exit; an
				// explicit destination file is never marked.
				if (removeTempFile) destination.deleteOnExit();
			}
			else
			{
				destination = fileOrDirectory;
			}

			if (client.getProgressListener() != null)
				client.getProgressListener().transferStarted(download.getSecret(), size);
            
            client.saveStreamToFile(in, destination, client.getProgressListener(), size);

			download.close();
			fileInfo.setChecksum(download.getChecksum());
			fileInfo.setFullPath(destination.getAbsolutePath());
			transferredFiles.add(fileInfo);
			// Set only after the file is saved and recorded; getFile treats it as completion.
			this.stopped = true;
		}
		catch (Throwable t)
		{
		    // Any failure, errors included, is kept for getFile to rethrow; stopped stays false
		    // unless setStopped was called.
		    runException = t;
			if (download!=null) download.close();
			log.error("{}({})", new Object[]{t.getMessage(),connector.getServletURL(),t});
		}
	}
	
	/**
	 * Compares canonical paths, so .. and symbolic links are resolved first; Path.startsWith
	 * matches whole name elements, so /tmp/dx is not inside /tmp/d.
	 */
	private static boolean isInsideDirectory(File directory, File file) throws java.io.IOException
	{
		java.nio.file.Path base = directory.getCanonicalFile().toPath();
		java.nio.file.Path target = file.getCanonicalFile().toPath();
		return target.startsWith(base) && !target.equals(base);
	}
	
	@Override
	public void setStopped() {
		// The flag is set before interrupting so the listener's isAborted already reports true
		// when the transfer reacts.
		this.stopped = true;
		interrupt();
	}
	
	public boolean isStopped() {
		return stopped;
	}

	@Override
	public TransferableFile getFile() throws Throwable {
        // A recorded failure wins; after setStopped without a completed transfer the list is empty
        // and null is returned.
        if(runException!=null){
            throw runException;
        }
		if (!stopped)
		{
			throw new AdapterException("File Transfer has not been completed.");
		}
		else
		{
			return this.transferredFiles.isEmpty() ? null : this.transferredFiles.get(0);
		}
	}

	@Override
	public void joinWithDownload() throws InterruptedException {
		join();
	}
	
    /**
     * Delegates to the original listener, but reports the transfer as aborted once this download is stopped.
     */
    class ChainedTransferListener implements ITransferProgressListener {

        final ITransferProgressListener parent;
        
        public ChainedTransferListener(ITransferProgressListener parent){
            this.parent = parent;
        }
        
        @Override
        public void dataTransferred(long transfered) {
               if (parent != null) parent.dataTransferred(transfered);
        }

        @Override
        public void transferFinished(long transfered) {
               if (parent != null) parent.transferFinished(transfered);
        }

        @Override
        public void transferStarted(String fileName, long fileSize) {
               if (parent != null) parent.transferStarted(fileName, fileSize);
        }

        @Override
        public boolean isAborted() {
            // This download's own flag is checked first; otherwise the original listener decides,
            // and a missing parent means not aborted.
            if (stopped) return true;
            return parent != null && parent.isAborted();
        }
        
    }
	

}
