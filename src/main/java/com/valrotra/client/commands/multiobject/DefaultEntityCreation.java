/*
 * Repeats a creating command round after round, running the partial command with no target object
 * each time. A round counts as successful only when its result is an EntityHandle; evaluateFuture
 * then sets objectCreated. Within one round, doExecuteUntilCreation retries until an object is
 * created or hasNext says to stop. doExecute starts a new round while hasNext allows and the last
 * execution was applied. Once the status index is above 1, the form may be skipped, clear is set
 * to false and the display text shows the index. finish reports failure, external abort, cancel or
 * success to the parent context, and can return the created handles as an array.
 */
package com.valrotra.client.commands.multiobject;

import com.valrotra.client.Application;
import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.translator.Translations;

import org.apache.log4j.Logger;

/**
 * Executes one single action. If the user confirms the result is an {@link EntityHandle},
 * another execution is started. It suppresses the dialog if the last execution was confirmed.
 */
public class DefaultEntityCreation 
extends 
	AbstractExecutionStrategy 
implements 
	IExecutionStrategy
{
	private static Logger log = Logger.getLogger(DefaultEntityCreation.class);
	
	/**
	 * Parameter read in doExecute; when it is true, finish returns an EntityHandle[] of all
	 * created objects instead of the global result.
	 */
	public static final String RETURN_AS_ARRAY_PARAMETER = "returnAsArray";
	
	/**
	 * Never reset here. After the first creation, only failure before the first execution, cancel,
	 * external abort or single-object invocation stop further rounds.
	 */
	private boolean objectCreated;
	private boolean returnAsArray = false;

	//
	// Process
	//
	
	/**
	 * Returns <code>true</code> if a next execution should take place.
	 * Obviously, this depends on the results of former executions.
	 * This process imitates a do-until loop. 
	 */
	private boolean hasNext() { 
		// Example: in single-object invocation (apply disabled), once one object exists, every
		// earlier check passes and the last line returns !true || !true = false, so the process
		// ends.
		if (isFailedBeforeFirstExecution()) {
			return false;
		} else if (isCanceled() || isAbortedExternal()) {	
			return false;
		} else if (!objectCreated && isNonInteractive()) {
			return false;
		} else if (!objectCreated && isFailForAll()) {
			return false;
		}
		return !objectCreated || !isSingleObjectInvocation();
	}
	
	private boolean hasNextWithApply() {
		if (!hasNext()) {
			return false;
		}
		// Starting another round after a creation also requires the last execution to have been
		// applied.
		return isLastExecutionApplied();
	}
	
	@Override
	protected ExecutionStatus createExecutionStatus(IMultiObjectExecutable executable, Command command, CommandContext context) {
		// The status starts with length 0.
		return new ExecutionStatus(executable, 0);
	}
	
	@Override
	protected boolean isSingleObjectInvocation() {
		// true if apply is disabled, so that the single object invocation is possible
		return isApplyDisabled();
	}

	@Override
	protected void doExecute(
			IMultiObjectExecutable multiObjectCommand, 
			Command parentCommand,
			CommandContext parentContext, 
			MultiObjectResult result) 
	throws 
		CommandException 
	{
		// Reads the parameter using the field's current value (initially false) as the default.
		returnAsArray = is(parentContext, RETURN_AS_ARRAY_PARAMETER, returnAsArray); 
		
		// next() runs here and again after each stored result; it advances the status index read
		// by execute, isSuppressFormDisplay and getDisplay.
		next();		
		do {
			showProgressCount(null, getExecutionStatus().getLength(), getExecutionStatus().getIndex());
			
			SingleObjectResult oneResult = doExecuteUntilCreation(
					multiObjectCommand,
					parentCommand, 
					parentContext);
			
			// A round that ends without an object stops the whole process without adding a result.
			if (oneResult.getObject() == null) {
				return;
			}
			
			result.add(oneResult);
			next();
		} while (hasNextWithApply());
	}
	
	protected SingleObjectResult doExecuteUntilCreation(
			IMultiObjectExecutable multiObjectCommand,
			Command parentCommand, 
			CommandContext parentContext)
	throws 
		CommandException
	{
		do {
			// Passes null as the target object because the object is being created; any result
			// object is reported as progress, even when nothing was created.
			SingleObjectResult result = executePartialCommand(
					multiObjectCommand,
					parentCommand, 
					parentContext,
					null,
					false);
			
			if (result.getResultObject() != null) {
				parentContext.commandProgress(result.getResultObject());
			}
			if (result != null && result.getObject() != null) {
				return result;
			}
		} while (hasNext());
		
		// A result with a null object tells doExecute to stop.
		return new SingleObjectResult(null); // no object created
	}

	@Override
	protected boolean isCancelForAll(boolean forAll) {
		// A cancel always counts as for all.
		return true;
	}
	
	@Override
	protected SingleObjectResult evaluateFuture(SingleObjectResult singleObjectResult, Future future, Object result) {
		// Only an EntityHandle result counts as a created object and sets objectCreated; any other
		// value marks the round as failed.
		if (result instanceof EntityHandle) {
			EntityHandle object = (EntityHandle) result;
			singleObjectResult = new SingleObjectResult(object);
			this.objectCreated = true;
			singleObjectResult.setFinished(future, result);
		} else {
			singleObjectResult.setFailed(future, result);
		}
		
		return singleObjectResult;
	}
	
	@Override
	protected void execute(
			IMultiObjectExecutable executable, 
			Command command, 
			final CommandContext context, 
			boolean isApply) 
	throws
		CommandException 
	{
		// Once the index is above 1, clear is set to false.
		if (getExecutionStatus().getIndex() > 1) {
			context.getCommandParameter().setParameter("clear", "false");
		}
		// On Apply, a true or absent hideEnclosingFloatingView is switched to false before the
		// inherited execution.
		if (context.getCommandParameter().getBooleanParameter("hideEnclosingFloatingView", true) &&
			isApply) {
			context.getCommandParameter().setBooleanParameter("hideEnclosingFloatingView", false);
		}
		super.execute(
				executable, 
				command, 
				context, 
				isApply);
	}
	
	@Override
	protected boolean isSuppressFormDisplay(Command subCommand) {
		// Once the index is above 1, the form is skipped unless the sub-command's context asks to
		// return to the form view.
		return getExecutionStatus().getIndex() > 1 && !CommandTools.isReturnToFormView(subCommand.getCommandContext());
	}

	@Override
	protected boolean isAbortOnFailure(Command command) {
		return true;
	}

	@Override
	protected boolean isCancelable(Command command) {
		return true;
	}

	@Override
	protected String getDisplay(Command command) {
		// Example: a command whose display is "Create" shows "Create (3)" when the status index is
		// 3.
		return command.getConfiguration().getDisplay() + " (" +
				getExecutionStatus().getIndex() + ")";
	}
	
	@Override
	protected boolean isShowProgress() {
		return false;
	}
	
	@Override
	protected boolean isSuppressStandardOutputForPartialCommands() {
		return isApplyDisabled() || isSuppressStandardOutput();
	}
	
	@Override
	protected void finish(
			CommandContext parentContext,
			MultiObjectResult result) 
	throws
		CommandException 
	{
		// A failure before the first execution goes to the parent as the last failure's cause,
		// unless the user canceled or the command was aborted.
		if (isFailedBeforeFirstExecution() && !isCanceled() && !isAbortedExternal()) {
			
			parentContext.commandFailed(getLastFailure().getCause());
			return;
		}
		
		int successful = result.getSuccessful();
		
		if (isAbortedExternal()) {
			// After an external abort, a summary is set only if at least one object was created
			// and result summaries are enabled.
			if (successful != 0 && isResultSummary()) {
				parentContext.setResultMessage(getResultMessage("command.aborted", result));
			}
			parentContext.commandAbortExternal();
			return;
		}
		
		if (isCanceled() && successful == 0) {
			parentContext.commandCanceled();
			return;
		}
		
		// Exactly one creation in single-object mode with suppressed standard output gets a short
		// OK message, and only when the application shows progress messages.
		if (successful == 1 && isSingleObjectInvocation() && isResultSummary() &&
		    parentContext.getCommandConfiguration().isSuppressStandardOutput() && Application.showProgressMessage()) {
			
			parentContext.setResultMessage(Translations.get("command.ok", getDisplay()));
		}
		
		// show result summary
		if (successful > 1 && isResultSummary()) {
			// More than one creation gets a summary with the count.
			parentContext.setResultMessage(getResultMessage("command.ok", result));
		}
		
		if (returnAsArray) {
			SingleObjectResult[] results = result.getSuccessfulResults();
			EntityHandle[] objects = new EntityHandle[results.length];
			for (int i = 0; i < results.length; i++) {
				objects[i] = results[i].getObject();
			}
			// the result consists of the created objects
			parentContext.commandFinished(objects);			
		} else {
			parentContext.commandFinished(CommandTools.getGlobalResult(result));			
		}
	}
	
	private String getResultMessage(String key, MultiObjectResult result) {
		int successful = result.getSuccessful();
		// Example: with 3 created objects, the message is the translated command.ok text, followed
		// by the command.multiobject.created text for "3" in parentheses.
		return 
			Translations.get(key, getDisplay()) + " (" + 
			Translations.get("command.multiobject.created", successful + "") + ")";				
	}
}
