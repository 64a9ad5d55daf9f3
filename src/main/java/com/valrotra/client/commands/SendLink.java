/*
 * Builds a link to the selected entity with the GenerateLink command and opens a new e-mail whose
 * body holds the entity's display name and the link. It first tries java.awt.Desktop through
 * reflection. If that class is missing or the call fails, it runs rundll32 with a form-encoded
 * mailto string. Any failure along the way ends up as a CommandException.
 */
package com.valrotra.client.commands;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * Generates a link and opens an email window with the generated link.
 *
 */
public class SendLink extends DefaultExecutable {
    private static Logger log = Logger.getLogger(SendLink.class);

    @Override
    public void performAction(Command command, CommandContext context)
            throws CommandException {
        Entity entity = context.getEntity();

        if (entity == null) {
            throw new CommandException("no entity selected");
        }

        Command generateLinkCommand = CommandFactory.getInstance()
                                                        .get("GenerateLink");

        // GenerateLink runs synchronously on just the current entity handle, and its result value
        // is the link text.
        generateLinkCommand.getParameter()
                           .setSourceHandles(new EntitySelection(
                context.getEntityHandle()));

        String link = (String) generateLinkCommand.execute().getValue();

        if (link == null) {
            throw new CommandException("invalid generated link");
        }

        openMail(entity.getDisplay(), link);

        context.commandFinished();
    }
    
	private String encodeString(String s) throws UnsupportedEncodingException {
		// URLEncoder turns spaces into "+", which mail clients show as written; the replacement
		// gives "%20", so "a b" becomes "a%20b".
		return URLEncoder.encode(s.trim(), StandardCharsets.UTF_8).replaceAll("\\+", "%20");
	}

    private void openMail(String objectName, String link)
            throws CommandException {
        try {
            String content = "Object: " + objectName + '\n' + "Link:   " +
                link + '\n';
        	// This three-argument URI constructor quotes the illegal characters in the body
        	// itself, so this form uses the raw content while the rundll32 form below needs
        	// encodeString.
        	URI uriMailTo = new URI("mailto", "?body=" + content, null);
        	String mailTo = "mailto:?body=" + encodeString(content);

        	try {
	        	// Use Java 6 desktop API for better support of non Windows OS.
				Class<?> desktop6class = Class.forName("java.awt.Desktop");

				Method getDesktop = desktop6class.getMethod("getDesktop");
				// getDesktop is static, so the object passed to invoke is ignored.
				Object desktop6 = getDesktop.invoke(desktop6class);
				Method mail = desktop6class.getMethod("mail", URI.class);
				
				log.info("Using Java 6 Desktop " + uriMailTo.toString());
				
				mail.invoke(desktop6, uriMailTo);

	            // Returning here skips the rundll32 fallback once the desktop mail client was
	            // asked to open.
	            return;

        	} catch (java.lang.ClassNotFoundException e) {
        		log.info("fallback to pre Java 6 code");
        	} catch (Throwable t) {
                log.error(t.getMessage(), t);
                
                log.info("Using fallback (rundll32) email implementation");
        	}

            Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + mailTo);
            
        } catch (Throwable t) {
        	log.error("Send Link requires Java 6 on non windows machines.");
            log.error(t.getMessage(), t);

            throw new CommandException(t.getMessage(), t);
        }
    }
}
