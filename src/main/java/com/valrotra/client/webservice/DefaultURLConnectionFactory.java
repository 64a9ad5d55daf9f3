package com.valrotra.client.webservice;

import java.io.IOException;
import java.net.URI;
import java.net.URLConnection;

/**
 * Opens a plain connection that may send a body and is never answered from a cache.
 */
public class DefaultURLConnectionFactory implements IURLConnectionFactory {

    @Override
    public URLConnection getURLConnection(String url) throws IOException {
        // A malformed URL makes URI.create throw IllegalArgumentException, not IOException.
        URLConnection connection = URI.create(url).toURL().openConnection();
        connection.setDoInput(true);
        // Allows a request body, e.g. for uploads; with caches off, every read goes to the server.
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        return connection;
    }
}
