/*
 * Builds the HTTP connection for a push stream from the client's shared connection factory, and
 * leaves getURL to subclasses. Each call opens a fresh read-only connection that carries a bearer
 * token from the first adapter, disables caching and uses a 20-second connect timeout.
 */
package com.valrotra.client.sse;

import com.valrotra.client.kernel.ServerApi;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Default callback that uses the ServerApis existing HttpURLConnectionFactory
 * 
 *
 */
public abstract class DefaultPushCallback implements IPushCallback {

	@Override
	public int getReadTimeout() {
		return 120 * 1000; // two minutes
	}

	@Override
	public HttpURLConnection getURLConnection() throws IOException {

		HttpURLConnection urlConnection = (HttpURLConnection) ServerApi.getClient().getUrlConnectionFactory()
				.getURLConnection(getURL());
		urlConnection.addRequestProperty("Authorization", "Bearer "
				+ ServerApi.getClient().getFirstAdapter().getAccessToken());
		urlConnection.setRequestProperty("Cache-Control", "no-cache"); // no proxy use solely the server
		urlConnection.setDoInput(true);
		urlConnection.setDoOutput(false);
		urlConnection.setConnectTimeout(20 * 1000);
		urlConnection.setUseCaches(false);
		// Subclasses change the two-minute default by overriding getReadTimeout, and this call
		// picks up the new value.
		urlConnection.setReadTimeout(getReadTimeout());
		urlConnection.setAllowUserInteraction(false);
		
		return urlConnection;
	}

}
