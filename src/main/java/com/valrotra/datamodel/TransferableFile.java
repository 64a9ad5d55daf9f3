package com.valrotra.datamodel;

import java.io.File;
import java.io.Serializable;

/**
 * A file on its way to or from the file server: its name and size, the secret under which the
 * file server keeps it, its checksum and, on the client, where it lies locally.
 */
public class TransferableFile implements Serializable {

	private static final long serialVersionUID = -2914645017235514163L;

	private String fileName;
	/**
	 * A long, so files over 2 GB keep their size.
	 */
	private long fileSize;
	private String fileSecret;
	private String hostName;
	private FileServerInfo fileServer;
	/**
	 * Used only on the client, where it names the local copy.
	 */
	private String fullPath;
	private String checksum;
	private ClientIDAttribute ID;

	/**
	 * The size stays 0 and all other fields null until they are set.
	 */
	public TransferableFile(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Takes name and size from the local file.
	 */
	public TransferableFile(File file) {
		this(file.getName());
		// File.length() returns 0 for a missing file, so a wrong path is not noticed here.
		this.fileSize = file.length();
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getFileSecret() {
		return fileSecret;
	}

	public void setFileSecret(String fileSecret) {
		this.fileSecret = fileSecret;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public FileServerInfo getFileServer() {
		return fileServer;
	}

	public void setFileServer(FileServerInfo fileServer) {
		this.fileServer = fileServer;
	}

	public String getFullPath() {
		return fullPath;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public ClientIDAttribute getID() {
		return ID;
	}

	public void setID(ClientIDAttribute ID) {
		this.ID = ID;
	}
}
