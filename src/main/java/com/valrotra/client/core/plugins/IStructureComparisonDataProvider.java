package com.valrotra.client.core.plugins;

import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.plugins.IPlugin;
import com.valrotra.client.tools.IStructureComparisonConfiguration;
import com.valrotra.client.webservice.SessionConfiguration;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;

/**
 * Interface for a plugin that provides data for a structure comparison command.
 * <p>
 * This mainly provides the entities to compare, but also the contexts and the dialog configuration.
 *
 */
public interface IStructureComparisonDataProvider extends IPlugin {

    /**
     * Checks availability of this command with given context;
     * 
     * @param context
     * @return
     */
    boolean isAvailable(CommandContext context);

    /**
     * Returns left side entity for the comparison.
     * 
     * @param commandContext
     * @return
     */
    Entity getLeftSide(CommandContext commandContext);

    /**
     * Returns right side entity for the comparison.
     * 
     * @param commandContext
     * @return
     */
    Entity getRightSide(CommandContext commandContext);

    /**
     * Returns context to be passed as parameter to the lookahed query for the left side value. If this returns null, no parameter will be passed.
     * 
     * @param context
     * @return
     */
    Object getLeftSideContext(CommandContext context);

    /**
     * Returns context to be passed as parameter to the lookahed query for the right side value. If this returns null, no parameter will be passed.
     * 
     * @param context
     * @return
     */
    Object getRightSideContext(CommandContext context);

    /**
     * Creates the dialog for the comparison command.
     * 
     * @param commandContext
     * @return
     */
    Dialog getComparisonDialog(CommandContext commandContext, IStructureComparisonConfiguration configuration);

    /**
     * Returns the session configuration containing the lookahead queries to be used for the result tree.
     * @param commandContext
     * @return
     */
    SessionConfiguration getSessionConfiguration(CommandContext commandContext);

    /**
     * Returns the configuration for the command, must match entities returned in {@link #getLeftSide(CommandContext)} and {@link #getRightSide(CommandContext)}.
     * @param commandContext
     * @return
     */
    IStructureComparisonConfiguration getConfiguration(CommandContext commandContext);
}
