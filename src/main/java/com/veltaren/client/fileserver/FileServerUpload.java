/*
 * Opens an upload over an IConnectionClient and hands the caller a stream that computes MD5, with
 * the size fixed in advance. The caller writes the file and then calls finishUploadHttpHandshake.
 * That call closes the stream and reads the response to get the secret and internal URL. It stores
 * both on the TransferableFile and closes the connection. getChecksum reports the MD5 of the bytes
 * written as space-separated hex from createDigestString, which the download side also uses.
 */
package com.veltaren.client.fileserver;

import com.valrotra.client.fileserver.IFileServerUpload;
import com.valrotra.client.webservice.AdapterException;
import com.valrotra.datamodel.TransferableFile;
import com.valrotra.tools.Profile;

import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileServerUpload implements IFileServerUpload {
	private static final Logger log = LoggerFactory.getLogger(FileServerUpload.class);

	private final IConnectionClient connection;
	private final long size;
	private final TransferableFile fileInfo;
	private final DigestOutputStream out;
	private final long startTime;


	public FileServerUpload(IConnectionClient connection, long size,
			TransferableFile fileInfo) throws AdapterException {
		super();
		this.connection = connection;
		this.size = size;
		this.fileInfo = fileInfo;

		startTime = System.currentTimeMillis();
		Profile.log.info("|>|>|> Open stream to UPLOAD file '{}' to server '{}'",
				fileInfo.getFileName(), fileInfo.getFileServer());

		DigestOutputStream tmp= null;

		try {
			MessageDigest digester = MessageDigest.getInstance("MD5");
			// The size becomes the request's content length; with ServletClient in fixed-length
			// mode the caller must write exactly that many bytes.
			tmp=new DigestOutputStream(connection.getOutputStream(size), digester);
		} catch (NoSuchAlgorithmException e) {
			throw AdapterException.createSerializableExceptionWrapper(e.getMessage(), e);
		}

		out=tmp;
	}

	@Override
	public OutputStream getOutputStream(){
		return out;
	}

	@Override
	public void finishUploadHttpHandshake() {
		try {
			if(out != null){
				out.flush();
				out.close();
			}

			// Requesting the input stream completes the exchange and reads the response headers
			// carrying the secret and internal URL; the stream itself is not used here.
			connection.getInputStream();
			fileInfo.setFileSecret(connection.getSecret());

			if (fileInfo.getFileServer() != null) {
				fileInfo.getFileServer().setInternalServerURL(connection.getInternalURL());
			}

			connection.close();
		} catch (IOException e) {
			throw AdapterException.createSerializableExceptionWrapper(e.getMessage(), e);
		}

		Profile.log.info("<|<|<| Upload from stream to file server: {} took: {} ms",
				fileInfo.getFileName(), System.currentTimeMillis() - startTime);
	}

	/**
	 * Builds a hex representation of the given byte[]
	 */
	public static String createDigestString(byte[] aChkSum) {
		StringBuilder digest = new StringBuilder();
		for (int j = 0; j < aChkSum.length; j++) {
			// Each byte becomes hex without zero padding, so the bytes 0x0A and 0xFF give "a ff".
			digest.append(Integer.toHexString((int) (0xFF & aChkSum[j])));
			if (j < aChkSum.length - 1) {
				digest.append(" ");
			}
		}
		return digest.toString();
	}

	@Override
	public String getChecksum() {
		if(out != null){
			// As on the download side, digest() resets the hash, so only the first call reflects
			// all bytes written.
			byte[] aChkSum = out.getMessageDigest().digest();
			return createDigestString(aChkSum);
		}
		return "";
	}
}
