/*
 * Creates a RuleSet instance for the context entity from a rule class picked by a configured query
 * command. The query runs on the context handle. A value that is not an EntityHandle, or a picked
 * entity with an empty RuleClassName, cancels the command. Otherwise a RuleSet dialog carrying
 * that class name goes to "AddRuleInstance.add", and the result is appended to the browser when
 * results are shown. An UpdateRule command then edits the new entity; aborting it deletes the
 * entity on the server and cancels, while completing it closes with the server result.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.EntityResult;
import com.valrotra.tools.configuration.CfgNode;

public class AddRuleInstance extends DefaultExecutable {
	
	/**
	 * Required configuration node; its "command" child describes the query-and-select command that
	 * runs first.
	 */
	@CommandPlugin(required=true)
	public CfgNode queryandselect;
	
	@SuppressWarnings("unchecked")
	@Override
	public void performAction(Command command, CommandContext context) throws CommandException {
		Command query = CommandElementLoader.getCommand(queryandselect.getChild("command"),false,"");
		query.getParameter(context.getEntityHandle());
		Object o = query.execute().getValue();
		// Also covers a null value, because instanceof is false for null.
		if(!(o instanceof EntityHandle)){
			context.commandCanceled();
			return;
		}
		Entity e = ((EntityHandle)o).getEntity();
		
		// An empty RuleClassName cancels the command.
		if(e.getStringAttribute("RuleClassName").equals("")){
			context.commandCanceled();
			return;
		}
		Dialog d = new Dialog();
		// The dialog type is RuleSet in the same system as the command's entity type, and
		// RuleClassName is the only attribute set on it.
		d.setType(EntityType.getInstance(command.getCommandEntityType().getSystem(),"RuleSet"));
		d.setAttribute("RuleClassName", e.getStringAttribute("RuleClassName"));
		EntityResult result = (EntityResult)ServerApi.getClient().callObjectService(EntityResult.class, "AddRuleInstance.add", context.getEntity().getType(), context.getEntity(), d);
		IBrowser browser = (IBrowser)context.getEntityHandle().getEntityView();
		if (context.isShowResult()) {

			browser.append(context.getEntityHandle(), new EntityHandle(result.getValue()), browser.getBrowserConfigForHandle(context.getEntityHandle()), "default");	
		}
		// Looked up by the new entity's own type and the current perspective, so the UpdateRule
		// configured for that type and perspective is used.
		Command updateCommand = CommandFactory.getInstance().get("UpdateRule", result.getValue().getType(), context.getPerspectiveName());
		updateCommand.getParameter(new EntityHandle(result.getValue()));
		// If the user aborts UpdateRule, the instance just created is deleted again and the
		// command is canceled.
		try{
			updateCommand.execute().getValue();
		}catch(AbortException ae){
			ServerApi.getClient().delete(result.getValue().getType(), result.getValue(), new com.valrotra.datamodel.Dialog());
			context.commandCanceled();
			return;
		}
		context.closeDialogAndFinish(result);
	}

	/**
	 * No wait cursor is shown for this command, whose run includes the interactive query and
	 * UpdateRule steps.
	 */
	@Override
	public boolean isShowWaitCursor(CommandContext context, String commandName) {
		return false;
	}



}
