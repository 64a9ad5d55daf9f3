/*
 * Asks the server for its status map and applies the title annotation and icon entries from it to
 * the application frame. If the status request throws, it logs the failure and shows the client's
 * server URLs, prefixed with spaces, as the annotation instead. Every path ends by marking the
 * command finished.
 */
package com.valrotra.client.core.commands;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Get the annotation for displaying in the title and sets it in the frame
 *
 */
public class ShowServerTitleAnnotation extends DefaultExecutable {

	
	/**
	 * Keys looked up in the server status map.
	 */
	static final String TITLE_ANNOTATION = "client.title.annotation";
	static final String TITLE_ICON = "client.title.icon";
	private static Logger log = Logger.getLogger(ShowServerTitleAnnotation.class);

	@Override
	public void performAction(Command command, CommandContext context) throws CommandException {
		Map<String, String> map;
		try {
			map = ServerApi.getClient().getServerStatus();
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
			log.warn("Connection to server failed, unable to determine title annotation, showing server url in the window title instead!");
			// The URLs come from the same client whose status call just failed.
			Application.instance().getFrame().setRuntimeTitleAnnotation("        " + ServerApi.getClient().getURLs());
			context.commandFinished();
			return;
		}

		// A missing or whitespace-only annotation leaves the title untouched; the login display is
		// refreshed only after a new annotation is set.
		if (map.get(TITLE_ANNOTATION) != null && !map.get(TITLE_ANNOTATION).trim().isEmpty()) {
			Application.instance().getFrame().setRuntimeTitleAnnotation(map.get(TITLE_ANNOTATION));
			Application.instance().getFrame().updateLoginDisplay();
		}
		// The icon is applied only when its entry is present and not blank.
		if (map.get(TITLE_ICON) != null && !map.get(TITLE_ICON).trim().isEmpty()) {
			Application.instance().getFrame().setIcon(map.get(TITLE_ICON));
		}
		context.commandFinished();

	}
}
