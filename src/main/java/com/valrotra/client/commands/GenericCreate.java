package com.valrotra.client.commands;

import com.valrotra.client.gui.dialog.FormConfiguration;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.gui.tools.ChooseTypeDialog;
import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandKey;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.FailedException;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.EntityResult;

/**
 * Creates an entity from form values; the create form is built dynamically from the chosen type's
 * dialog attributes.
 */
public final class GenericCreate extends DefaultExecutable {

    // firstCallClearProtected
    private static final String FIRST_CALL_CLEAR_PROTECTED = "firstCallClearProtected";

    /**
     * @throws CommandException
     */
    @Override
    public void okButtonPressed(Command command, CommandContext context) throws CommandException {
        // OK clears the browser and closes the dialog; Apply keeps both and may return to the form
        // when "returnToForm" is set.
        performCreate(command, context, true, true, false);
    }

    /**
     * @throws CommandException
     */
    @Override
    public void applyButtonPressed(Command command, CommandContext context) throws CommandException {
        // Test if form returns to itself
        performCreate(command, context, false, false, context.getCommandParameter().getBooleanParameter("returnToForm", false));
    }

    /**
     * Perform a create.
     *
     * @param command
     * @param context
     * @param clearBrowser should the targeted browser view be cleared?
     * @param closeDialog  should the targeted dialog be closed?
     */
    private void performCreate(Command command, final CommandContext context,
                               boolean clearBrowser, boolean closeDialog, 
                               final boolean returnToForm)
            throws CommandException {

        // The marker parameter is absent only on the first create in this command instance, so
        // later OK/Apply calls see what the first call stored.
        boolean firstCall = !context.getCommandParameter().hasParameter(FIRST_CALL_CLEAR_PROTECTED);

        Dialog attributes = context.getDialogValues();

        EntityResult result = ServerApi.getClient().create(command.getCommandEntityType(), attributes);

        // This command is designed in such a way that it can be called multiple times
        // If it is called for the first time, set the parameter if a second call might clear
        // If it is a second call, override the clear parameter unless clearing is allowed
        if (firstCall) {
            // Stores "true" when the first call did not clear, protecting the browser view from
            // being cleared on a later call.
            context.getCommandParameter().setParameter(FIRST_CALL_CLEAR_PROTECTED, Boolean.toString(!clearBrowser));
        } else if (clearBrowser && !context.getCommandParameter().getBooleanParameter(FIRST_CALL_CLEAR_PROTECTED, !clearBrowser)) {
            // parameter may not be cleared
        } else {
            // On repeated calls the "clear" parameter is forced to false unless this call clears
            // and the first call left clearing allowed.
            context.getCommandParameter().setParameter("clear", "false");
        }

        EntityHandle[] handleArray = showInBrowser(result.getValue(), context, command);

        context.refreshSelection(command);

        if (closeDialog) {
            context.closeDialog();
            // Assumes the create returned at least one entity; the first handle is the command
            // result.
            context.commandFinished(handleArray[0]);
        }
        
        // Deferred to the Swing thread so the form view is fetched after the dialog close and
        // selection refresh have been processed.
        SwingThreadRunner.invokeDelayed(new Runnable() {
            @Override
            public void run() {
                context.getFormView(returnToForm);            
            }
        }); 
    }

    /**
     * Cancel the command.
     */
    @Override
    public void cancelButtonPressed(Command command, CommandContext context) {
        context.closeDialog();
        context.commandFinished();
    }

    /**
     * @throws CommandException
     */
    @Override
    public void performAction(final Command command, final CommandContext context) throws CommandException {
        EntityType type = command.getCommandEntityType();

        // With "choose" set, the user picks a concrete type first; cancelling or failing ends the
        // command without showing a form.
        if (context.getCommandParameter().getBooleanParameter("choose", false)) {
            ChooseTypeDialog dialog = new ChooseTypeDialog(type, ServerApi.getClient());
            dialog.setVisible(true);

            try {
                type = dialog.getResult();
            } catch (AbortException ex) {
                context.commandCanceled();
                return;
            } catch (FailedException ex) {
                context.commandFailed(ex);
                return;
            }
        }
        CommandKey oldKey = command.getCommandKey();
        // The key is rebuilt for the chosen type and current perspective so configuration is
        // looked up for that type, not the original one.
        command.setCommandKey(CommandKey.getInstance(oldKey.getCommandName(), type
                .getSystem(), type.getType(), context.getPerspectiveName()));
        showForm(command, context, type);
    }

    /**
     * Show the create form configured through the FormConfiguration class.
     *
     * @param command
     * @param context
     * @param type
     */
    private void showForm(Command command, CommandContext context, EntityType type) throws CommandException {
        FormConfiguration config = new FormConfiguration(command, context, this);
        config.setDialogCommand("Create");
        config.setEntityCommand(false);
        config.setEntityType(type);

        Dialog dialog = config.constructDialogObject();

        FormComponent form = GenericInfo.generateDynamicForm(command, type, dialog, "Create", true);
        form.setButtonBar(GenericInfo.generateDefaultButtonBar(command, dialog));
        config.setFormComponent(form);
        config.show();
    }
}
