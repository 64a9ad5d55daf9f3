/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.sun.net.httpserver.HttpExchange;
import com.valrotra.datamodel.EntityType;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The help page of the stand-in at /help: an XHTML page describing the systems and types the
 * stand-in holds, with their attributes. The client learns its URL at login from the session
 * parameter ${help.url}.
 */
public class HelpPage
{
	/** Path of the page. */
	public static final String PATH = "/help"; //$NON-NLS-1$
	/** Session parameter that carries the URL of the page. */
	public static final String URL_PARAMETER = "${help.url}"; //$NON-NLS-1$

	private final StandinServer server;

	HelpPage(StandinServer server)
	{
		this.server = server;
	}

	void handle(HttpExchange exchange) throws IOException
	{
		StringBuilder page = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n") //$NON-NLS-1$
				.append("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Server stand-in</title></head><body>\n") //$NON-NLS-1$
				.append("<h1>Server stand-in</h1>\n<p>Systems and types the stand-in holds.</p>\n"); //$NON-NLS-1$
		StandinModel model = server.getModel();
		for (String system : model.getSystems())
		{
			page.append("<h2>").append(escape(system)).append("</h2>\n<ul>\n"); //$NON-NLS-1$ //$NON-NLS-2$
			for (EntityType type : model.getSubTypes(EntityType.getInstance(system, "Root"))) //$NON-NLS-1$
			{
				page.append("<li><b>").append(escape(type.getType())).append("</b> ") //$NON-NLS-1$ //$NON-NLS-2$
						.append(escape(String.join(", ", model.getAttributes(type).keySet()))).append("</li>\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			page.append("</ul>\n"); //$NON-NLS-1$
		}
		page.append("</body></html>\n"); //$NON-NLS-1$
		byte[] bytes = page.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xhtml+xml; charset=UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}
}
