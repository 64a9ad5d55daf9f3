package com.valrotra.client.commands;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;

import org.apache.log4j.Logger;

/**
 * command to change the settings of the user profile
 *
 */
public class ChangeConfigurationProfile extends DefaultExecutable
{
    private static Logger log = Logger.getLogger(ChangeConfigurationProfile.class);    
    
    public void performAction(Command command, CommandContext context) throws CommandException
    {
        // Opens the "UpdateUserProfile" dialog. The settings are stored later, in okButtonPressed.
        showDialogWithoutEntity(command, context, "UpdateUserProfile");
    }

    // this method is invoked only after OK button was pressed in input dialog
    public void okButtonPressed(Command command, CommandContext context) throws CommandException
    {
    	// Order matters: the settings are stored on the server before the client configuration is
    	// reloaded, so the reload sees them.
    	Dialog attributes = context.getDialogValues();
    	
    	//store the new settings on the server
    	ServerApi.getClient().setUserProfileSetting(attributes);
    	
    	//trigger reloading of the current user profile
    	CommandFactory.getInstance().get("ReloadClientConfiguration").execute();
    	
        context.closeDialogAndFinish(null);
    }

	/**
	 * No wait cursor is shown for this command.
	 */
	public boolean isShowWaitCursor (CommandContext context, String commandName)
	{
	    return false;
	}    
}
