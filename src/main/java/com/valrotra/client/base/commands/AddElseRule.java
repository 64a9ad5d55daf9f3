/*
 * Asks the server to add an else or else-if rule to the context entity, then shows that rule in
 * the browser tree. The server returns the rule entity. If the browser already holds a handle for
 * it, that handle is selected and the command finishes without a result. Otherwise, when results
 * are shown, a new handle is appended under the context node. MultiExpand then opens its "Rules"
 * role, and once Swing has caught up the new handle is selected and the dialog closes with the
 * server result.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.result.EntityResult;

public class AddElseRule extends DefaultExecutable {
	
	/**
	 * Required plugin parameter: true calls the else-if service, false calls the plain else
	 * service.
	 */
	@CommandPlugin(required=true)
	public Boolean elseIf = false;
	
	@Override
	@SuppressWarnings("unchecked")
	public void performAction(Command command, CommandContext context) throws CommandException {
		String commandName;
		if(elseIf){
			commandName = "AddRule.addElseIfRule";
		} else{
			commandName = "AddRule.addElseRule";
		}
		EntityResult result = (EntityResult) ServerApi.getClient().callObjectService(EntityResult.class, commandName, context.getEntity().getType(), context.getEntity());
		IBrowser browser = (IBrowser)context.getEntityHandle().getEntityView();
		// Checked before anything is appended, so a rule the server returns that is already in the
		// tree is not added a second time. Only the first matching handle is selected.
		if (browser.getHandlesForEntity(result.getValue()).length>0){
			// Rule already exists, so select it and exit
			SelectionContext.getInstance().setSelectedEntity(new EntitySelection(browser.getHandlesForEntity(result.getValue())[0]));
			context.commandFinished();
			return;
		}
		EntityHandle newHandle = new EntityHandle(result.getValue());
		if (context.isShowResult()){
			browser.append(context.getEntityHandle(), newHandle, browser.getBrowserConfigForHandle(context.getEntityHandle()), "default");	
		}
		Command multiexpand= CommandFactory.getInstance().get("MultiExpand");
		multiexpand.getParameter(newHandle);
		multiexpand.getParameter().setParameter("role-ConditionalRule","Rules");
		multiexpand.execute().getValue();
		// Waits for the expand's Swing updates so that the selection below targets a node already
		// in the tree.
		SwingThreadRunner.waitForSwingUpdate();
		SelectionContext.getInstance().setSelectedEntity(new EntitySelection(newHandle));
		context.closeDialogAndFinish(result);
	}

}
