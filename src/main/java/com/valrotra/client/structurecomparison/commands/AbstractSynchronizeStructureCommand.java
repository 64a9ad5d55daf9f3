/*
 * Base for commands that work on one side of a structure comparison. Subclasses look up the
 * difference or the comparison info for an entity handle through the view that holds it, then run
 * a configured reload command. Both lookups need the handle's entity view to implement
 * IStructureComparisonView and throw a CommandException for any other view. The two plugin fields
 * are filled from configuration.
 */
package com.valrotra.client.structurecomparison.commands;

import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.structurecomparison.IStructureComparisonView;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.result.StructureComparisonInfo;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.jidesoft.diff.Difference;

public abstract class AbstractSynchronizeStructureCommand extends DefaultExecutable {

    /**
     * Configuration node that executeReloadCommand turns into a command; it is marked required for
     * the plugin setup.
     */
    @CommandPlugin(required = true)
    protected CfgNode reloadCommand;

    /**
     * Side of the comparison the subclass works on; the lookup methods below take the side as an
     * argument and do not read this field.
     */
    @CommandPlugin(required = true)
    protected boolean leftSide;

    /**
     * Delegates to the view that holds the handle; leftSide picks which side's difference is
     * returned.
     */
    protected Difference getDifferenceForHandle(EntityHandle entityHandle, boolean leftSide) throws CommandException {
        if (entityHandle.getEntityView() instanceof IStructureComparisonView) {
            IStructureComparisonView iStructureComparison = (IStructureComparisonView) entityHandle.getEntityView();
            return iStructureComparison.getDifferenceForHandle(entityHandle, leftSide);
        } else {
            throw new CommandException("Handle must be in IStructureComparisonView");
        }
    }

    /**
     * Same dispatch as getDifferenceForHandle, but returns the comparison info for the chosen
     * side.
     */
    protected StructureComparisonInfo getInfoForHandle(EntityHandle entityHandle, boolean leftSide) throws CommandException {
        if (entityHandle.getEntityView() instanceof IStructureComparisonView) {
            IStructureComparisonView iStructureComparison = (IStructureComparisonView) entityHandle.getEntityView();
            return iStructureComparison.getInfoForHandle(entityHandle, leftSide);
        } else {
            throw new CommandException("Handle must be in IStructureComparisonView");
        }
    }

    /**
     * Builds the command from the configured node for this context; a configuration error becomes
     * a CommandException with the cause attached.
     */
    protected void executeReloadCommand(CommandContext context) throws CommandException {
        Command reloadCommand;
        try {
            reloadCommand = CommandTools.getCommand(this.reloadCommand, context, null);
        } catch (CfgException e) {
            throw new CommandException("Error executing reload command", e);
        }
        // getValue blocks, so the caller goes on only after the reload command has produced its
        // value.
        reloadCommand.execute().getValue();
    }
}
