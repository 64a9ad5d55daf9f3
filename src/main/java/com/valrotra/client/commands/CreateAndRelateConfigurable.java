package com.valrotra.client.commands;

import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.ViewUtils;
import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.FailedException;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Like CreateAndRelate, but the executed commands are defined in the configuration and not per plugin.
 */
public class CreateAndRelateConfigurable extends DefaultExecutable {

    /**
     * if set, the created object is the left-hand object in the created relation (use entity of creation as
     * destinationHandle for relation command)
     */
    @CommandPlugin(required = false)
    Boolean relateToCreated = false;


    /**
     * Relates each batch of created objects as it arrives from the Create command's progress,
     * collecting every relation result.
     */
    @Override
    public void performAction(final Command command, final CommandContext context) throws CommandException {

        // Create entity
        final Command createCommand = CommandTools.loadCommandFromParameter(context, "create");
        {
            final CommandParameter params = createCommand.getParameter();
            params.setSourceHandles(command.getParameter().getSelection());

            // transfer view configuration from CreateAndRelate context into create command
            createCommand.getConfiguration().fillViews(context.getCommandConfiguration(), false, false);

            // default the show parameter to false to prevent Create from showing its own results
            if (!params.hasParameter("show")) {
                params.setParameter("show", "false");
            }
            // default the clear parameter to false
            if (!params.hasParameter("clear")) {
                // Unlike CreateAndRelate, the target is not cleared by default.
                params.setParameter("clear", "false");
            }
        }
        final EntityHandle entityHandle = context.getEntityHandle();
        final List<EntityHandle> allResults = new ArrayList<EntityHandle>();
        final Future future = createCommand.execute();

        while (future.hasProgress()) {
            // If succeeded, create relation
            EntitySelection resultSelection =
                    CommandTools.convertToSelection(future.getProgress());
            // The first empty or failed batch cancels the whole command, discarding results
            // gathered so far.
            if (resultSelection.isEmpty() || createCommand.getCommandContext().isFinishedUnsuccessful()) {
                // command was canceled by user or failed
                context.commandCanceled();
                return;
            }

            // A fresh relation command is loaded for every batch, so parameters from earlier
            // batches do not carry over.
            final Command createRelation = CommandTools.loadCommandFromParameter(context, "relate");
            CommandParameter relationParams = createRelation.getParameter();
            if (relateToCreated) {
                relationParams.setDestinationHandle(resultSelection.getSelection());
                relationParams
                        .setSourceHandles(new EntitySelection(context.getEntityHandles(), context.getEntityHandle()));
            }
            else {
                relationParams.setDestinationHandle(entityHandle);
                relationParams.setSourceHandles(resultSelection);
            }

            Exception exception = null;
            try {
                // Execute relation command
                Object o = createRelation.execute().getValue();
                SwingThreadRunner.waitForSwingUpdate();
                resultSelection = CommandTools.convertToSelection(o);
                allResults.addAll(Arrays.asList(resultSelection.getMultiSelection()));

                context.commandProgress(resultSelection.getMultiSelection());
            }
            catch (AbortException e) {
                // Aborting the create future stops further progress, so the loop ends after this
                // batch.
                future.getCommandContext().commandAbortExternal();
                exception = e;
                // User aborted the relation command, so the create command is aborted as well
            }
            catch (FailedException e) {
                future.getCommandContext().commandAbortExternal();
                exception = e;
                // Relation command failed, so the create command is aborted as well
            }


            // Error-Handling
            if (createRelation.getCommandContext().isFinishedUnsuccessful()
                    && entityHandle.getEntityView() instanceof IBrowser) {
                // Relation command failed, but Create probably succeeded
                // Make sure result is shown in the entityHandle's browser
                ((IBrowser) entityHandle.getEntityView()).append(null, resultSelection.getSelection(), null,
                        context.getTableName());
                // exception stays null if the relation reported failure without throwing.
                context.commandFailed(exception);
            }
        }
        // Reached even after a failure is reported above, so the command is finished with the
        // results collected so far.
        context.commandFinished(allResults.toArray(new EntityHandle[0]));

        // Finish up
        ViewUtils.showOriginView(context, entityHandle);
    }

    @Override
    public boolean isShowWaitCursor(CommandContext context, String commandName) {
        return false;
    }
}
