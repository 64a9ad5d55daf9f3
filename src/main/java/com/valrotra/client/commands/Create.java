/*
 * Creates one new entity on the server from dialog values. displayDialog shows a form that is not
 * bound to an existing entity. performAction then reads the dialog and, if the target browser will
 * be cleared, first closes that browser's edit mode. It then calls the server service with the
 * command's entity type and the dialog, and shows an EntityResult in a browser before refreshing
 * the selection. The dialog command (default "Create") and the server service (default
 * "EAService.create") can both be replaced by the command parameters dialogValuesCommand and
 * serverCommand.
 */
package com.valrotra.client.commands;

import com.valrotra.client.commands.multiobject.AbstractMultiObjectExecutable;
import com.valrotra.client.commands.multiobject.IExecutionStatus;
import com.valrotra.client.gui.views.EditModeIsActiveException;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewUtils;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.result.EntityResult;
import com.valrotra.datamodel.result.Result;

import org.apache.log4j.Logger;

public class Create extends AbstractMultiObjectExecutable {
    private static Logger log = Logger.getLogger(Create.class);

    /**
     * Liest evtl. neue Attribute aus einem Formular ein
     */
    @Override
    public boolean displayDialog(Command command, CommandContext context, EntityHandle entityHandle, Dialog lastDialog) throws CommandException {
        // The form is requested under the name from getDialogValuesCommand, so a configured
        // dialogValuesCommand parameter takes the place of "Create".
        showDialogWithoutEntity(command, context, getDialogValuesCommand(context), lastDialog);
        return true;
    }
    
    protected String getDialogValuesCommand(CommandContext context) {
        return getDialogValuesCommand(context, "Create");
    }
    
    protected String getDialogValuesCommand(CommandContext context, String defaultValue) {
        return context.getParameter("dialogValuesCommand", defaultValue);
    }
    
    protected String getServerCommand(CommandContext context) {
    	return getServerCommand(context, "EAService.create");
    }
    
    /**
     * Subclasses pass their own default here, and a configured serverCommand parameter still
     * overrides it.
     */
    protected String getServerCommand(CommandContext context, String defaultValue) {
        return context.getParameter("serverCommand", defaultValue);
    }

    /**
     * Fuehrt die Aktion auf dem Server aus
     */
    @Override
    public void performAction(final Command command, final CommandContext context, EntityHandle entityHandle) throws CommandException {
        // A null result means the server answer was not an EntityResult, and in that case
        // commandFinished is not called here.
        Object result = performCreate(command, context);
        if (result != null)
            context.commandFinished(result);
    }
    
    protected Object performCreate(Command command, CommandContext context) throws CommandException {
        // Hole zu verwendende Dialog-Werte
        final Dialog attributes = getDialog(command, context);
        final IExecutionStatus executionStatus = getExecutionStatus();
        // This runs before the server call, so an EditModeIsActiveException, wrapped as
        // CommandException, stops the command before anything is created.
        ensureTargetBrowserEditModeIsClosed(context, attributes, executionStatus);
        Result result = createEntityOnServer(command, context, attributes);
        Object resultObject = displayResult(command, context, result);
        // The selection is refreshed only after the result has been shown, so it can pick up the
        // newly displayed handles.
        context.refreshSelection(command);
        return resultObject;
    }
    
    protected Object displayResult(Command command, CommandContext context, Result result) {
        Object resultObject = null;
        if (result instanceof EntityResult) {
            EntityResult entityResult = (EntityResult) result;
            // showInBrowser receives the result's entities and returns their handles; only the
            // first handle becomes the command's result object.
            EntityHandle resultHandles[] = showInBrowser(entityResult.getValue(), context, command);
            resultObject = resultHandles[0];
        }
        return resultObject;
    }
    
    protected Result createEntityOnServer(Command command, CommandContext context, Dialog dialog) throws CommandException {
        // EntityResult.class is passed as the expected result type, and the dialog is the only
        // call argument after the entity type.
        return (ServerApi.getClient().callTypeService(
                EntityResult.class, getServerCommand(context), command.getCommandEntityType(), new Object[] { dialog }));
    }
    
    @Override
    public boolean isRepeatOnFailure(CommandContext context) {
        return true;
    }

    /**
     * A missing view counts as closed and returns true without calling ViewUtils.
     */
    private static boolean ensureBrowserEditModeIsClosed(IBrowser view, boolean exceptionWanted) throws CommandException {
        if (view == null)
            return true;
        try {
        	return ViewUtils.closeEditMode(view, exceptionWanted);
        }
        catch (EditModeIsActiveException e) {
            // The view exception is wrapped so that callers only need to handle CommandException.
            throw new CommandException(e);
		}
    }
    
    public static void ensureTargetBrowserEditModeIsClosed(CommandContext context, Dialog dialog, IExecutionStatus status) throws CommandException {
        // getTargetView is called with false only when the context reports a target view;
        // otherwise the view is null.
        IView targetView = context.hasTargetView() ? context.getTargetView(false) : null;
        // Edit mode is closed only when the target is a browser that is about to be cleared; the
        // boolean result of the close is not used.
        if (targetView instanceof IBrowser && context.isClearBrowser()) {
            ensureBrowserEditModeIsClosed((IBrowser) targetView, true);
        }
    }
}
