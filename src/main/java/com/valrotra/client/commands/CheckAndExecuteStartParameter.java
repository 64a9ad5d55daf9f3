/*
 * Runs a command named in an "execute" link string, taken from the command's own parameter or else
 * from the application's startup parameters. performAction requires a logged-in client, decrypts
 * the string when it has no "command=", parses it into properties and looks up the named command
 * for the given system and type. It refuses the command unless it is configured with
 * linkCommand=true, switches perspective first when the command names one, and executes it with
 * the parsed properties attached as "linkParameter". getEntityById is the matching helper for such
 * commands: it reads "linkParameter" back and fetches the referenced entity from the server.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.EntityResult;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.encryption.Crypter;

import java.util.Properties;

import org.apache.log4j.Logger;

public class CheckAndExecuteStartParameter extends DefaultExecutable
{
    /**
     * Name of the target command's parameter that gives the perspective the command must run in.
     */
    public final static String PERSPECTIVE_NAME_PARAMETER = "perspectiveName";
    private static Logger log = Logger.getLogger(CheckAndExecuteStartParameter.class);
    
    public void performAction(Command command, CommandContext context) throws CommandException
    {
        try
        {
            // Both an initialized server API and a login are required; the exception thrown here
            // is caught below and wrapped again.
            if (!ServerApi.isInitialized() || !Application.isLoggedIn())
            {
                throw new CommandException("Running client is currently not logged in.");
            }
            
            String executeParameter = command.getParameter().getParameter("execute", null);
            // The command's own "execute" parameter takes precedence over the startup parameter of
            // the same name.
            if (executeParameter == null)
            {
                executeParameter = Application.instance().getStartupParameter("execute", null);
            }            
            
            // A missing or empty link string is not an error; the command simply finishes.
            if (executeParameter == null || executeParameter.isEmpty())
            {
                context.commandFinished();
                return;
            }
            
            log.debug("execute String: " + executeParameter);
            
            // A string containing "command=" is used as plain text; any other string is decrypted
            // before it is parsed.
            if (!executeParameter.contains("command="))
            {
	            // decrypt
	            executeParameter = Crypter.decrypt(executeParameter, "test", "Blowfish");
            }
            
            // parse parameter string
            Properties parameter = StringUtils.parseParameter(executeParameter, new String[] {"command"}, "&", "=");
            
            log.debug("performing execute with parameter: " + parameter);
            
            // The command is looked up by name for the link's system and type, both defaulting to
            // empty strings, within the current perspective.
            Command executeCommand = CommandFactory.getInstance().get(
            		parameter.getProperty("command"), 
            		parameter.getProperty("system", ""),
            		parameter.getProperty("type", ""),
            		Application.instance().getCurrentPerspectiveName());
            
            // Only commands configured with linkCommand=true may be started from a link; any other
            // command is rejected before it runs.
            if (!executeCommand.getParameter().getBooleanParameter("linkCommand", false))
            {
            	throw new CommandException("Link command '" + parameter.getProperty("command") + "'is not configured for weblink action! (linkCommand=false)");
            }
            
            // check if perspective should be changed
            String perspective = executeCommand.getParameter().getParameter(PERSPECTIVE_NAME_PARAMETER, null);
            // After changeToPerspective returns, the command is fetched again for the new
            // perspective, since its configuration and selection there may differ.
            if (perspective != null && !perspective.equals(Application.instance().getCurrentPerspectiveName()))
            {
                changeToPerspective(perspective);
                // update given command, because selection might be changed
                executeCommand = CommandFactory.getInstance().get(
                		parameter.getProperty("command"), 
                		parameter.getProperty("system", ""),
                		parameter.getProperty("type", ""),
                        perspective);
            }
            
            // execute given command
            executeCommand.getParameter().setParameter("linkParameter", parameter);
            // The parsed properties travel as "linkParameter", where the executed command can read
            // them, for example through getEntityById.
            executeCommand.execute();
            context.commandFinished();
        }
        catch (Exception e)
        {
            // Every exception is wrapped in a new CommandException, including the
            // CommandExceptions thrown above.
            throw new CommandException(e);
        }
        
    }
    
    /**
     * Helper to change to given perspective.
     * @param perspectiveName
     * @throws CommandException
     */
    public static void changeToPerspective(String perspectiveName) throws CommandException
    {
        // Sets "perspective" on ChangePerspective.Default, executes it and takes its result value,
        // then calls waitForSwingUpdate before returning; performAction relies on this before it
        // fetches the command again.
        Command command = CommandFactory.getInstance().get("ChangePerspective.Default");
        CommandParameter param = command.getParameter(null);
        param.setParameter("perspective", perspectiveName);
        command.execute().getValue();
        SwingThreadRunner.waitForSwingUpdate();
    }
    
    /**
     * get the entity that should be shown via the 'execute' feature
     * 
     * @param command the command that is executing the action
     * 
     * @return the entity specified in the "linkParameter"
     * 
     * @throws CommandException something went wrong
     */
    public static Entity getEntityById(Command command) throws CommandException
    {
        // Expects the Properties that performAction stored under "linkParameter". System, type and
        // id are required, and each missing or empty one throws a CommandException naming it.
        Properties parameter = (Properties)command.getParameter().getParameter("linkParameter");
        
        String system = parameter.getProperty("system", null);
        if (system == null || system.isEmpty())
            throw new CommandException("no 'system' parameter specified");
        
        String type = parameter.getProperty("type", null);
        if (type == null || type.isEmpty())
            throw new CommandException("no 'type' parameter specified");
        
        String id = parameter.getProperty("id", "");
        if (id == null || id.isEmpty())
            throw new CommandException("no 'id' parameter specified");
        
        // An empty "key" falls back to the command's "idAttributeName" parameter, and to
        // "clientid" if that is not set either.
        String key = parameter.getProperty("key", "");
        if (key == null || key.isEmpty())
        	key = command.getParameter().getParameter("idAttributeName", "clientid");
        
        EntityType entityType = EntityType.getInstance(system, type);

        Entity entity = null;       
        // The key "clientid" goes through getInfo with a ClientIDAttribute. Any other key builds
        // one key Attribute in the link's system and calls the type service EAService.queryByKey;
        // for example key=ordernumber, id=4711 queries attribute ordernumber with value 4711.
        if(key.equals("clientid"))
        {
	        entity = ServerApi.getClient().getInfo(entityType, new ClientIDAttribute(id)).getValue();
        }
        else
        {
	        Attribute[] keyAttributes = {
	        	new Attribute(key, system, id, true)
	        };
        	
	        entity = ServerApi.getClient()
	        		.callTypeService(EntityResult.class, "EAService." + "queryByKey", entityType, new Object[] {keyAttributes})
	        		.getValue();
        }
        
        return entity;
    }
}
