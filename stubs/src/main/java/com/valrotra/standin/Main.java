/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

/**
 * Starts the server stand-in on localhost: {@code java com.valrotra.standin.Main [port]} (default
 * 8181). It prints the webservice_url to start the client with and runs until the process ends.
 */
public class Main
{
	public static final int DEFAULT_PORT = 8181;

	public static void main(String[] args) throws Exception
	{
		StandinServer server = new StandinServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("Server stand-in (not the real server) on " + server.getBaseUrl()); //$NON-NLS-1$
		System.out.println("webservice_url=" + server.getWebserviceUrl()); //$NON-NLS-1$
		System.out.println("users: " + String.join(", ", server.getSessions().getUsers().keySet())); //$NON-NLS-1$ //$NON-NLS-2$
		Thread.currentThread().join();
	}
}
