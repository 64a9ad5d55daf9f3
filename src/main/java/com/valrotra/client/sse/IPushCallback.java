/*
 * Supplies a push stream's URL, read timeout and prepared HTTP connection.
 */
package com.valrotra.client.sse;

import java.io.IOException;
import java.net.HttpURLConnection;

public interface IPushCallback {
	
	public String getURL();
	
	public int getReadTimeout();
	
	public HttpURLConnection getURLConnection() throws IOException;

}
