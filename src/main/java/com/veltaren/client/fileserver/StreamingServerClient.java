/*
 * Sends and receives file data through JAX-RS requests to fixed endpoints under a file server's
 * servlet URL, passing arguments as query parameters. postPipe and getPipe do the work. Each
 * builds a client, appends the parameters and sends either a POST of an octet stream or a GET. Any
 * status outside 2xx becomes an AdapterException. The other methods only choose endpoint and
 * parameters: OpenPipe and ConnectPipe for pipe streams, PutFile and GetFile for stored files.
 * Upload helpers close the response once the body is sent; download helpers return the response
 * entity as a stream.
 */
package com.veltaren.client.fileserver;

import com.valrotra.client.webservice.AdapterException;
import com.valrotra.datamodel.FileServerInfo;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each call builds a new JAX-RS client, which is closed here only when the call fails.
 */
public class StreamingServerClient {
	private static final Logger log = LoggerFactory.getLogger(StreamingServerClient.class);
	
	public StreamingServerClient() {
		super();
	}

	public Response postPipe(String url, InputStream stream, Map<String,String> parameter) {
		log.info("Initiate POST to {} ... ", url);
		Client client = ClientBuilder.newClient();

		WebTarget target = client.target(url);
		// Each map entry becomes one query parameter; queryParam returns a new WebTarget, so the
		// result has to be reassigned.
		for (Map.Entry<String, String> s : parameter.entrySet()) {
			target = target.queryParam(s.getKey(), s.getValue());
		}

		
		Response response = target.request().post(
				Entity.entity(stream, MediaType.APPLICATION_OCTET_STREAM));
		
		
		if (!response.getStatusInfo().getFamily().equals(Status.Family.SUCCESSFUL)) {
			Response.StatusType statusInfo = response.getStatusInfo();
			response.close();
			client.close();
			throw new AdapterException("Upload failed with response " + statusInfo);
		}
		
		// On success the response is returned open, and the caller must close it, as every upload
		// helper here does.
		return response;
	}
	
	public InputStream getPipe(String url, Map<String,String> parameter) {
		log.info("Initiate GET to {} ... ", url);
		Client client = ClientBuilder.newClient();

		WebTarget target = client.target(url);
		for (Map.Entry<String, String> s : parameter.entrySet()) {
			target = target.queryParam(s.getKey(), s.getValue());
		}

		
		Response response = target.request().get();
		
		if (!response.getStatusInfo().getFamily().equals(Status.Family.SUCCESSFUL)) {
			Response.StatusType statusInfo = response.getStatusInfo();
			response.close();
			client.close();
			throw new AdapterException("Upload failed with response " + statusInfo);
		}
		
		// The returned stream is the open response body; the client is left open while it is read.
		return response.readEntity(InputStream.class);
	}
	
	
	public void openUploadPipe(String secretPipeName, FileServerInfo fileserver, String fileName, InputStream stream) {
		Map<String,String> parameter = new HashMap<>();
		parameter.put("filename", fileName);
		parameter.put("id", secretPipeName);
		String requestURL;
		requestURL = fileserver.getServletURL();
		
		// Only the status matters, so the response is closed at once.
		postPipe(requestURL + "/OpenPipe", stream, parameter).close();
	}
	
	public InputStream openDownloadPipe(final String pipeID, FileServerInfo fileServerInfo) {
		Map<String,String> parameter = new HashMap<>();
		parameter.put("id", pipeID);
		String requestURL;
		requestURL = fileServerInfo.getServletURL();
		
		// The receiving end of a pipe does a GET on OpenPipe with the id alone, while
		// openUploadPipe posts to the same endpoint with filename and id.
		return getPipe(requestURL + "/OpenPipe", parameter);
	}
	
	public InputStream connectToDownloadPipe(String secret, FileServerInfo fileServerInfo) {
		Map<String,String> parameter = new HashMap<>();
		parameter.put("id", secret);
		String requestURL;
		requestURL = fileServerInfo.getServletURL();
		
		// ConnectPipe joins an existing pipe by its secret id; this method reads from it, and
		// connectToUploadPipe writes to it.
		return getPipe(requestURL + "/ConnectPipe", parameter);
	}
	
	public void connectToUploadPipe(InputStream in, String secret, FileServerInfo fileServerInfo) {
		Map<String,String> parameter = new HashMap<>();
		parameter.put("id", secret);
		String requestURL;
		requestURL = fileServerInfo.getServletURL();
		
		postPipe(requestURL + "/ConnectPipe", in, parameter).close();
	}
	
	public String legacyUpload(String filename, InputStream stream, FileServerInfo fileServerInfo, long size) {
		Map<String,String> parameter = new HashMap<>();
		parameter.put("filename", filename);
		parameter.put("size", ""+size);
		String requestURL;
		requestURL = fileServerInfo.getServletURL();
		
		// PutFile answers with the stored file's secret in the Secret header, which is null if
		// that header is absent.
		Response r = postPipe(requestURL + "/PutFile", stream, parameter);
		String secret = r.getHeaderString("Secret");
		r.close();
		return secret;
	}
	
	public InputStream legacyDownload(String secret, FileServerInfo fileServerInfo) {
		Map<String,String> parameter = new HashMap<>();
		parameter.put("id", secret);
		String requestURL;
		requestURL = fileServerInfo.getServletURL();
		
		// GetFile reads back a file stored through PutFile, identified by that secret.
		return getPipe(requestURL + "/GetFile", parameter);
	}
}
