package com.valrotra.client.commands.multiobject;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;

/**
 * An IExecutionStrategy defines the way in which a command is executed
 * for an array of handles. For {@link DefaultExecution} a command is
 * executed once for every object.
 */

public interface IExecutionStrategy extends IStrategy {

    /**
     * Names of context parameters read by strategies; changing a value breaks existing
     * configurations.
     */
    public static final String SINGLE_DIALOG_FOR_ALL_PARAMETER = "singleDialogForAll";
    public static final String OK_FOR_ALL_PARAMETER = "okForAll";
    public static final String CANCEL_FOR_ALL_PARAMETER = "cancelForAll";
    /**
     * With fail-for-all applied, a failure is copied to all later handles without running them.
     */
    public static final String FAIL_FOR_ALL_PARAMETER = "failForAll";
    public static final String ENABLE_COMMANDS_PARAMETER = "enableCommands";
    public static final String SHOW_PROGRESS_PARAMETER = "showProgress";
    public static final String RESULT_SUMMARY_PARAMETER = "resultSummary";

    /**
     * Performs the multi object command.
     */
    public void performMultipleAction(IMultiObjectExecutable executable, Command command, CommandContext context) throws CommandException;

    // may only be called when confirmation and display dialog were displayed and cancelled
    public void cancelMultipleAction(IMultiObjectExecutable executable, Command command, CommandContext context, boolean displayed);

    public boolean isShowWaitCursor(IMultiObjectExecutable executable, CommandContext context, String commandArgument);

    // this method operates on a single object
    public void performAction(IMultiObjectExecutable executable, Command command, CommandContext context) throws CommandException;

    public void okButtonPressed(IMultiObjectExecutable executable, Command command, CommandContext context, boolean displayed) throws CommandException;

    public void applyButtonPressed(IMultiObjectExecutable executable, Command command, CommandContext context) throws CommandException;

    public void cancelButtonPressed(IMultiObjectExecutable executable, Command command, CommandContext context, boolean displayed, boolean finished);

    /**
     * Get the dialog for an entity handle. If singleDialog a global dialog used instead of a dialog for the concrete handle.
     *
     * @param executable
     * @param command
     * @param context
     * @param noDialog
     * @param singleDialog
     */
    public Dialog getDialog(IMultiObjectExecutable executable, Command command, CommandContext context, boolean noDialog, boolean singleDialog)
            throws CommandException;

    public IExecutionStatus getExecutionStatus();

    public void disableApply(CommandContext context);

    /**
     * Returns the command which was originally passed to performMultipleAction.
     */
    public Command getRootCommand();

    public boolean isSingleDialogForAll();

    /**
     * Returns the ordered, confirmed handles of the current run, not the original selection.
     */
    public EntityHandle[] getAllHandles();
}
