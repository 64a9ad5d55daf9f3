package com.valrotra.client.xhtmlview;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.ServerLogEntry;
import com.valrotra.tools.translator.Translations;

/**
 * Giving a specific URL to an XHTMLView and tells it to load the document and show it.
 * <p>
 * The required parameter is the url parameter. The optinal parameter is url_language. If the last one is not set, url, specified in the view xml
 * description file is taken. If it is set and if it is available for the specified language (=Translations.getTranslator().getLocale().toString())
 * it is taken. If it is not available, the url, specified in the view xml description file is taken.
 * 
 * 
 */
public class ShowUrlInXHtmlView extends DefaultExecutable {
	public ShowUrlInXHtmlView() {
	}

	public void performAction(Command hisCommand, CommandContext theContext) throws CommandException {
		IXHtmlView target = (IXHtmlView) theContext.getTargetView(true);
		String url = theContext.getCommandParameter().getParameter("url", "'url' parameter not set");
		// A locale-specific "url_<locale>" parameter, if present, overrides the plain url; the
		// plain "url" parameter is still read first and is required either way.
		if (theContext.getCommandParameter().hasParameter("url_" + Translations.getTranslator().getLocale().toString())) {
			url = theContext.getCommandParameter().getParameter("url_" + Translations.getTranslator().getLocale().toString(), "not set");
		}
		try {
			target.setContent(url);
		} catch (Exception e) {
			theContext.setResultMessage(ServerLogEntry.Status.ERROR, Translations.get("command.ShowUrlInXHtmlView.failed", url),
					e.getMessage());
			throw new CommandException(e);
		}
		theContext.commandFinished();
	}
}
