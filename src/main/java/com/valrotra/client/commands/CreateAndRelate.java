package com.valrotra.client.commands;

import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.ViewUtils;
import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;

/**
 * Führt zuerst ein Create-Kommando aus und erstellt anschließend über ein CreateRelation-Kommando eine Beziehung
 * zwischen dem erzeugten Objekt und dem Ausgangsobjekt. Beide Kommandos werden über die Kommando-Konfiguration
 * geladen.
 */
public class CreateAndRelate extends DefaultExecutable {

    /**
     * if set, the created object is the left-hand object in the created relation
     */
    public final static String RELATE_TO_CREATED_PARAMETER = "relateToCreated";

    /** name of the Create Command to execute first */
    @CommandPlugin(required = false)
    protected String createCommandName = "Create";

    /**
     * Runs the configured Create command, then a CreateRelation command linking the result to the
     * current entity; the relation only runs when Create returned something and did not fail.
     */
    @Override
    public void performAction(final Command command, final CommandContext context) throws CommandException {
        // Get all info from command and command parameters

        // Create parameters
        String entitySystem = context.getCommandParameter().getParameter("entitySystem", "");
        String entityType = context.getCommandParameter().getParameter("entityType", "");
        Object entityPreset = context.getCommandParameter().getParameter("entityPreset");

        // Relate parameters
        String relationRole = context.getCommandParameter().getParameter("relationRole", "");
        String relationClass = context.getCommandParameter().getParameter("relationClass", "");
        // The relation system defaults to the entity system when it is not configured.
        String relationSystem = context.getCommandParameter().getParameter("relationSystem", entitySystem);
        Object relationPreset = context.getCommandParameter().getParameter("relationPreset");
        boolean relationNonInteractive =
                context.getCommandParameter().getBooleanParameter("relationNoninteractive", context.isNonInteractive());

        // Create entity
        final Command createCommand =
                CommandFactory.getInstance().get(createCommandName, entitySystem, entityType,
                        context.getPerspectiveName());
        {
            final CommandParameter params = createCommand.getParameter();
            // The current selection becomes the source of the Create command.
            params.setSourceHandles(command.getParameter().getSelection());

            // transfer configuration from CreateAndRelate context into create command
            createCommand.getConfiguration().fillParameter(context.getCommandConfiguration());
            createCommand.getConfiguration().fillViews(context.getCommandConfiguration(), false, false);

            // set preset directly in parameter so it's used in the command
            params.setParameter("preset", entityPreset);

            // transfer the show parameter, defaulting to false so Create does not show its own results
            transferStringParameter(context, params, "show", "false");
            // Create clears its target by default and stays hidden, so only the combined result is
            // displayed.
            transferStringParameter(context, params, "clear", "true");
            // prevent the user from being presented with an applyto menu
            params.setBooleanParameter("disableApplyButtons", true);
        }
        EntitySelection resultSelection =
                CommandTools.convertToSelection(createCommand.execute().getValue());
        // An empty result is treated as cancellation, so no relation is attempted.
        if (!resultSelection.isEmpty() && !createCommand.getCommandContext().isFinishedUnsuccessful()) {
            // If succeeded, create relation
            final EntityHandle entityHandle = context.getEntityHandle();
            final Command createRelation =
                    CommandFactory.getInstance().get("CreateRelation", relationSystem, relationClass,
                            context.getPerspectiveName());

            // Build parameter
            CommandParameter relationParams;
            boolean relateToCreated = context.getCommandParameter().getBooleanParameter(RELATE_TO_CREATED_PARAMETER, false);
            // With relateToCreated the created objects are the destination and the current handles
            // are the source; otherwise the direction is reversed.
            if (relateToCreated) {
                relationParams = createRelation.getParameter();
                // transfer configuration from CreateAndRelate context into relation command
                createRelation.getConfiguration().fillParameter(context.getCommandConfiguration());
                relationParams.setDestinationHandle(resultSelection.getSelection());
                relationParams
                        .setSourceHandles(new EntitySelection(context.getEntityHandles(), context.getEntityHandle()));
            }
            else {
                relationParams = createRelation.getParameter();
                relationParams.setDestinationHandle(entityHandle);
                relationParams.setSourceHandles(resultSelection);
                createRelation.getConfiguration().fillParameter(context.getCommandConfiguration());
            }
            relationParams.setParameter("relation", relationClass);
            relationParams.setParameter("role", relationRole);
            relationParams.setParameter("preset", relationPreset);
            relationParams.setBooleanParameter("noninteractive", relationNonInteractive);
            try {
                // Execute relation command
                Object o = createRelation.execute().getValue();
                // Waits for pending Swing updates so the UI shows the relation result before the
                // selection is read.
                SwingThreadRunner.waitForSwingUpdate();
                resultSelection = CommandTools.convertToSelection(o);
            }
            catch (final AbortException e) {
                // User aborted the relation command
            }

            // Error-Handling
            if (createRelation.getCommandContext().isFinishedUnsuccessful()
                    && entityHandle.getEntityView() instanceof IBrowser) {
                // Relation command failed, but Create probably succeeded
                // Make sure result is shown in the entityHandle's browser
                ((IBrowser) entityHandle.getEntityView()).append(null, resultSelection.getSelection(), null,
                        context.getTableName());
                // The relation failed, but the created objects have already been appended to the
                // browser, so the command counts as cancelled, not failed.
                context.commandCanceled();
            }
            else {
                context.commandFinished(resultSelection.getMultiSelection());
            }

            // Finish up
            ViewUtils.showOriginView(context, entityHandle);
        }
        else {
            context.commandCanceled();
        }
    }

    /**
     * Copies a parameter from this context to the target, falling back to defaultValue when it is
     * absent.
     */
    private static void transferStringParameter(CommandContext source, CommandParameter target, String parameter, String defaultValue) {
        target.setParameter(parameter, source.getCommandParameter().getParameter(parameter, defaultValue));
    }

    @Override
    public boolean isShowWaitCursor(CommandContext context, String commandName) {
        return false;
    }
}
