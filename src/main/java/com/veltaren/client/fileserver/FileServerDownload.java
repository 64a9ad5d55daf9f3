/*
 * Opens a download over an IConnectionClient and exposes the response body wrapped in a stream
 * that computes MD5, so the caller reads the file and then asks for its checksum. The constructor
 * sends an empty request body, takes the input stream and fails if the connector reports no
 * success. Size, secret, file name and internal URL are passed straight through from the
 * connector, so they reflect the response headers read when the stream was opened. close ends the
 * connection, logs the time elapsed since the supplied start time and tells the listener the
 * transfer finished.
 */
package com.veltaren.client.fileserver;

import com.valrotra.client.fileserver.IFileServerDownload;
import com.valrotra.client.webservice.AdapterException;
import com.valrotra.datamodel.TransferableFile;
import com.valrotra.tools.ITransferProgressListener;
import com.valrotra.tools.Profile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to handle download of file from file server.
 * Implements the basic operations on file server's InputStream for the client.
 *
 */
public class FileServerDownload implements IFileServerDownload {
	private static final Logger log = LoggerFactory.getLogger(FileServerDownload.class);
	
	private final IConnectionClient connector;
	private final TransferableFile fileInfo;
	private final ITransferProgressListener progressListener;
	private final long time;
	private final DigestInputStream in;
	
	/**
	 * 
	 * @param connector established connection for download
	 * @param time for logging
	 * @throws AdapterException on failure with the connector
	 */
	public FileServerDownload(IConnectionClient connector,
			TransferableFile fileInfo, ITransferProgressListener progressListener,long time) throws AdapterException {
		super();
		this.connector = connector;
		this.fileInfo = fileInfo;
		this.progressListener = progressListener;
		this.time = time;
		
		// Asking for an output stream of size 0 and closing it at once sends the request with an
		// empty body; the connector's getInputStream depends on that stream and connection already
		// existing.
		OutputStream out = connector.getOutputStream(0);
		DigestInputStream tmp = null;
		try {
			out.close();
			MessageDigest digester = MessageDigest.getInstance("MD5");
			// The digest covers only the bytes the caller actually reads through this stream, so
			// the checksum matches the file only once it has been read to the end.
			tmp= new DigestInputStream(connector.getInputStream(), digester);
			// Checked after getInputStream, because that call is where the connector records
			// success.
			if(!connector.isRequestSuccessful())
				throw new AdapterException("Transfer failed.");
		} catch (IOException | NoSuchAlgorithmException e) { 
			throw AdapterException.createSerializableExceptionWrapper(e.getMessage(), e);
		}
		
		this.in=tmp;
		Profile.log.info("|>|>|> open DOWNLOAD stream for file {}",fileInfo.getFileName());
	}
	
	@Override
	public InputStream getInputStream(){
		return in;
	}
	
	@Override
	public void close() {
		
		connector.close();
		Profile.log.info("|<|<|< input stream closed {} {}",fileInfo.getFileName(), System.currentTimeMillis()-time);
		
		if (progressListener != null) {
			// The listener is told the transfer finished with 0, whether or not the stream was
			// read fully.
			progressListener.transferFinished(0);
		}
	}
	
	@Override
	public String getChecksum(){
		if (in != null) {
			// digest() also resets the MessageDigest, so a second call without further reads
			// returns the hash of empty input.
			byte[] aChkSum = in.getMessageDigest().digest();
			return FileServerUpload.createDigestString(aChkSum);
		}
		return "";
	}

	@Override
	public long getSize() {
		return connector.getSize();
	}

	@Override
	public String getSecret() {
		return connector.getSecret();
	}

	@Override
	public String getFileName() {
		return connector.getFileName();
	}

	@Override
	public String getInternalURL() {
		return connector.getInternalURL();
	}
}
