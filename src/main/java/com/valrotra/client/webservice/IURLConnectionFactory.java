package com.valrotra.client.webservice;

import java.io.IOException;
import java.net.URLConnection;

/**
 * Opens the connections of the file transfer and of the server push.
 */
public interface IURLConnectionFactory {

    /**
     * Throws IOException when the URL cannot be opened.
     */
    URLConnection getURLConnection(String url) throws IOException;
}
