/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.sun.net.httpserver.HttpExchange;
import com.valrotra.client.webservice.AdapterException;
import com.valrotra.datamodel.result.Result;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Server push of the stand-in: a text/event-stream per logged in client. Events given to
 * {@link #send(String, String)} go to every open stream; between them a comment line keeps the
 * connection alive. Stopping the stand-in ends every stream with the CLOSE event. A POST with the
 * parameters event and data sends that event on request; with the parameter message it sends a
 * server message from the posting user, which every user gets once, with the result of the next call.
 */
public class PushEndpoint
{
	/** Seconds between keep-alive comments. */
	static final int KEEP_ALIVE = 15;
	private static final String CLOSE = "CLOSE"; //$NON-NLS-1$

	private final StandinServer server;
	private final List<BlockingQueue<String[]>> streams = new CopyOnWriteArrayList<>();
	private long eventId;
	private int connections;
	private final List<Object[]> messages = new CopyOnWriteArrayList<>();
	private final Map<String, Integer> delivered = new ConcurrentHashMap<>();

	PushEndpoint(StandinServer server)
	{
		this.server = server;
	}

	/**
	 * Sends an event to every connected client.
	 */
	public synchronized void send(String event, String data)
	{
		eventId++;
		for (BlockingQueue<String[]> stream : streams)
		{
			stream.add(new String[] {event, data, Long.toString(eventId)});
		}
	}

	/**
	 * Sends a server message to every user.
	 */
	public void message(String text, String creator)
	{
		messages.add(new Object[] {text, new Date(), creator});
	}

	/**
	 * Adds the server messages the user has not had yet to the result of a call.
	 */
	synchronized void deliverMessages(String user, Result result)
	{
		for (int i = delivered.getOrDefault(user, 0); i < messages.size(); i++)
		{
			result.addMessage((String) messages.get(i)[0], (Date) messages.get(i)[1], (String) messages.get(i)[2]);
		}
		delivered.put(user, messages.size());
	}

	/**
	 * The number of streams clients have opened so far.
	 */
	public synchronized int getConnections()
	{
		return connections;
	}

	void close()
	{
		for (BlockingQueue<String[]> stream : streams)
		{
			stream.add(new String[] {CLOSE, "", ""}); //$NON-NLS-1$
		}
	}

	void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			Sessions.Session session;
			try
			{
				session = server.getSessions().authenticate(exchange.getRequestHeaders().getOrDefault("Authorization", List.of())); //$NON-NLS-1$
			}
			catch (AdapterException e)
			{
				exchange.sendResponseHeaders(401, -1);
				return;
			}
			if ("POST".equals(exchange.getRequestMethod())) //$NON-NLS-1$
			{
				// a push on request: POST /sse?event=FORCEREFRESH&data=... or POST /sse?message=...
				Map<String, String> query = StandinServer.parseQuery(exchange.getRequestURI().getRawQuery());
				if (query.containsKey("message")) //$NON-NLS-1$
				{
					message(query.get("message"), session.getUserName()); //$NON-NLS-1$
				}
				if (query.containsKey("event")) //$NON-NLS-1$
				{
					send(query.get("event"), query.getOrDefault("data", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				exchange.sendResponseHeaders(204, -1);
				return;
			}
			BlockingQueue<String[]> queue = new LinkedBlockingQueue<>();
			synchronized (this)
			{
				connections++;
				streams.add(queue);
			}
			exchange.getResponseHeaders().set("Content-Type", "text/event-stream"); //$NON-NLS-1$ //$NON-NLS-2$
			exchange.getResponseHeaders().set("Cache-Control", "no-cache"); //$NON-NLS-1$ //$NON-NLS-2$
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody())
			{
				write(out, "retry: 10000\n: stand-in push\n\n"); //$NON-NLS-1$
				while (true)
				{
					String[] event = queue.poll(KEEP_ALIVE, TimeUnit.SECONDS);
					if (event == null)
					{
						write(out, ":\n\n"); //$NON-NLS-1$
						continue;
					}
					write(out, "event: " + event[0] + "\ndata: " + event[1] + "\nid: " + event[2] + "\n\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					if (CLOSE.equals(event[0]))
					{
						break;
					}
				}
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			finally
			{
				streams.remove(queue);
			}
		}
		finally
		{
			exchange.close();
		}
	}

	private static void write(OutputStream out, String text) throws IOException
	{
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}
}
