/*
 * Loads the user settings for the BASE "Root" type, copies each setting into the client session as
 * a parameter named "${name}", and finishes with the preferred role from those settings, or "*"
 * when none is set.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.DialogResult;

public class GetBaseServerRole extends DefaultExecutable {

	public GetBaseServerRole() {
		super();
	}

	public void performAction(Command command, CommandContext context) throws CommandException {
		
		
		    DialogResult d = (DialogResult) ServerApi.getClient().call(
		            DialogResult.class,
		            "UserSettings.getUserSettings",
		            new Object[]{EntityType.getInstance("BASE", "Root")});
		    System.out.println(d.getValue().prettyPrint());
		    for(Attribute attribute : d.getValue().getAttributeList()){
		        // Example: a setting "Theme" with value "dark" becomes session parameter
		        // "${Theme}" = "dark"; the "" concatenation turns a null value into the string
		        // "null".
		        ServerApi.getClient().getClientSessionData().setSessionParameter("${"+attribute.getName()+"}", ""+attribute.getStringValue());
		    }
		
		// The role is looked up in the BASE system only.
		if(d.getValue().getAttribute("PreferredIrisRole", "BASE")!=null){
		      context.commandFinished(d.getValue().getStringAttribute("PreferredIrisRole", "BASE") );
		}else{
		      context.commandFinished("*");
		}
	}
}
