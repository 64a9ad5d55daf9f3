/*
 * Offers this command only when the current entity's BASE OrderTitle attribute holds a value. It
 * treats that value as a client ID, fetches the entity it refers to, runs the "Update" command for
 * that entity's type in the current perspective, then re-fetches the current entity. isAvailable
 * and performAction make the same null check, so a run without a value cancels instead of failing.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Entity;

public class UpdateResourcePlanEntryOrder extends DefaultExecutable {
    
    @Override
    public boolean isAvailable(Command command, CommandContext commandContext) {
        Attribute orderTitle = commandContext.getEntity().getAttribute("OrderTitle", "BASE");
        if (orderTitle == null || orderTitle.getValue() == null) {
            return false;
        }
        return super.isAvailable(command, commandContext);
    }
    
    @Override
    public void performAction(Command command, CommandContext commandContext) throws CommandException {
        Attribute orderTitle= commandContext.getEntity().getAttribute("OrderTitle", "BASE");
        if (orderTitle == null || orderTitle.getValue() == null) {
            commandContext.commandCanceled();
        } else {
            // The cast assumes the OrderTitle value is a ClientIDAttribute; any other value type
            // throws ClassCastException here.
            ClientIDAttribute attribute = (ClientIDAttribute) orderTitle.getValue();
            Command c = CommandFactory.getInstance().get("Update", attribute.getType(), commandContext.getPerspectiveName());
            Entity e = ServerApi.getClient().getInfo(attribute.getType(), attribute).getValue();
            c.getParameter(EntityHandle.createHandle(e));
            // The execution result's value is read before the current entity is fetched again, so
            // that fetch comes after the update call.
            c.execute().getValue();
            ServerApi.getClient().getInfo(commandContext.getEntity().getType(), commandContext.getEntity()).getValue();
            commandContext.commandFinished();
        }
    }
    
	/**
	 * Returns false for every context and input, so no wait cursor is requested for this command.
	 */
	@Override
	public boolean isShowWaitCursor(CommandContext context, String input) {
		return false;
	}
}
