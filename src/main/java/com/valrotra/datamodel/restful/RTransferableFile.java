/*
 * Wire form of a TransferableFile: name, host, secret, file-server URLs, full path, checksum, size
 * and ID. marshalTransferableFile copies these out of a TransferableFile and splits its
 * FileServerInfo into two URL strings. unmarshal rebuilds a TransferableFile and creates a
 * FileServerInfo only when at least one URL is present. FileServerInfo is built with the internal
 * URL first and the servlet URL second. The annotation names Gson's FieldNamingPolicy.IDENTITY,
 * the policy that uses field names unchanged as JSON keys.
 */
package com.valrotra.datamodel.restful;

import com.google.gson.FieldNamingPolicy;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.FileServerInfo;
import com.valrotra.datamodel.TransferableFile;
import com.valrotra.datamodel.restful.gson.GsonNamingPolicy;

@GsonNamingPolicy(FieldNamingPolicy.IDENTITY)
public class RTransferableFile  implements IRUnmarshallable {

	String _t = "TransferableFile";
	String fileName;
	String hostName;
	String secret;
	String fileServerUrl;
	String fileServerInternalUrl;
	String fullPath;
	String checksum;
	Long fileSize;
	ClientIDAttribute id;

	public static RTransferableFile marshalTransferableFile(TransferableFile entity) {
		RTransferableFile file = new RTransferableFile();
		file.setFileSize(entity.getFileSize());
		file.setSecret(entity.getFileSecret());
		file.setFileName(entity.getFileName());
		file.setHostName(entity.getHostName());
		// Both URLs come from the same FileServerInfo. Without a file server both stay null, and
		// unmarshal reads that as having no server.
		if(entity.getFileServer()!=null){
			file.setFileServerInternalUrl(entity.getFileServer().getInternalServerURL());
		}
		if(entity.getFileServer()!=null){
			file.setFileServerUrl(entity.getFileServer().getServletURL());
		}
		file.setFullPath(entity.getFullPath());
		file.setChecksum(entity.getChecksum());
		// The ID is copied only when present; otherwise the field stays null.
		if(entity.getID() != null){
			file.setId(entity.getID());
		}
		return file;
	}
	
    public ClientIDAttribute getId(){
	return id;
    }

    public void setId(final ClientIDAttribute id){
	this.id = id;
    }

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;	
	}

	public String getHostName() {
		return hostName;
	}

	public String getFileServerInternalUrl() {
		return fileServerInternalUrl;
	}

	public void setFileServerInternalUrl(String fileServerInternalUrl) {
		this.fileServerInternalUrl = fileServerInternalUrl;
	}

	public String getFileServerUrl() {
		return fileServerUrl;
	}

	public void setFileServerUrl(String fileServerUrl) {
		this.fileServerUrl = fileServerUrl;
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

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	@Override
	public TransferableFile unmarshal() {
		TransferableFile file = new TransferableFile(getFileName());
		
		file.setFileName(getFileName());

		// A null size leaves the size that the TransferableFile constructor gave the new object.
		if(getFileSize()!=null){
			file.setFileSize(getFileSize());
		}
		file.setFileSecret(getSecret());
		file.setFileName(getFileName());
		// One URL is enough; the missing one is passed as null. For example, a file with only
		// fileServerUrl set gets FileServerInfo(null, thatUrl).
		if(getFileServerInternalUrl()!=null || getFileServerUrl() != null){
			file.setFileServer(new FileServerInfo(getFileServerInternalUrl(),getFileServerUrl()));
		}
		file.setHostName(getHostName());
		file.setChecksum(getChecksum());
		file.setFullPath(getFullPath());
		// A null ID leaves the new file's ID as its constructor set it.
		if (id!=null){
		    file.setID(id);
        }
		
		return file;
	}

}
