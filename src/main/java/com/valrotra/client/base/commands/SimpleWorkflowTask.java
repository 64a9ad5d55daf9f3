/*
 * Runs the workflow action named by the "workflowAction" parameter as a server object service. The
 * target is the handle's entity or, when "useRelation" is true, its relation. isAvailable enables
 * the action when the rule.<action> attribute is "true" (if checkActionRule is set) or when the
 * action is in the Transitions list, and otherwise records a disabled reason. displayDialog opens
 * the dialog named after the action. performAction calls the service with the dialog values,
 * notifies about the changed node, refreshes the touched entities and can remove the row from the
 * browser.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.commands.multiobject.AbstractMultiObjectExecutable;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.result.RelationResult;

public class SimpleWorkflowTask extends AbstractMultiObjectExecutable
{
	/**
	 * Optional setting; null is treated like false, so the Transitions check is used.
	 */
	@CommandPlugin(required = false) public Boolean checkActionRule;
	
	@Override
	public boolean displayDialog(Command command, CommandContext context, EntityHandle handle, Dialog dialog) throws CommandException
	{
		// The action name is used both as the dialog name here and as the service name in
		// performAction; the placeholder appears when the parameter is missing.
		String action = context.getParameter("workflowAction", "<workflow action not set>");
		boolean useRelation = context.getCommandParameter().getBooleanParameter("useRelation", false);
		Entity entity;
		if (useRelation)
		{
			// This uses the context's handle, not the handle argument passed to this method.
			entity = context.getEntityHandle().getRelation();
		}
		else
		{
			entity = context.getEntityHandle().getEntity();
		}
		showDialogWithEntity(command.getDialogPath(), command, context, action, null, EntityHandle.createHandle(entity), new Dialog());
		return true;
	}
	
	@Override
	public boolean isAvailable(Command command, CommandContext context, EntityHandle handle)
	{
		// super is consulted before the null check, so it also receives a null handle.
		if (!super.isAvailable(command, context, handle)) return false;
		String action = context.getParameter("workflowAction", "<workflow action not set>");
		if (handle == null) return false;
		boolean useRelation = context.getCommandParameter().getBooleanParameter("useRelation", false);
		Entity entity;
		if (useRelation)
		{
			entity = handle.getRelation();
		}
		else
		{
			entity = handle.getEntity();
		}
		if (checkActionRule != null && checkActionRule)
		{
			// Example: for action "approve", rule.approve must be "true"; otherwise its display
			// text becomes the disabled reason.
			String ruleMessage = entity.getAttributeDisplay("rule." + action);
			String ruleValue = entity.getStringAttribute("rule." + action);
			// A missing rule attribute makes ruleValue null, which counts as not "true".
			if (!"true".equals(ruleValue))
			{
				context.getCommandConfiguration().setDisabledReason(ruleMessage);
				return false;
			}
		}
		else
		{
			// Example: with Transitions [submit, reject] and action approve, the command is
			// disabled with the "not contained" reason.
			if (entity.getAttribute("Transitions", command.getCommandEntityType().getSystem()) == null)
			{
				context.getCommandConfiguration().setDisabledReason("No Transitions attribute set on item.");
				return false;
			}
			else if (!entity.getAttribute("Transitions", command.getCommandEntityType().getSystem()).getListValue(String.class).contains(action))
			{
				context.getCommandConfiguration().setDisabledReason("Action " + action + " not contained in the available Transitions");
				return false;
			}
		}
		return true;
	}
	
	public void performAction(Command command,CommandContext context,EntityHandle handle) throws CommandException
	{
		String action = context.getParameter("workflowAction", "<workflow action not set>");		
		boolean useRelation = context.getCommandParameter().getBooleanParameter("useRelation", false);
		Entity entity;
		if (useRelation)
		{
			entity = handle.getRelation();
		}
		else
		{
			entity = handle.getEntity();
		}
		
		// The service called is the action name itself, on the chosen entity or relation.
		RelationResult result = ServerApi.getClient().callObjectService(RelationResult.class, action, 
				entity.getType(), entity, new Object[]{context.getDialogValues()});
		
		// The right node of the returned relation is announced as structurally changed so that
		// views showing it rebuild.
		ServerApi.getClient().getEntityManager().notifyStructureChanged(new Entity[]
		{ result.getValue().getRightNode() });
		// When a relation was acted on, both the relation and the entity are refreshed, because
		// the action may have changed either.
		if (useRelation)
		{
			CommandTools.forceEntityRefresh(handle.getRelation(), true, false);
			CommandTools.forceEntityRefresh(handle.getEntity(), true, false);
		}
		else
		{
			CommandTools.forceEntityRefresh(handle.getEntity(), true, false);			
		}
		// Removal happens only when "removeFromBrowser" is set and the handle's view is a browser.
		if (context.getCommandParameter().getBooleanParameter("removeFromBrowser", false)
				&& handle.getEntityView() instanceof IBrowser)
		{
			IBrowser browser = (IBrowser) handle.getEntityView();
			browser.remove(new EntityHandle[] { handle });
		}
		// The processed handle is passed as the result when the dialog closes.
		context.closeDialogAndFinish(handle);
	}
}
