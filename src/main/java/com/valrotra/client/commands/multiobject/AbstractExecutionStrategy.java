package com.valrotra.client.commands.multiobject;

import com.valrotra.client.Application;
import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.gui.dialog.DialogForm;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.FailedException;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.kernel.Job;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.ArgumentValidationFailed;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.translator.Translations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Implements multi-object execution strategy for sub-classes.
 */
abstract class AbstractExecutionStrategy implements IExecutionStrategy {
    
    private static Logger log = Logger.getLogger(AbstractExecutionStrategy.class);
    

    private ExecutionStatus executionStatus;


    /**
     * Called when all objects have been processed; used to perform final operations (completing counters, displaying messages, etc).
     * @param context      The general command context.
     * @param summaryFrame Summary dialog to display.
     * @throws CommandException multi object execution failed
     */
    protected abstract void finish(CommandContext context, MultiObjectResult summaryFrame) throws CommandException; 

    /**
     * Returns execution command display string.
     * @param command The multi-object command.
     * @return Command display.
     */
    protected abstract String getDisplay(Command command);

    /**
     * Returns flag indicating that it is possible to cancel this command.
     * @param command The multi-object command.
     * @return True if the command can be canceled.
     */
    protected abstract boolean isCancelable(Command command);

    /**
     * Returns flag indicating that no form is displayed to calling command.
     * @param command The multi-object command supposed to be executed.
     * @return <code>true</code> if no form is displayed to calling command.
     */
    protected abstract boolean isSuppressFormDisplay(Command command);

    /**
     * Always has to decide if the execution of an command should be stopped 
     * in case of a failure
     * @param command The multi-object command supposed to be executed.
     * @return <code>true</code> Stop execution in case of failure, otherwise execution 
     * of further multiple objects is done.
     */
    protected abstract boolean isAbortOnFailure(Command command);
    
    /**
     * Evaluates flag that indicates if standard output for partial commands should be suppressed.
     * @return true if the standard output should be suppressed and false otherwise.
     */
    protected abstract boolean isSuppressStandardOutputForPartialCommands();
    
    /**
     * Additional jobs to be done if a single object execution of a multi object command is completed. 
     * By this class, concrete execution strategy classes can do any job which may be dependent on root command.
     * @param singleObjectResult The result single object command execution
     * @param future Contains result of invocation.
     * @param result Concrete result data.
     * @return The single object result to be handled as final results of single object command.
     */
    protected abstract SingleObjectResult evaluateFuture(SingleObjectResult singleObjectResult, Future future, Object result);

    /**
     * Reads a boolean parameter of the command context.
     * @param context Command context to be checked.
     * @param param Name of parameter to be evaluated.
     * @param defValue Value to use as default value if the parameter is not specified.
     * @return The parameter value, or the default value if the parameter is not specified.
     */
    protected static  boolean is(CommandContext context, String param, boolean defValue) {
        return context.getCommandParameter().getBooleanParameter(param, defValue);
    }

    /**
     * Evaluates, if the failure is forced by parameter setting
     * @param command The multi-object command to be executed
     * @param parameterName The name of the fail parameter
     * @return <code>true</code> in cases where a failure must be forced, otherwise <code>false</code>.
     */
    protected boolean mustFail(Command command, String parameterName) {
        // A forced failure is off unless the parameter is true. Without a companion "<name>#"
        // parameter it applies to every object. With one, it applies only to the listed indices:
        // "name#" = "1, 3" fails only where the execution status index is 1 or 3. Indices are
        // compared as decimal strings, so " 3" or "03" would not match unless parseString trims
        // them.
        if (false == command.getParameter().getBooleanParameter(parameterName, false)) {
            return false;
        }
        if (!command.getParameter().hasParameter(parameterName + "#")) {
            return true;
        }
        String failIndex = command.getParameter().getParameter(parameterName + "#", ""); 
        List<String> indices = Arrays.asList(StringUtils.parseString(failIndex, ", "));
        // This relies on the execution status having been created, which performMultipleAction
        // does before any partial command runs.
        String actualIndex = Integer.toString(getExecutionStatus().getIndex()); 
        return (indices.contains(actualIndex));
    }

    /**
     * Returns description of the whole multiple object execution. 
     * E.g. could be used to set the description as display of commands.
     * @return the description of multiple object command execution.
     */
    protected String getDisplay() {
        return display;
    }
    
    /**
     * Returns the most recent failure of a partial command.
     * @return The last failure, or <code>null</code> if none occurred.
     */
    protected FailedException getLastFailure() {
        return lastFailure;
    }

    /**
     * Flag indicating that last partial execution was 'Apply' executed.
     * @return <code>true</code> in cases partial execution was 'Apply' executed, otherwise <code>false</code>.
     */
    protected boolean isLastExecutionApplied() {
        return lastExecutionApplied;
    }
    
    /**
     * Set flag indicating that last partial execution was 'Apply' executed.
     * @param applied <code>true</code> in cases partial execution was 'Apply' executed, otherwise <code>false</code>.
     */
    protected void setLastExecutionApplied(boolean applied) {
        lastExecutionApplied = applied;
    }
    
    /**
     * Flag indicating that execution for first handle failed.
     * @return <code>true</code> in cases execution for first handle failed, <code>false</code> otherwise.
     */
    protected boolean isFailedBeforeFirstExecution() {
        return failedBeforeFirstExecution;
    }

    /**
     * Checks if displaying the dialog failed.
     * @return <code>true</code> in case dialog could not be displayed, otherwise <code>false</code>.
     */
    protected boolean isFailedInDisplayDialog() {
        return failedInDisplayDialog;
    }
    
    /**
     * Set flag indicating that execution for first handle failed.
     * @param failed <code>true</code> in cases execution for first handle failed, <code>false</code> otherwise.
     */
    protected void setFailedBeforeFirstExecution(boolean failed) {
        failedBeforeFirstExecution = failed;
    }
    
    /**
     * Checks if apply buttons must be disabled
     * @return <code>true</code> if apply buttons must be disabled, otherwise <code>false</code>
     */
    protected boolean isApplyDisabled() {
        return applyDisabled;
    }

    /**
     * Sets apply buttons to be disabled
     * @param disabled <code>true</code> to force apply buttons to be disabled, otherwise <code>false</code>
     */
    protected void setApplyDisabled(boolean disabled) {
        applyDisabled = disabled;
    }
    
    /**
     * Returns flag indicating that a dialog is already displayed.
     * @return True if a dialog is already displayed.
     */
    protected  boolean isDialogDisplayed() {
        return dialogDisplayed;
    }

    /**
     * Sets flag indicating that a dialog is already displayed.
     * @param dialogDisplayed Value to set.
     */
    protected void setDialogDisplayed(boolean dialogDisplayed) {
        this.dialogDisplayed = dialogDisplayed;
    }
    
    /**
     * Returns flag indicating that the command has been aborted by an abort request from outside.
     * @return True if abort has been issued outside.
     */
    protected boolean isAbortedExternal() {
        return abortedExternal;
    }
    
    /**
     * Sets flag indicating that the command has been aborted by an abort request from outside.
     * @param flag Value to set.
     */
    protected void setAbortedExternal(boolean flag) {
        abortedExternal = flag;
    }
    /**
     * Returns flag indicating that a cancel applies to all objects.
     * @return True if a cancel applies to all objects.
     */
    protected boolean isCancelForAll() {
        return cancelForAll;
    }
    
    /**
     * Returns flag indicating that exactly one dialog to be filled out for all must be displayed.
     * @return <code>true</code> flag indicating that exactly one dialog to be filled out for all must be displayed.
     * @see #setForAllApplied(boolean)
     */
    public boolean isSingleDialogForAll() {
        return singleDialogForAll;
    }
    
    /**
     * Returns all handles selected to apply the command on.
     * @return The array of source handles of the root command.
     */
    public EntityHandle[] getAllHandles() {
        return rootCommand.getParameter().getSourceHandles();
    }
    
    /**
     * Returns flag indicating that final result should be displayed in summary form.
     * @return True if for each object a status has to be entered.
     */
    protected boolean isResultSummary() {
        return resultSummary;
    }
    
    /**
     * Returns flag indicating that no interaction with user is required.
     * @return True if no interaction is detected
     */
    protected boolean isNonInteractive() {
        return nonInteractive;
    }
    
    /**
     * Returns flag indicating that for all failures local result display should be done and automated next should be invoked.
     * @return True if for each object a status has to be entered.
     */
    protected boolean isFailForAll() {
        return failForAll;
    }
    
    
    /**
     * Returns flag indicating that standard output for partial commands should be suppressed.
     * @return true if the standard output should be suppressed and false otherwise.
     */
    protected boolean isSuppressStandardOutput() {
        return suppressStandardOutput;
    }
    
    /**
     * Returns flag indicating that the execution has been canceled.
     * @return True if the execution has been canceled.
     */
    protected boolean isCanceled() {
        return canceled;
    }
    
    /**
     * Sets flag indicating that the execution has been canceled.
     * @param flag Value to set.
     */
    protected void setCanceled(boolean flag) {
        canceled = flag;
    }
    
    /**
     * Returns flag indicating that additional forAll has been applied
     * @return True if it is applied the current selection.
     */
    protected boolean isForAllApplied() {
        return forAllApplied;
    }
    
    /**
     * Sets flag indicating that it is applied the current selection.
     * @param flag Value to set.
     */
    protected void setForAllApplied(boolean flag) {
        forAllApplied = flag;
    }
    

    /**
     * Sets the current execution status.
     * @param status Value to set.
     */
    protected void setExecutionStatus(ExecutionStatus status) {
        executionStatus = status;
    }
    
    /**
     * Increments index and sets current entity.
     */
    protected void next() {
        executionStatus.next();
    }

    /**
     * Decrements index and sets current entity.
     */
    protected void previous() {
        executionStatus.previous();
    }

    /**
     * Sets last Dialog used by ExecutionStrategy
     * @param dialog
     */
    protected void setLastDialog(Dialog dialog) {
        executionStatus.setLastDialog(dialog);
    }
    
    /**
     * Displays a message with progress.
     * @param handle  The handle we are processing a command on.
     * @param count   Number of records to be precessed (valid if greater than 1).
     * @param nr      Index of current record to be processed (1-based).
     */
    protected void showProgressCount(EntityHandle handle, int count, int nr) {
        if (!isShowProgress()) {
            return;
        }
        if (handle == null) {
            // Without a handle there is no entity to name, so only the record number is shown and
            // count is ignored.
            String s = Translations.get("command.processing", "", Integer.toString(nr));
            Application.instance().getStatusContext().info(Translations.get("command.message", getDisplay(), s));
        } else {
            Entity entity = handle.getEntity();
            // A single record shows no counter. For example, nr 2 of count 5 gives "2/5".
            String number = ((count == 1) ? "" : nr + "/" + count);
            String s = Translations.get("command.processing", number, entity.getDisplay());
            Application.instance().getStatusContext().info(Translations.get("command.message", getDisplay(), s));
        }
    }
    
    /**
     * Flag indicating that progress should be shown during the execution of this command.
     * @return <code>true</code> if progress should be displayed during the execution, otherwise <code>false</code>.
     */
    protected boolean isShowProgress() {
        return showProgress;
    }
    
    public IExecutionStatus getExecutionStatus() {
        return executionStatus;
    }
    
    /**
     * Configures strategy
     * @param context CommandContext to optionally set parameter for multi-object execution.
     * @throws CfgException 
     */
    public void configure(CommandContext context) throws CfgException {
        // singleDialogForAll is read first because, when true, it forces okForAll and cancelForAll
        // on and ignores their own parameters. Every flag defaults to its current field value, so
        // a parameter that is absent keeps the earlier setting.
        singleDialogForAll = is(context, "singleDialogForAll", singleDialogForAll);
        if(singleDialogForAll) {
            okForAll = true;
            cancelForAll = true;
        } else {
            okForAll = is(context, "okForAll", okForAll);
            cancelForAll = is(context, "cancelForAll", cancelForAll);
        }
        failForAll = is(context, "failForAll", failForAll);
        nonInteractive = is(context, "noninteractive", nonInteractive);
        enableCommands = is(context, "enableCommands", enableCommands);
        showProgress = is(context, "showProgress", showProgress);
        resultSummary = is(context, "resultSummary", resultSummary);
        suppressStandardOutput = is(context, "suppressStandardOutput", suppressStandardOutput);
    }
    
    /**
     * @see IExecutionStrategy#isShowWaitCursor(IMultiObjectExecutable, CommandContext, String)
     */
    public boolean isShowWaitCursor(IMultiObjectExecutable executable, CommandContext context, String action) {
        // For a multi-selection or a non-partial command, the wait cursor depends only on whether
        // the context is non-interactive.
        if (CommandTools.isMultiSelection(context) || !executable.isPartialCommand()) {
            return context.isNonInteractive();
        }
        /* For partial commands the executable decides first. */
        if (!executable.isShowWaitCursor(context, action, context.getEntityHandle())) {
            return false;
        }
        /* Otherwise the command parameter decides, defaulting to whether forAll has been applied */
        return context.getCommandParameter().getBooleanParameter(".execution.waitcursor.", isForAllApplied());
    }

    /**
     * Validates and executes action for specified command.
     * @param executable Executable the command will apply on.
     * @param command The command to be executed as a multi-object command.
     * @param context The command's context.
     * @throws CommandException Something gone wrong.
     */
    public void performMultipleAction(IMultiObjectExecutable executable, Command command, CommandContext context) throws CommandException  {
        // rootCommand must be set before anything calls getAllHandles or getRootCommand.
        rootCommand = command;
        MultiObjectResult summaryFrame = new MultiObjectResult();
        display = command.getConfiguration().getLogDisplay(); 
        if (log.isDebugEnabled()) {
            log.debug("=========> ::: " + executable + " ::: " + this);
            log.debug("initAction ::: " + getExecutionContext());
            log.debug("selection  ::: " + command.getParameter().getSelection());
            log.debug("=========> ::: " + command + " ::: " + context.getCommandParameter());
        }
        setApplyDisabled(CommandTools.applyButtonsDisabled(context.getCommandParameter()));
        // The execution status is created before preProcess because preProcess receives it, and
        // next, previous, setLastDialog and mustFail all dereference it.
        setExecutionStatus(createExecutionStatus(executable, command, context));
        executable.preProcess(command, context, getExecutionStatus());
        // preProcess may stop the context. In that case nothing is executed, and postProcess,
        // finish and cleanup are not called.
        if (!context.isRunning()) {
            return;
        }
        doExecute(executable, command, context, summaryFrame);
        // Enabling commands happens outside the try, so an exception thrown by doExecute skips it
        // and everything after it.
        if (enableCommands) {
            CommandFactory.getInstance().enableCommands(SelectionContext.getInstance().getSelection());
        }
        // The finally block only logs. An exception from postProcess or finish skips cleanup.
        try {
            executable.postProcess(command, context, summaryFrame);
            finish(context, summaryFrame);
            executable.cleanup(command);
        } finally {
            if (log.isDebugEnabled()) {
                log.debug("<========= ::: " + executable + " ::: " + this);
                log.debug("initAction ::: " + getExecutionContext());
                log.debug("<========= ::: " + command + " ::: " + context.getCommandParameter() + "\n---------------------------------------------------------------------------\n" + summaryFrame + "\n---------------------------------------------------------------------------");
            }
        }
    }

    /**
     * Processes the cancellation request of a single-object command.
     * @param executable  The multi-object executable this multi-object command is based upon.
     * @param command     The multi-object command being cancelled.
     * @param context     Context object passed to all executable methods.
     * @param abort       Flag indicating that the command has been aborted
     */
    public void cancelMultipleAction(IMultiObjectExecutable executable, Command command, CommandContext context, boolean abort) {
        // Only the partial command that is currently running is aborted. The abort flag is not
        // used here.
        if (currentPartialCommand != null) {
            currentPartialCommand.getCommandContext().commandAbortExternal();
        }
    }
    
    /**
     * Start command execution.
     * @param executable  The multi-object executable this multi-object command is based upon.
     * @param partialCommand     The multi-object command being executed.
     * @param partialContext     Context object passed to all executable methods.
     * @throws CommandException any command execution failure.
     */
    public void performAction(IMultiObjectExecutable executable, final Command partialCommand, final CommandContext partialContext) throws CommandException {
        final EntityHandle handle = partialContext.getEntityHandle();
        executable.preProcess(partialCommand, partialContext, handle);
        // A cancel by this strategy or by the partial context is routed to cancel handling with
        // cancelForAll, so a strategy-wide cancel also covers the remaining objects.
        if (!isCanceled() && !partialContext.isCanceled()) {
            // Apply buttons are disabled only when forAll is not applied. With forAll the partial
            // command has been made non-interactive in createPartialCommand.
            if (isForAllApplied()) {
                displayDialog(executable, partialCommand, partialContext, handle);
            } else {
                displayDialog(executable, partialCommand, partialContext, handle);
                disableApplyButtonsIfNecessary(partialContext);
            }
        } else {
            cancelButtonPressed(executable, partialCommand, partialContext, cancelForAll, false);
        }
    }

    /**
     * Displays the dialog of the partial command, prefilled with the modified values of the last dialog.
     * @param executable  The multi-object executable this multi-object command is based upon.
     * @param partialCommand     The multi-object command being executed.
     * @param partialContext     Context object passed to all executable methods.
     * @param handle The entity the command will be executed on.
     * @throws CommandException any command execution failure.
     */
    private void displayDialog(IMultiObjectExecutable executable, Command partialCommand, final CommandContext partialContext, EntityHandle handle) throws CommandException  {
        // This is reset for every dialog and set only on failure in an interactive context. The
        // exception is still rethrown.
        failedInDisplayDialog = false;
        Job job = partialContext.getJob();
        boolean showWaitCursor = executable.isShowWaitCursor(partialContext, partialCommand.getCommandKey().getCommandName(), handle);
        // The job's previous wait cursor setting is saved so the finally block can restore it.
        boolean currentShowWaitCursor = job.isShowWaitCursor();
        try {
            job.setShowWaitCursor(showWaitCursor);
            job.setBusy(true);
            Dialog  requestDialog = executionStatus.getLastDialog();
            if (requestDialog != null) {
                // The loop iterates over a copy because attributes are removed from the dialog's
                // own list. Only modified attributes survive, so the next dialog is prefilled with
                // just the values the user changed.
                ArrayList<Attribute> attributeList = new ArrayList<Attribute>(requestDialog.getAttributeList());
                for (Attribute attribute : attributeList) {
                    if (!attribute.isModified()) {
                        requestDialog.removeAttribute(attribute.getKey());
                    }
                }
            }
            if (executable.displayDialog(partialCommand, partialContext, handle, requestDialog)) {
                CommandTools.setModified(partialContext, requestDialog);
            }
        } catch (CommandException e) {
            if (!partialContext.isNonInteractive()) {
                failedInDisplayDialog = true;
            }
            throw e;
        } catch (RuntimeException e) {
            if (!partialContext.isNonInteractive()) {
                failedInDisplayDialog = true;
            }
            throw e;
        } finally {
            job.setBusy(false);
            job.setShowWaitCursor(currentShowWaitCursor);
        }
    }

    /**
     * Disables the apply buttons of the context's dialog form if apply is disabled.
     * @param partialContext
     */
    private void disableApplyButtonsIfNecessary(final CommandContext partialContext) {
        // This runs delayed on the Swing thread because it touches dialog form components.
        // isApplyDisabled is checked when the task runs, not when it is scheduled.
        Runnable r = new Runnable() {
            public void run() {
                DialogForm dialogForm = partialContext.getDialogForm();
                if (dialogForm != null  && isApplyDisabled()) {
                    List<IValueField> buttonFields = dialogForm.getDialogInfo().getButtonFields();
                    for (IValueField buttonField : buttonFields) {
                        String action = buttonField.getFieldComponent().getAction();
                        // Any button whose action starts with "apply" is made read-only.
                        if (action != null && action.startsWith("apply")) {
                            buttonField.setEditable(false);
                        }
                    }
                }
            }
        };
        SwingThreadRunner.invokeDelayed(r);
    }

    /**
     * Called by OK button.
     * @param executable  The multi-object executable this multi-object command is based upon.
     * @param command     The single-object command.
     * @param context     Command context to be passed to executable.
     * @param forAll      Flag indicating that this action applies for all entities of the selection.
     * @throws CommandException depending on execution.
     */
    public void okButtonPressed(IMultiObjectExecutable executable, Command command, CommandContext context, boolean forAll) throws CommandException {
        // With okForAll, every OK counts as forAll. The flag is never reset here, so it stays on
        // for the remaining objects.
        if (forAll || okForAll) {
            setForAllApplied(true);
        }
        execute(executable, command, context, false);
    }

    /**
     * Called by Cancel button.
     * @param executable  The multi-object executable this multi-object command is based upon.
     * @param command     The single-object command.
     * @param context     Command context to be passed to executable.
     * @param forAll      Flag indicating that this action applies for all entities of the selection.
     * @param abort       Flag indicating that the command has been aborted.
     */
    public void cancelButtonPressed(IMultiObjectExecutable executable, Command command, CommandContext context, boolean forAll, boolean abort) {
        executable.cancelAction(command, context, context.getEntityHandle());
        if (isCancelForAll(forAll)) {
            setCanceled(true);
        }
        context.commandCanceled();
    }

    /**
     * Checks if by provided argument <code>forAll</code> or implementation specific requirements the cancel applies to all.
     * @param forAll
     * @return <code>true</code> if the cancel applies to all objects.
     */
    abstract protected boolean isCancelForAll(boolean forAll);

    /**
     * Called by Apply button.
     * @param executable  The multi-object executable this multi-object command is based upon.
     * @param command     The single-object command.
     * @param context     Command context to be passed to executable.
     * @throws CommandException depending on execution.
     */
    public void applyButtonPressed(IMultiObjectExecutable executable, Command command, CommandContext context) throws CommandException {
        // When apply is disabled, the press only warns and the partial command is not executed.
        if (isApplyDisabled()) {
            Application.instance().getStatusContext().warning("Apply is disabled for this command");
            return;
        }
        if (okForAll) {
            setForAllApplied(true);
        }
        execute(executable, command, context, true);
    }

    /**
     * Returns dialog values from command context.
     * @param executable  The multi-object executable this multi-object command is based upon.
     * @param command     The single-object command.
     * @param context     Command context to be passed to executable.
     * @param createIfNull Flag indicating that if no dialog is found in the context it is created internally.
     * @param ignoreIfNull Flag indicating that a missing dialog is allowed instead of throwing an exception.
     * @return Dialog values.
     * @throws CommandException depending on execution.
     */
    public Dialog getDialog(IMultiObjectExecutable executable, Command command, CommandContext context, boolean createIfNull, boolean ignoreIfNull) throws CommandException {
        Dialog values = context.getDialogValues();
        if (values == null && createIfNull) {
            values = new Dialog();
        }
        // createIfNull takes precedence over ignoreIfNull. With both false, a missing dialog
        // throws.
        if (values == null && !ignoreIfNull) {
            throw new CommandException("missing dialog in context");
        }
        return values;
    }

    /**
     * Creates and executes the partial command for a single entity handle.
     * @param executable  The multi-object executable this multi-object command is based upon.
     * @param command The overall command.
     * @param context Command context to be passed to executable.
     * @param handle The entity handle the command will be executed on.
     * @param internalRepeat <code>true</code>, if it is the second or 'more' repeation and thus not targeted for display 
     * @throws CommandException depending on execution.
     * @return The single object result.
     */
    protected SingleObjectResult executePartialCommand(IMultiObjectExecutable executable, final Command command, final CommandContext context, EntityHandle handle, boolean internalRepeat) throws CommandException {
        SingleObjectResult singleObjectResult = new SingleObjectResult(handle);
        if (isAbortedExternal()) {
            singleObjectResult.setAborted();
        } else {
            Future future = null;
            currentPartialCommand = null;
            Command partialCommand = null;
            try { 
                // With a single dialog for all, once a dialog has been displayed the remaining
                // objects run with forAll applied, which makes their partial commands
                // non-interactive.
                if (dialogDisplayed && singleDialogForAll) {
                    setForAllApplied(true);
                }
                // The partial command is kept in currentPartialCommand so cancelMultipleAction can
                // abort it while it runs.
                partialCommand = currentPartialCommand = createPartialCommand(executable, command, context, handle, internalRepeat);
                future = partialCommand.execute();
                Object result = future.getValue();
                singleObjectResult = evaluateFuture(singleObjectResult, future, result);
            } catch (AbortException e) {
                singleObjectResult.setAborted(future);
                // An external abort also cancels the strategy, so the remaining objects are
                // treated as canceled.
                if (future.isAbortedExternal()) {
                    setAbortedExternal(true);
                    setCanceled(true);
                }
            } catch (FailedException e) {
                lastFailure = e;
                singleObjectResult.setFailed(future);
            } finally {
                if (partialCommand != null) {
                    ((IMultiObjectExecutable) partialCommand.getExecutable()).cleanup(partialCommand);
                }
            }
            CommandContext partialContext = partialCommand.getCommandContext();
            // Ask the executable for the dialog
            Dialog dialogValues = getDialogFromPartialCommand(executable, partialCommand, partialContext); 
            // The dialog is kept for the next object only after an Apply, a failure, or with
            // forAll applied. Otherwise the next object starts with a fresh dialog.
            setLastDialog(dialogValues);
            // Keep the dialog only if the last execution was applied, failed or forAll is applied
            if (!lastExecutionApplied && !singleObjectResult.isFailed() && !isForAllApplied()) {
                setLastDialog(null);
            }
            // After an external abort, the partial context's dialog is left open.
            if (!abortedExternal) {
                partialContext.closeDialog();
            }
        }
        return singleObjectResult;
    }
    
    /**
     * Determines dialog from partial executable context to be stored for reuse by root executable
     * @param executable Executable target executable to get and evaluate dialog
     * @param partialCommand partial command.
     * @param partialContext partial command context
     * @return dialog values.
     * @throws CommandException any command exception.
     */
    protected Dialog getDialogFromPartialCommand(IMultiObjectExecutable executable, Command partialCommand, CommandContext partialContext) throws CommandException {
        Dialog dialogValues = getDialog(executable, partialCommand, partialContext, false, true); 
        if (dialogValues != null) {
            return dialogValues; 
        }
        // This falls back to the "_lastDialog_" command parameter when the partial context holds
        // no dialog.
        return (Dialog) partialContext.getCommandParameter().getParameter("_lastDialog_");
    }
    
    /**
     * Creates new command for executable.
     * @param executable  The multi-object executable this multi-object command is based upon.
     * @param command The overall command.
     * @param context Command context to be passed to executable.
     * @param handle The entity handle the command will be executed on.
     * @param internalRepeat <code>true</code>, if it is the second or 'more' repeation and thus not targeted for display 
     * @return new command for executable.
     */
    private Command createPartialCommand(IMultiObjectExecutable executable, Command command, CommandContext context, EntityHandle handle, boolean internalRepeat) {
        Command partialCommand = executable.createSingleObjectCommand(command, context, handle);
        IMultiObjectExecutable partialExecutable = (IMultiObjectExecutable) partialCommand.getExecutable();
        partialExecutable.setPartialCommand(true);
        partialExecutable.init(this);
        // With forAll applied, the partial command runs without user interaction and shows the
        // wait cursor.
        if (isForAllApplied()) {
            partialCommand.getParameter().setBooleanParameter("noninteractive", true);
            partialCommand.getParameter().setBooleanParameter(".execution.waitcursor.", true);
        }
        // This default is always overwritten below, so the value from getDisplay(partialCommand)
        // is the one that takes effect.
        if (partialCommand.getConfiguration().getDisplay() == null) {
            partialCommand.getConfiguration().setDisplay(getDisplay());
        }
        if (isSuppressFormDisplay(partialCommand)) {
            partialCommand.getConfiguration().setForceShowFormDisabled(true);
        }
        if (lastExecutionApplied) {
            // After an Apply, form presets keep the user's modified values for the next object.
            partialCommand.getParameter().setParameter("_setFormPresetsWithKeepModified_", "true");
        }
        partialCommand.getConfiguration().setDisplay(getDisplay(partialCommand));
        partialCommand.getConfiguration().setCancelable(isCancelable(command));
        // Repeated runs of the same object never produce standard output, whatever the strategy
        // setting.
        partialCommand.getConfiguration().setSuppressStandardOutput(internalRepeat || isSuppressStandardOutputForPartialCommands());
        // Every partial command is set to abort on failure, independent of the root command's
        // parameter.
        partialCommand.getParameter().setBooleanParameter("abortOnFailure", true);
        return partialCommand;
    }

    /**
     * Executes the action of the partial command on the context's entity handle.
     * @param executable  The multi-object executable this multi-object command is based upon.
     * @param command     The single-object command being executed.
     * @param context     The single-object command's context.
     * @param apply       <code>true</code> for an 'Apply' execution, <code>false</code> for 'OK'.
     * @throws CommandException any command execution failure.
     */
    protected void execute(IMultiObjectExecutable executable, Command command, final CommandContext context, boolean apply) throws CommandException {
        // The Apply flag is recorded before the action runs so that executePartialCommand and
        // createPartialCommand read the value for this press. Reaching execution also clears
        // failedBeforeFirstExecution.
        setLastExecutionApplied(apply);
        setFailedBeforeFirstExecution(false);
        EntityHandle handle = context.getEntityHandle();
        boolean showWaitCursor = executable.isShowWaitCursor(context, command.getCommandKey().getCommandName(), handle);
        try {
            context.getJob().setShowWaitCursor(showWaitCursor);
            context.getJob().setBusy(true);
            executable.performAction(command, context, handle);
        } catch (ArgumentValidationFailed e) {
            // A validation failure is swallowed when the executable reports it as handled.
            // Otherwise it propagates after busy is reset.
            if (!executable.handleArgumentValidationFailed(context, e)) {
                throw e;
            }
        } finally {
            context.getJob().setBusy(false);
        }
    }

    /**
     * Returns the active execution flags as readable list.
     * @return additional info.
     */
    protected String getExecutionContext() {
        ArrayList<String> list = new ArrayList<String>();
        if (nonInteractive) {
            list.add("noninteractive");
        }
        if (suppressStandardOutput) {
            list.add("suppressStandardOutput");
        }
        if (okForAll) {
            list.add("okForAll");
        }
        if (cancelForAll) {
            list.add("cancelForAll");
        }
        if (singleDialogForAll) {
            list.add("singleDialogForAll");
        }
        if (showProgress) {
            list.add("showProgress");
        }
        if (resultSummary) {
            list.add("resultSummary");
        }
        if (enableCommands) {
            list.add("enableCommands");
        }
        return StringUtils.getReadableList(list, ", ");
    }

    /**
     * (Re)creates execution handler optimized either by interactive or by noninteractive execution.
     * @param executable
     *            The multi-object executable this multi-object command is based upon.
     * @param command
     *            The multi-object command being executed.
     * @param context
     *            Context object passed to all executable methods.
     */
    protected abstract ExecutionStatus createExecutionStatus(IMultiObjectExecutable executable, Command command, CommandContext context);

    /**
     * Indicates if the invocation is done from a single object command.
     * @return <code>true</code> if commands should be executed one handle by one without reference to following, otherwise <code>false</code>.
     */
    protected abstract boolean isSingleObjectInvocation();

    /**
     * Performs command handling or single/multi object action assuming that the first dialog to display have been already displayed and attributes to be viewed are prepared.
     * @param executable  The multi-object executable this multi-object command is based upon.
     * @param command The overall command.
     * @param context Command context to be passed to executable.
     * @param summaryFrame Result frame to hand over properly execution result of single object partial commands.
     * @throws CommandException depending on execution.
     */
    protected abstract void doExecute(IMultiObjectExecutable executable, Command command, CommandContext context, MultiObjectResult summaryFrame) throws CommandException;

    /**
     * Disables apply and disables the apply buttons of the context's dialog form.
     * @param context The command context whose dialog form is affected.
     */
    public void disableApply(CommandContext context) {
        // The flag is set before the delayed task runs, so the task sees apply as disabled.
        applyDisabled = true;
        disableApplyButtonsIfNecessary(context);
    }

    /**
     * Returns the root multi-object command.
     * @return The root command.
     */
    public Command getRootCommand() {
        return rootCommand;
    }

    /**
     * Root multi-object command.
     */
    Command rootCommand;

    /**
     * Description of the whole multiple object execution. 
     * E.g. could be used to set the description as display of commands.
     */
    private String display;

    /**
     * Flag indicating that no interaction with user is required.
     */
    private boolean nonInteractive = false;
    /**
     * Flag indicating that exactly one dialog is displayed for all partial commands.
     */
    private boolean singleDialogForAll = false;

    /**
     * Flag indicating that all simple actions should apply for all.
     * Set if <code>singleDialogForAll</code> is <code>true</code> or 
     * <code>okForAll</code> is given
     * @see #singleDialogForAll
     * @see #forAllApplied
     */
    private boolean okForAll = false;

    /**
     * Flag indicating that a cancel applies to all objects.
     */
    private boolean cancelForAll = false;

    /**
     * Flag indicating that for all failures local result display should be done and automated next should be invoked.
     */
    private boolean failForAll = false;

    /**
     * Flag indicating that commands should be enabled after execution.
     */
    private boolean enableCommands = true;
    /**
     * Flag indicating that progress should be shown.
     */
    private boolean showProgress = true;

    /**
     * Flag indicating that final result should be displayed in summary form.
     */
    private boolean resultSummary = true;

    /**
     * Flag indicating that summary should not consider standard output.
     */
    private boolean suppressStandardOutput = true; 

    /**
     * Flag indicating that it is applied the current selection.
     */
    private boolean forAllApplied = false;

    /**
     * Flag indicating that a dialog is already displayed
     */
    private boolean dialogDisplayed = false;

    /**
     * Flag indicating that the execution has been canceled.
     */
    private boolean canceled = false;
    /**
     * Flag indicating that the command has been aborted by an abort request from outside.
     */
    private boolean abortedExternal = false;
    /**
     * Flag indicating if all apply buttons have to be disabled or not.
     */
    private boolean applyDisabled = false;
    /**
     * Should be set to true only on failed execution for the first entity on which the execution was performed.
     * This flag is used for error display, as a failed execution for a first entity renders the whole execution context invalid.
     */
    private boolean failedBeforeFirstExecution = true;
    
    /**
     * Flag indicating that dialog could not be displayed because of some input error.
     */
    private boolean failedInDisplayDialog = false;

    /**
     * Should be set to true only if the last execution of a partial command was applied.
     */
    private boolean lastExecutionApplied = false;
    
    /**
     * Command of current running partial command.
     */
    private Command currentPartialCommand;
    
    /**
     * Most actual command failure.
     */
    private FailedException lastFailure;
}
