/*
 * Builds a link for the entity selected in the command context and returns it as the command
 * result. performAction reads the command name and id attribute name from the command parameters,
 * puts command, system and type into a Properties object and resolves the id value. It then passes
 * these, with the server root URL, to StringUtils.generateIdLink and hands the link to
 * context.commandFinished.
 */
package com.valrotra.client.commands;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;
import com.valrotra.tools.StringUtils;

import java.util.Properties;

import org.apache.log4j.Logger;

public class GenerateLink extends DefaultExecutable {
    private static Logger log = Logger.getLogger(GenerateLink.class);

    private static final String DISPATCHER = "dispatcher";

    @Override
    public void performAction(Command command, CommandContext context) throws CommandException {
        Entity entity = context.getEntity();

        // A selected entity is a precondition, because the link needs its system, type and id.
        if (entity == null) {
            throw new CommandException("no entity selected");
        }

        String commandName = command.getParameter().getParameter("commandName", "<command>");
        String idAttributeName = command.getParameter().getParameter("idAttributeName", "clientid");

        Properties properties = new Properties();
        properties.put("command", commandName);

        properties.put("system", entity.getType().getSystem());
        properties.put("type", entity.getType().getType());

        String entityId;

        // With the default id attribute name, the entity's own ID is used through its short
        // representation. Any other name is looked up as an attribute in the entity's own system,
        // and that attribute's string value is used.
        if (idAttributeName.equals("clientid")) {
            if (entity.getID() == null) {
                throw new CommandException("entity handle does not contain an id");
            }


            entityId = entity.getID().getShortRepresentation();
        }
        else {
        	entityId = entity.getAttribute(idAttributeName, entity.getType().getSystem()).getStringValue();
        }

        if (log.isDebugEnabled()) {
            log.debug("generating link for id object: " + entityId);
        }

        // Any exception from the root URL lookup or from link building is wrapped in a
        // CommandException, so commandFinished is not reached when generation fails.
        try {
            String link = StringUtils.generateIdLink(getUrl(), properties, entityId, idAttributeName);
            log.info("generated link: " + link);
            context.commandFinished(link);
        } catch (Exception ex) {
            throw new CommandException(ex);
        }
    }

    /**
     * Returns the current server client's root URL with a slash appended, so a root R becomes R/.
     */
    private String getUrl() throws Exception {
    	String rurl=ServerApi.getClient().getRootURL();
    	rurl=rurl+"/";   	
    	return rurl;
    }
}
