/*
 * Adds a rule to the context entity in two steps: performAction opens the "AddRule.add" dialog,
 * and okButtonPressed sends the dialog values and a rule type to the same service. The rule type
 * is the command's "type" parameter, resolved in the same system as the command's entity type.
 * When a browser exists and results are shown, the new rule is appended under the context node,
 * MultiExpand opens its "Rules" role, and the rule is selected after Swing catches up. The dialog
 * is closed with the result in every case.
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
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.EntityResult;

public class AddRule extends DefaultExecutable {
	
	@Override
	public void performAction(Command command, CommandContext context) throws CommandException {		
		showDialogWithEntity(command, context, "AddRule.add");
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void okButtonPressed(Command command, CommandContext context) throws CommandException {
		EntityResult result = (EntityResult) ServerApi.getClient().callObjectService(EntityResult.class, "AddRule.add", context.getEntity().getType(), context.getEntity(),	
				context.getDialogValues(), EntityType.getInstance(command.getCommandEntityType().getSystem(),(context.getCommandParameter().getParameter("type")).toString() ));
		IBrowser browser = (IBrowser)context.getEntityHandle().getEntityView();
		// Without a browser, or when results are hidden, the rule is still created and returned;
		// it just is not shown or selected.
		if ((browser != null)&&(context.isShowResult())) {
			EntityHandle newHandle = new EntityHandle(result.getValue());
			browser.append(context.getEntityHandle(), newHandle, browser.getBrowserConfigForHandle(context.getEntityHandle()),"default");	
			Command multiexpand= CommandFactory.getInstance().get("MultiExpand");
			multiexpand.getParameter(newHandle);
			multiexpand.getParameter().setParameter("role-ConditionalRule","Rules");
			multiexpand.execute().getValue();
			// Waits so that the selection below is applied after the expanded node is in the tree.
			SwingThreadRunner.waitForSwingUpdate();
			SelectionContext.getInstance().setSelectedEntity(new EntitySelection(newHandle));
		}
		context.closeDialogAndFinish(result);
	}



}
