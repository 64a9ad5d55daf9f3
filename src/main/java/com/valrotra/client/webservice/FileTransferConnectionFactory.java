package com.valrotra.client.webservice;

/**
 * The connection factory the web service client hands to its file transfers and to the server
 * push; its connections are opened the default way.
 */
public class FileTransferConnectionFactory extends DefaultURLConnectionFactory {
}
