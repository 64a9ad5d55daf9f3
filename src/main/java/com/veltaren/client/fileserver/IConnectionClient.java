/*
 * Abstracts one request and response with a file server: the caller opens the request body by
 * size, then reads the response, whose headers supply size, secret, name and internal URL.
 */
package com.veltaren.client.fileserver;

import com.valrotra.client.webservice.AdapterException;

import java.io.InputStream;
import java.io.OutputStream;

public interface IConnectionClient {
	public String getSecret();
	public InputStream getInputStream() throws AdapterException;
	public OutputStream getOutputStream(long size) throws AdapterException;
	public long getSize();
	public boolean isRequestSuccessful();
	public void close();
	public String getFileName();
	public String getInternalURL();
	public String getServletURL(); 
	
}
