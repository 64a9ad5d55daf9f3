/*
 * Lets the user change profile settings through a dialog that has no entity, then applies the
 * outcome to the client session. On OK the dialog values go to the
 * "ChangeUserProfile.changeUserProfile" type service. Each attribute of the returned entity is
 * stored as a session parameter named "${name}" with its string value. If the command has a
 * "refreshCommands" configuration node, the commands listed there are executed in order. The
 * dialog then closes with no result.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.result.EntityResult;
import com.valrotra.tools.configuration.CfgNode;

import java.util.Iterator;

public class ChangeUserProfile extends DefaultExecutable {



	public void performAction(Command command, CommandContext context) throws CommandException {
		showDialogWithoutEntity(command, context, "ChangeUserProfile");
	}

	@SuppressWarnings("unchecked")
	public void okButtonPressed(Command command, CommandContext context) throws CommandException {
		EntityResult result = (EntityResult) ServerApi.getClient().callTypeService(EntityResult.class, "ChangeUserProfile.changeUserProfile", command.getCommandEntityType(), context.getDialogValues());
		// all attributes received should be added to the session parameters
		@SuppressWarnings("rawtypes")
		Iterator it = result.getValue().getAttributeList().iterator();
		while (it.hasNext()) {
			Attribute o = (Attribute)it.next();
			String sessionParameterName = o.getName();
			// For example, an attribute named Language with value en is stored under the session
			// parameter name "${Language}".
			Application.instance().getClientSessionData().setSessionParameter("${"+sessionParameterName+"}", o.getStringValue());
		}
		
		// get refreshCommands Parameter if available
		CfgNode parameter = (CfgNode)context.getCommandParameter().getParameter("refreshCommands");
		// Without a refreshCommands node, no command is reloaded or run.
		if (parameter!=null){
			Command[] refreshCommands = CommandElementLoader.loadCommands(parameter, context.getPerspectiveName(), "command");
			for (int i=0;i<refreshCommands.length; i++){
				Command refreshCommand = refreshCommands[i];
				// Every refresh command after the first has forced form display disabled; the
				// first keeps its configured behaviour.
				if (i!=0) refreshCommand.getConfiguration().setForceShowFormDisabled(true);
				refreshCommand.execute().getValue();
			}
		}
		
		context.closeDialogAndFinish(null);
	}

}
