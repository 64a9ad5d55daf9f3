package com.valrotra.client.commands.multiobject;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.webservice.ArgumentValidationFailed;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;

public interface IMultiObjectExecutable
{
	/**
	 * Key fragment for the wait-cursor setting; the leading and trailing dots suggest it is joined
	 * between other key parts.
	 */
	public static final String EXECUTION_WAITCURSOR = ".execution.waitcursor.";

	/**
	 * When true, a failed partial command is run again for the same handle, but only in
	 * interactive use and when the failure did not occur in the display dialog.
	 */
	public static final String REPEAT_ON_FAILURE_PARAMETER = "repeatOnFailure";
	public static final String MUST_CONFIRM_PARAMETER = "mustConfirm";
	public static final String ALLOW_SELECTION_PARAMETER = "allowSelection";
	public static final String DIALOG_TITLE_PARAMETER = "dialogTitle";
	public static final String DIALOG_MESSAGE_PARAMETER = "dialogMessage";

	/**
	 * Creates a 'partial command' for the current command and entity handle.
	 *
	 * @param command Parent command
	 * @param context Command context
	 * @param handle Current entity handle
	 *
	 * @return Partial command
	 */
	public Command createSingleObjectCommand(Command command, CommandContext context, EntityHandle handle);

	/**
	 * First parameter is command of type PartialCommand.
	 * @param dialog
	 * @return true if succeeded or cancelled and next partialCommand
	 *  should be executed. Return false if failForAll() was pressed in
	 *  a global dialog.
	 */
	public boolean displayDialog(Command command, CommandContext context, EntityHandle handle, Dialog dialog) throws CommandException;

	public boolean isAvailable(Command command, CommandContext context, EntityHandle handle);

	public boolean isShowWaitCursor(CommandContext context, String commandArgument, EntityHandle handle);

	/**
	 * Actually performs the action on the handle.
	 */
	public void performAction(Command partialCommand, CommandContext context, EntityHandle handle) throws CommandException;

	public void cancelAction(Command command, CommandContext context, EntityHandle handle);

	/**
	 * Should do everything that is necessary before the command can be executed for
	 * the partialCommand, (global) dialog, etc.
	 * @param command
	 * @param context
	 * @param executionStatus
	 */
	public void preProcess(Command command, CommandContext context, IExecutionStatus executionStatus) throws CommandException;

	/**
	 * Should reverse/undo everything done in preProcess.
	 * @param command
	 * @param context
	 * @param executionResult
	 */
	public void postProcess(Command command, CommandContext context, MultiObjectResult executionResult) throws CommandException;

	/**
	 * Should do everything necessary before the command can be executed for an individual handle,
	 * e.g. some commands may need some preprocessing based on the individual entity that is queried for.
	 *
	 * @param command Current command being executed for an entity handle
	 * @param context Context of current command
	 * @param handle Current entity handle
	 *
	 * @throws CommandException Failed to preprocess
	 */
	public void preProcess(Command command, CommandContext context, EntityHandle handle) throws CommandException;

	/**
	 * Allows the command to determine the order in which the entity handles
	 * will be executed and displayed.
	 *
	 * @param command Current command being executed
	 * @param context Context of current command
	 * @param handles Original array of entity handles
	 * @return the entity handles in the order in which they will be executed
	 */
	public EntityHandle[] getExecutionOrder(Command command, CommandContext context, EntityHandle[] handles);

	/**
	 * Initializes the execution for the handles that are about to be executed.
	 *
	 * @param executionStrategy Execution strategy. If you wish you can retrieve the entity handles for this execution from here
	 */
	public void init(IExecutionStrategy executionStrategy);

	/**
	 * Should do everything that is necessary in cleanup the command.
	 * @param command
	 */
	public void cleanup(Command command);

	public boolean isPartialCommand();

	public void setPartialCommand(boolean partialCommand);

	/**
	 * May set ArgumentValidationFailed.setNextConfigOptions() to forcibly overwrite the initial values.
	 * @param throwable
	 */
	public boolean handleArgumentValidationFailed(CommandContext context, ArgumentValidationFailed throwable);

	public boolean isRepeatOnFailure(CommandContext context);

	/**
	 * Can be used to determine the entity handles for which the command will be executed.
	 * A common application of this method is to show a dialog with a list of entity handles
	 * for user confirmation.
	 *
	 * @param command Command that will be executed
	 * @param context Context of the command
	 * @param handles List of handles that has been selected in the parent context.
	 * @return An array of handles for which the command will actually be executed. This may be a subset of the provided entity handles.
	 */
	public EntityHandle[] getConfirmation(Command command, CommandContext context, EntityHandle[] handles);
}
