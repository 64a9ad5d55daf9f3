/*
 * Runs one command over several selected entities by handing availability checks and execution to
 * two pluggable strategies, both fetched lazily from StrategyFactory. The same class serves two
 * roles, chosen by the partial flag. As the parent command (flag false), it lets the strategies
 * handle the whole selection. As a per-object sub-command (flag true), it checks only its own
 * entity and sends button presses straight to the execution strategy already bound to it. That
 * strategy is bound once by init and released by cleanup; cleanup fails before init, on a second
 * call, or while the command's context is still running. Subclasses override the per-object hooks,
 * whose defaults here do nothing or pass their input through.
 */
package com.valrotra.client.commands.multiobject;

import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.tools.OptionDialog;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewUtils;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.translator.Translations;

public abstract class AbstractMultiObjectExecutable 
extends 
	DefaultExecutable 
implements 
	IMultiObjectExecutable
{
	/**
	 * Lists each handle in the confirmation dialog by its entity's display text; getFormatter
	 * returns it unless a subclass overrides that method.
	 */
	public static final StringUtils.Formatter <EntityHandle> ENTITYHANDLE_FORMATTER = 
		new StringUtils.Formatter <EntityHandle> () {

			@Override
			public String toString(EntityHandle handle) {
				return getEntityDisplay(handle);
			}
		};
	
	/**
	 * Created on the first call to getAvailabilityStrategy(context) and reused for every later
	 * check.
	 */
	private IAvailabilityStrategy availabilityStrategy;
	/**
	 * Set only through init and set back to null by cleanup, so getExecutionStrategy() returns
	 * null before init and after cleanup.
	 */
	private IExecutionStrategy    executionStrategy;

	/**
	 * Together with cleanupDone, makes init and cleanup each succeed at most once, and only in
	 * that order.
	 */
	private boolean initDone;
	private boolean cleanupDone;
	/**
	 * Chooses between the parent and per-object branches in isAvailable, performAction,
	 * onAbortExternal and cancelButtonPressed.
	 */
	private boolean partialCommand;
	
	//
	// Setup & configuration
	//
	
	protected final IAvailabilityStrategy getAvailabilityStrategy(CommandContext context) {
		if (availabilityStrategy == null) {
			availabilityStrategy = StrategyFactory.getAvailabilityStrategy(context);
		}
		return availabilityStrategy;
	}

	protected final IExecutionStrategy getExecutionStrategy(CommandContext context) {
		// Calls init only while the field is null, because init refuses a second call; after
		// cleanup the field is null again, so this path reaches init and throws
		// IllegalStateException.
		if (executionStrategy == null) {
			init(StrategyFactory.getExecutionStrategy(context));
		}
		return getExecutionStrategy();
	}

	/**
	 * Never creates a strategy; the partial-command branches and button handlers rely on init
	 * having already run.
	 */
	public final IExecutionStrategy getExecutionStrategy() {
		return executionStrategy;
	}
	
	//
	// Execution logic
	//
	
	public final Dialog getDialog(Command command, CommandContext context) 
	throws 
		CommandException 
	{
		return getDialog(command, context, false, false);
	}
	
	public final Dialog getDialog(Command command, CommandContext context, boolean emptyIfNull) 
	throws 
		CommandException 
	{
		return getDialog(command, context, emptyIfNull, false);
	}
	
	public final Dialog getDialog(
			Command command, 
			CommandContext context, 
			boolean emptyIfNull, 
			boolean nullAllowed) 
	throws 
		CommandException 
	{
		Dialog dialog = getExecutionStrategy().getDialog(this, command, context, emptyIfNull, nullAllowed);
		// Sub-commands built with repeat-on-failure carry _rememberDialog_ (see
		// createSingleObjectCommand), so their dialog is stored under _lastDialog_ in the command
		// parameters.
		if (context.getCommandParameter().getBooleanParameter("_rememberDialog_", false)) {
			context.getCommandParameter().setParameter("_lastDialog_", dialog);
		}
		return dialog;
	}
	
	public final IExecutionStatus getExecutionStatus() {
		return getExecutionStrategy().getExecutionStatus();
	}
	
	@Override
	public final boolean isAvailable(Command command, CommandContext context) {
		// A partial command decides through the overridable per-entity isAvailable. The parent
		// first needs the inherited check and then the strategy's answer, and a null strategy
		// counts as unavailable.
		if(isPartialCommand()) {
			return isAvailable(command, context, context.getEntityHandle());
		} else {
			if (!super.isAvailable(command, context)) {
				return false;
			}
			IAvailabilityStrategy availabilityStrategy = getAvailabilityStrategy(context);
			boolean available = availabilityStrategy != null && availabilityStrategy.isAvailable(this, command, context);
			// The reason is copied even when the command is available;
			// AvailableIfAllSingleAvailable resets it to an empty string on each check, so an old
			// reason does not linger.
			if (availabilityStrategy != null) {
				command.getConfiguration().setDisabledReason(availabilityStrategy.getDisabledReason());
			}
			return available;
		}
	}
	
	@Override
	public final boolean isShowWaitCursor(CommandContext context, String refreshParam) {
		return getExecutionStrategy(context).isShowWaitCursor(this, context, refreshParam);
	}
	
	/**
	 * Exposes the inherited check because isAvailable here is final and replaced by strategy
	 * logic; the per-object default below calls it.
	 */
	public final boolean isDefaultExecutableAvailable(Command command, CommandContext context) {
		return super.isAvailable(command, context);
	}
	
	//
	// IMultiObjectExecutable
	//
	
	@Override
	public boolean isAvailable(Command command, CommandContext context, EntityHandle obj) {
		return isDefaultExecutableAvailable(command, context);
	}
	
	@Override
	public boolean isShowWaitCursor(CommandContext context, String refresh, EntityHandle target) {
		// The default per-object wait cursor is controlled by the showWaitCursor parameter, which
		// defaults to true.
		return context.getCommandParameter().getBooleanParameter("showWaitCursor", true);
	}
	
	@Override
	public final void performAction(Command command, CommandContext context) 
	throws 
		CommandException
	{
		// The parent clears the job's busy flag and has the strategy, created if needed, run over
		// all objects. A partial command calls the single-action path of the strategy already
		// bound to it.
		if (!isPartialCommand()) {
			context.getJob().setBusy(false);
			getExecutionStrategy(context).performMultipleAction(this, command, context);
		} else {
			getExecutionStrategy().performAction(this, command, context);
		}
	}
	
	@Override
	public Command createSingleObjectCommand(Command command, CommandContext context, EntityHandle obj) {
		// The clone takes the parent context's destination handle.
		Command subCommand = command.cloneCommand(false);
		subCommand.getParameter().setDestinationHandle(context.getCommandParameter().getDestinationHandle());
		if (obj != null) {
			subCommand.getParameter(obj);
		}
		// Marks the sub-command so that getDialog keeps its dialog for later rounds.
		if (isRepeatOnFailure(context)) {  
			subCommand.getParameter().setParameter("_rememberDialog_", "true");
		}
		return subCommand;
	}

	@Override
	public boolean displayDialog(
			Command subCommand, 
			CommandContext context, 
			EntityHandle obj, 
			Dialog lastDialog) 
	throws 
		CommandException 
	{
		// By default no dialog is shown: the sub-command proceeds as if OK had been pressed, and
		// the method returns false.
		okButtonPressed(subCommand, context);
		return false;
	}
	
	@Override
	public final void okButtonPressed(Command command, CommandContext context) 
	throws 
		CommandException 
	{
		// Passes forAll = false; okForAllButtonPressed below passes true.
		getExecutionStrategy().okButtonPressed(this, command, context, false);
	}

	public final void okForAllButtonPressed(Command command, CommandContext context) 
	throws 
		CommandException 
	{
		getExecutionStrategy().okButtonPressed(this, command, context, true);
	}
	
	@Override
	public final void applyButtonPressed(Command command, CommandContext context) 
	throws 
		CommandException
	{
		getExecutionStrategy().applyButtonPressed(this, command, context);
	}

	@Override
	public final void onAbortExternal(Command command, CommandContext context) {
		// The boolean passed as the last argument tells the strategy that the cancellation came
		// from outside; cancelButtonPressed passes false instead.
		if (!isPartialCommand()) {
			getExecutionStrategy(context).cancelMultipleAction(this, command, context, true);
		} else {
			getExecutionStrategy().cancelButtonPressed(this, command, context, false, true);
		}
	}
	
	@Override
	public final void cancelButtonPressed(Command command, CommandContext context) {
		if (!isPartialCommand()) {
			getExecutionStrategy(context).cancelMultipleAction(this, command, context, false);
		} else {
			getExecutionStrategy().cancelButtonPressed(this, command, context, false, false);
		}
	}
	
	public final void cancelForAllButtonPressed(Command command, CommandContext context) {
		// Ignores the partial flag and always uses the bound strategy with forAll set to true.
		getExecutionStrategy().cancelButtonPressed(this, command, context, true, false);
	}
	
	@Override
	public EntityHandle[] getExecutionOrder(Command command, CommandContext context, EntityHandle[] objects) {
		// By default returns the same array, so objects run in selection order.
		return objects;
	}

	@Override
	public void preProcess(Command command, CommandContext context, EntityHandle object) 
	throws
		CommandException
	{}

	@Override
	public void preProcess (Command command, CommandContext context, IExecutionStatus status)
	throws 
		CommandException
	{}
	
	@Override
	public void postProcess(Command command, CommandContext context, MultiObjectResult result) 
	throws
		CommandException
	{}

	@Override
	public void cancelAction(Command subCommand, CommandContext subContext, EntityHandle obj) {}
	
	@Override
	public String toString() {
		return StringUtils.getLastComponent(getClass().getName(), ".") + '@' + Integer.toHexString(hashCode());
	}
	
	public void showOriginView(CommandContext context, MultiObjectResult result) {
		// Only the first successful object's view is opened; nothing happens if none succeeded.
		SingleObjectResult[] sr = result.getSuccessfulResults();
		if (sr.length == 0) {
			return;
		}
		ViewUtils.showOriginView(context, sr[0].getObject());
	}
	
	//
	// Lifecycle
	//
	
	@Override
	public synchronized void init(IExecutionStrategy execution) {
		// Synchronized and one-way: an instance binds exactly one strategy in its lifetime and
		// cannot be initialized again after cleanup.
		if (initDone) {
			throw new IllegalStateException("already initialized");
		}
		if (cleanupDone) {
			throw new IllegalStateException("already cleaned up");
		}
		executionStrategy = execution;
		initDone = true;
	}
	
	@Override
	public synchronized void cleanup(Command command) {
		if (!initDone) {
			throw new IllegalStateException("not initialized");
		}
		if (cleanupDone) {
			throw new IllegalStateException("already cleaned up");
		}
		// Cleanup must wait until the command has stopped running; otherwise the strategy would be
		// removed from a command that is still executing.
		if (command.getCommandContext().isRunning()) {
			throw new IllegalStateException("command is still running: " + command);
		}
		
		executionStrategy = null;
		cleanupDone = true;
	}
	
	//
	// Partial command logic
	//
	
	@Override
	public boolean isPartialCommand() {
		return partialCommand;
	}
	
	@Override
	public void setPartialCommand(boolean partial) {
		partialCommand = partial;
	}
	
	//
	// "repeat on failure" logic
	//
	
	@Override
	public boolean isRepeatOnFailure(CommandContext context) {
		return context.getCommandParameter().getBooleanParameter("repeatOnFailure", false);
	}
	
	//
	// Helper methods
	//
	
	/**
	 * Asks for confirmation from the user if this executable must confirm the objects prior to execution.
	 */
	@Override
	public EntityHandle[] getConfirmation(Command command, CommandContext context, EntityHandle[] objects) 
	{
		// Unless mustConfirm is set (default false), the objects pass through unchanged and no
		// dialog appears.
		if (!mustConfirm(context)) {
			return objects;
		}
		
		// With allowSelection the user may choose a subset; without it the dialog only confirms
		// the whole list.
		boolean choose = is(context, "allowSelection", false);
		Object[] selection =
			OptionDialog.getSelection(
				getTitle(context),
				getMessage(context, choose),
				choose,
				false,
				objects, 
				getFormatter(command, context));
		
		// The dialog's result is returned as is when it is already an EntityHandle[]; a null or
		// empty result becomes an empty array rather than null.
		if (selection instanceof EntityHandle[]) {
			return (EntityHandle[]) selection;
		}
		
		if (selection == null || selection.length == 0) {
			return new EntityHandle[0];
		}
		
		// Any other Object[] is copied element by element, because an Object[] cannot be cast to
		// EntityHandle[].
		EntityHandle[] result = new EntityHandle[selection.length];
		for (int i = 0; i < selection.length; i++) {
			result[i] = (EntityHandle) selection[i];
		}
		return result;
	}

	protected boolean mustConfirm(CommandContext context) {
		return is(context, "mustConfirm", false);
	}
	
	protected StringUtils.Formatter<EntityHandle> getFormatter(Command command, CommandContext context) {
		return ENTITYHANDLE_FORMATTER;
	}

	protected String getTitle(CommandContext context) {
		// Uses the translated dialogTitle parameter if present, otherwise the command
		// configuration's display text.
		if (!context.getCommandParameter().hasParameter("dialogTitle")) {
			return context.getCommandConfiguration().getDisplay();
		}
		return Translations.get(context.getParameter("dialogTitle", null));
	}
	
	protected String getMessage(CommandContext context, boolean choose) {
		if (!context.getCommandParameter().hasParameter("dialogMessage")) {
			// Without a dialogMessage parameter, the fixed text depends on choose: the selection
			// text when choosing is allowed, the confirmation text otherwise.
			return 
				Translations.get(
					choose ?
						"command.AbstractMultiObjectExecutable.selectEntities" :
						"command.AbstractMultiObjectExecutable.confirmEntities"
				);
		}
		if (!context.getCommandParameter().hasParameter("dialogMessage")) {
			return context.getCommandConfiguration().getDescription();
		}
		return Translations.get(context.getParameter("dialogMessage", null));
	}

	protected static boolean is(CommandContext context, String paramName, boolean defaultValue) {
		return context.getCommandParameter().getBooleanParameter(paramName, defaultValue);
	}
	
	/* (non-Javadoc)
	 * @see com.valrotra.client.commands.multiobject.IMultiObjectExecutable#okAndCloneButtonPressed(com.valrotra.client.kernel.Command, com.valrotra.client.kernel.CommandContext)
	 */
	@Override
	public void okAndCloneButtonPressed(Command command, CommandContext context) throws CommandException {
		// When the dialog values ask for a cloned view, the view is cloned and set as the
		// alternate target, the request is cleared from the dialog values, and the view's
		// description is stored on the root command before the normal OK handling.
		if (CommandTools.isCloneView(context.getDialogValues())) {
			IView view = DefaultExecutable.cloneAndSetAsAlternateTargetView(
					command, 
					context);
			CommandTools.clearCloneView(
					context, 
					context.getDialogValues());
			getExecutionStrategy().getRootCommand().getConfiguration().setAlternativeTargetDescription(
					view.getDescription());
		}
		CommandTools.checkAppendResult(context,context.getDialogValues());
		okButtonPressed(command, context);
	}

	/* (non-Javadoc)
	 * @see com.valrotra.client.commands.multiobject.IMultiObjectExecutable#applyAndCloneButtonPressed(com.valrotra.client.kernel.Command, com.valrotra.client.kernel.CommandContext)
	 */
	@Override
	public void applyAndCloneButtonPressed(Command command, CommandContext context) throws CommandException {
		// Same clone handling as okAndCloneButtonPressed, followed by the normal Apply handling.
		if (CommandTools.isCloneView(context.getDialogValues())) {
			IView view = DefaultExecutable.cloneAndSetAsAlternateTargetView(command, context);
			CommandTools.clearCloneView(
					context, 
					context.getDialogValues());
			getExecutionStrategy().getRootCommand().getConfiguration().setAlternativeTargetDescription(
					view.getDescription());
		}
		CommandTools.checkAppendResult(context,context.getDialogValues());
		applyButtonPressed(command, context);
	}

	private static String getEntityDisplay(EntityHandle object) {
		// The handle must not be null and must have an entity, or a NullPointerException is
		// thrown.
		return object.getEntity().getDisplay();
	}
}
