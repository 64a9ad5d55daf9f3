/*
 * Runs another command, named by the "updateCommand" parameter (default "Update"), on the relation
 * of the current entity handle instead of on the entity itself. isAvailable builds that delegate
 * for the relation's type and the current perspective, asks whether it is available, and copies
 * its disabled reason onto this command. performAction builds the delegate again, copies this
 * command's parameters into it, executes it and finishes.
 */
package com.valrotra.client.commands;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.translator.Translations;

import org.apache.log4j.Logger;

public class UpdateRelation extends DefaultExecutable {
    private static Logger log = Logger.getLogger(UpdateRelation.class);

    public UpdateRelation() {
        super();
    }
    
    public boolean isAvailable(Command command, CommandContext commandContext) {
        if (!super.isAvailable(command, commandContext))
            return false;

        // Without a relation there is nothing to delegate to, so the command is disabled with a
        // translated reason. performAction reads getRelation() without this check.
        if (commandContext.getEntityHandle().getRelation() == null) {
            commandContext.getCommandConfiguration().setDisabledReason(Translations.get("command.UpdateRelation.disabled.reason"));
            return false;
        }

        Command c = CommandFactory.getInstance().get(getUpdateCommand(commandContext), commandContext.getEntityHandle().getRelation().getType(), commandContext.getPerspectiveName());
        // The delegate is given a handle that wraps the relation, so its availability is judged on
        // the relation, not the entity.
        c.getParameter(new EntityHandle(commandContext.getEntityHandle().getRelation()));
        boolean available = c.isAvailable();

        // The reason is copied whatever the result, so the user sees why updating the relation is
        // blocked.
        command.getConfiguration().setDisabledReason(c.getConfiguration().getDisabledReason());
        return available;
    }
    
    /**
     * Command starting method. Runs the update command on the relation.
     * 
     * @param command
     *            the command
     * @param commandContext
     *            command context for callbacks from the command
     * @throws CommandException
     */
    public void performAction(Command command, CommandContext commandContext)
            throws CommandException {
        Command c = CommandFactory.getInstance().get(getUpdateCommand(commandContext), 
                                                     commandContext.getEntityHandle().getRelation().getType(),
                                                     commandContext.getPerspectiveName());
        // Parameters are copied before the handle is set, so the delegate runs with this command's
        // configured parameters.
        c.getConfiguration().fillParameter(command.getConfiguration());
        c.getParameter(new EntityHandle(commandContext.getEntityHandle().getRelation()));
        c.execute();
        commandContext.commandFinished();
    }
    
    /**
     * Both isAvailable and performAction resolve the delegate name through this method, so they
     * always use the same command.
     */
    String getUpdateCommand(CommandContext commandContext) {
        return commandContext.getParameter("updateCommand", "Update");
    }
}
