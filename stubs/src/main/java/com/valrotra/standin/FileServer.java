/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The file server of the stand-in. The client sends every request to the servlet URL itself and
 * names the operation in the iris-RequestString header ("/PutFile?name&date", "/GetFile?secret",
 * "/RemoveFile?secret", "/OpenPipe?pipe", "/test?..."), whatever the HTTP method.
 */
public class FileServer
{
	private static final Logger log = LoggerFactory.getLogger(FileServer.class);

	/** Seconds an opened pipe waits for the server to push a file into it. */
	static final int PIPE_TIMEOUT = 120;

	private final StandinServer server;
	private final Map<String, CompletableFuture<Store.FileContent>> pipes = new ConcurrentHashMap<>();

	FileServer(StandinServer server)
	{
		this.server = server;
	}

	/**
	 * Hands a file to the pipe the client opened (or will open) with this ID.
	 */
	public void pushToPipe(String pipeId, Store.FileContent content)
	{
		pipes.computeIfAbsent(pipeId, id -> new CompletableFuture<>()).complete(content);
	}

	void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			byte[] body = exchange.getRequestBody().readAllBytes();
			String requestString = exchange.getRequestHeaders().getFirst("iris-RequestString"); //$NON-NLS-1$
			if (requestString == null)
			{
				requestString = exchange.getRequestURI().getPath().substring(StandinServer.FILETRANSFER.length()) + "?" //$NON-NLS-1$
						+ (exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery()); //$NON-NLS-1$
			}
			int question = requestString.indexOf('?');
			String operation = question < 0 ? requestString : requestString.substring(0, question);
			String[] parameters = question < 0 || question == requestString.length() - 1 ? new String[0] : requestString.substring(question + 1).split("&"); //$NON-NLS-1$
			for (int i = 0; i < parameters.length; i++)
			{
				parameters[i] = URLDecoder.decode(parameters[i], StandardCharsets.UTF_8);
			}
			Store store = server.getStore();
			switch (operation)
			{
				case "/test": //$NON-NLS-1$
					write(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
					break;
				case "/PutFile": //$NON-NLS-1$
				{
					String name = parameters.length > 0 ? parameters[0] : "file"; //$NON-NLS-1$
					long lastModified = parameters.length > 1 ? Long.parseLong(parameters[1]) : System.currentTimeMillis();
					String secret = store.putFile(name, body, lastModified);
					log.info("PutFile {} ({} bytes)", name, body.length); //$NON-NLS-1$
					exchange.getResponseHeaders().set("Secret", secret); //$NON-NLS-1$
					write(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
					break;
				}
				case "/GetFile": //$NON-NLS-1$
				{
					String secret = parameters.length > 0 ? parameters[0] : null;
					Store.FileContent content = store.getFile(secret);
					if (content == null)
					{
						write(exchange, 410, ("Unknown file " + secret).getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
						break;
					}
					writeFile(exchange, secret, content);
					break;
				}
				case "/RemoveFile": //$NON-NLS-1$
				{
					boolean removed = parameters.length > 0 && store.removeFile(parameters[0]);
					write(exchange, removed ? 200 : 410, (removed ? "OK" : "Unknown file").getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
					break;
				}
				case "/OpenPipe": //$NON-NLS-1$
				{
					String pipeId = parameters.length > 0 ? parameters[0] : ""; //$NON-NLS-1$
					CompletableFuture<Store.FileContent> pipe = pipes.computeIfAbsent(pipeId, id -> new CompletableFuture<>());
					Store.FileContent content;
					try
					{
						content = pipe.get(PIPE_TIMEOUT, TimeUnit.SECONDS);
					}
					catch (Exception e)
					{
						write(exchange, 504, ("Nothing sent to pipe " + pipeId).getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
						break;
					}
					finally
					{
						pipes.remove(pipeId);
					}
					writeFile(exchange, pipeId, content);
					break;
				}
				default:
					write(exchange, 400, ("Unknown request " + operation).getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
			}
		}
		finally
		{
			exchange.close();
		}
	}

	private static void writeFile(HttpExchange exchange, String secret, Store.FileContent content) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream"); //$NON-NLS-1$ //$NON-NLS-2$
		exchange.getResponseHeaders().set("Content-Name", StandinServer.encode(content.getName())); //$NON-NLS-1$
		exchange.getResponseHeaders().set("iris-Content-Length", Integer.toString(content.getData().length)); //$NON-NLS-1$
		exchange.getResponseHeaders().set("Secret", secret); //$NON-NLS-1$
		write(exchange, 200, content.getData());
	}

	private static void write(HttpExchange exchange, int status, byte[] data) throws IOException
	{
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(data);
		}
	}
}
