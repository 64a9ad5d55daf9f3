/*
 * Runs a multi-object command once for each entity handle and reduces the per-handle outcomes to
 * one final status and message on the context. performMultipleAction lets the executable reorder
 * and confirm the handles, stores them in a field, then hands control to the superclass, which
 * calls back into createExecutionStatus, doExecute and finish. doExecute walks the handles and,
 * for each one, either executes a partial command or copies the previous failed outcome; it may
 * step back so that a failed handle runs again. finish picks warning, error, external abort,
 * cancel or success from the counts in MultiObjectResult, and uses a separate path when exactly
 * one handle was confirmed. createExecutionStatus, isSingleObjectInvocation and getAllHandles read
 * the handles field, so they depend on performMultipleAction having set it.
 */
package com.valrotra.client.commands.multiobject;

import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.ServerLogEntry;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.translator.Translations;

import java.util.Vector;

import org.apache.log4j.Logger;

public class DefaultExecution extends AbstractExecutionStrategy implements IExecutionStrategy
{
	private static Logger log = Logger.getLogger(DefaultExecution.class);

	/**
	 * Holds the handles after ordering and confirmation; it is not null once performMultipleAction
	 * has run, because a null confirmation is replaced by an empty array.
	 */
	private EntityHandle[] handles;
	/**
	 * Becomes true after a retry or after a fail-for-all failure; once set, isShowProgress returns
	 * false, and no shown code resets it.
	 */
	private boolean noMoreProgress = false;

	public static final String FAIL_IF_ALL_PARTIAL_COMMANDS_FAIL_PARAMETER = "failIfAllPartialCommandsFail";

	/**
	 * Read from the context at the start of doExecute. When true, a run with failures and at least
	 * one success finishes with a warning instead of failing.
	 */
	private boolean failIfAllPartialCommandsFail = false;

	@Override
   public void performMultipleAction(IMultiObjectExecutable executable, Command command, CommandContext context)
	throws CommandException
	{
		// Ordering comes first, so the confirmation step receives the handles in execution order
		// and may return a subset of them.
		handles = executable.getExecutionOrder(command, context,context.getEntityHandles());
		handles = executable.getConfirmation(command, context, handles);
		// A null confirmation means nothing runs; the empty array later makes doExecute cancel the
		// command.
		if(handles == null)
		{
			handles = new EntityHandle[0];
		}
		super.performMultipleAction(executable, command, context);
	}

	@Override
	protected ExecutionStatus createExecutionStatus(IMultiObjectExecutable executable, Command command, CommandContext context)
	{
		return new ExecutionStatus(executable, handles.length);
	}

	@Override
	protected boolean isSingleObjectInvocation()
	{
		return handles.length == 1;
	}

	@Override
	protected void doExecute(IMultiObjectExecutable executable, Command command, CommandContext context, MultiObjectResult multiObjectResult) throws CommandException
	{
		// The field's current value serves as the default, so a missing parameter leaves it false
		// on the first run.
		failIfAllPartialCommandsFail = is(context, FAIL_IF_ALL_PARTIAL_COMMANDS_FAIL_PARAMETER, failIfAllPartialCommandsFail);

		// Nothing was confirmed, so the command is cancelled instead of being reported as an empty
		// success.
		if(handles.length == 0)
		{
			context.commandCanceled();
			return;
		}
		// repeated tells executePartialCommand that this attempt retries the same handle;
		// noMoreProgressAlreadySet remembers that fail-for-all has taken effect.
		boolean repeated = false;
		boolean noMoreProgressAlreadySet = false;
		for(int index = 0;index < handles.length;index++)
		{
			if(isDialogDisplayed() && isSingleDialogForAll())
			{
				setForAllApplied(true);
			}
			next();
			EntityHandle handle = handles[index];
			showProgressCount(handle, getExecutionStatus().getLength(), getExecutionStatus().getIndex());
			SingleObjectResult result;
			// From the second handle on, once fail-for-all was applied and the previous result
			// failed, the handle is not run and gets a copy of that failed state. Example: with
			// handles A, B and C, where A fails and fail-for-all is applied, three failed results
			// are recorded but only A ran, since B copies A and C copies B.
			if(index != 0 && isFailForAll() && multiObjectResult.getLastResult().isFailed() && isForAllApplied())
			{
				// only in this case do we not execute the partial command
				result = new SingleObjectResult(handle);
				result.copyState(multiObjectResult.getLastResult());
				multiObjectResult.add(result);
			}
			else
			{
				result = executePartialCommand(executable, command, context, handle, repeated);
				if(noMoreProgressAlreadySet)
				{
					noMoreProgress = noMoreProgressAlreadySet;
				}
				// Cleared so that only the attempt right after a failure is marked as a retry.
				repeated = false;
				if(result.isFailed())
				{
					// A failed handle is retried only when the executable allows it, the run is
					// interactive, and the failure did not come from the display dialog.
					if(executable.isRepeatOnFailure(context))
					{
						if(context.isNonInteractive())
						{
							log.debug("partial command failed but will not be repeated (noninteractive)");
						}
						else if(isFailedInDisplayDialog())
						{
							log.debug("partial command failed but will not be repeated (failed in display dialog)");
						}
						else
						{
							log.debug("partial command failed but will be repeated");
							repeated = true;
							// previous() and index-- cancel out the coming next() and the loop
							// increment, so the same handle runs again.
							previous();
							index--;
						}
					}
					else
					{
						log.debug("partial command failed but will not be repeated (not allowed)");
					}
				}
				// A failed attempt that will be retried is not added, because
				// MultiObjectResult.add throws on a second result for the same handle.
				if(!repeated)
				{
					multiObjectResult.add(result);
				}
				else
				{
					noMoreProgress = true;
				}
			}
			// Checked after every handle, including copied ones, so progress stays hidden for the
			// rest of the run.
			if(isFailForAll() && multiObjectResult.getLastResult().isFailed() && isForAllApplied())
			{
				noMoreProgress = true;
				noMoreProgressAlreadySet = true;
			}
		}
	}

	@Override
	protected boolean isShowProgress()
	{
		if(!super.isShowProgress())
		{
			return false;
		}
		return !noMoreProgress;
	}

	@Override
	protected boolean isCancelForAll(boolean forAll)
	{
		// A cancel-for-all passed in by the caller and one chosen earlier both count.
		return forAll || isCancelForAll();
	}

	@Override
	protected SingleObjectResult evaluateFuture(SingleObjectResult singleObjectResult, Future future, Object result)
	{
		// Marks the result as finished with the given object; initFrom throws if the future is
		// still running or the result was already set.
		singleObjectResult.setFinished(future, result);
		return singleObjectResult;
	}

	@Override
	protected boolean isSuppressFormDisplay(Command command)
	{
		return false;
	}

	@Override
	protected boolean isAbortOnFailure(Command command)
	{
		return false;
	}

	@Override
	protected boolean isCancelable(Command command)
	{
		return command.getConfiguration().isCancelable();
	}

	@Override
	protected String getDisplay(Command command)
	{
		// Example: a command displayed as Delete, at the second of five handles, shows as Delete
		// (2/5).
		return command.getConfiguration().getDisplay() + " (" + getExecutionStatus().getIndex() + "/" + getExecutionStatus().getLength() + ")";
	}

	@Override
	protected boolean isSuppressStandardOutputForPartialCommands()
	{
		return true;
	}

	@Override
	protected void finish(CommandContext context, MultiObjectResult result) throws CommandException
	{
		if(isSingleObjectInvocation())
		{
			finishForSingleObjectInvocation(context, result);
			return;
		}
		String message = getResultMessage(result);
		// Failures take precedence over an external abort, which takes precedence over a cancel.
		// Example: 2 successes and 1 failure give a WARNING with the global result when the
		// parameter is true, and an ERROR with commandFailed when it is false.
		if(result.getFailed() != 0)
		{
			if(failIfAllPartialCommandsFail && result.getSuccessful() > 0)
			{
				setResultMessage(context, result, ServerLogEntry.Status.WARNING, message);
				context.commandFinished(CommandTools.getGlobalResult(result));
			}
			else
			{
				setResultMessage(context, result, ServerLogEntry.Status.ERROR, message);
				context.commandFailed(null);
			}
		}
		else if(isAbortedExternal())
		{
			setResultMessage(context, result, ServerLogEntry.Status.INFO, message);
			context.commandAbortExternal();
		}
		else if(result.getSuccessful() == 0)
		{
			setResultMessage(context, result, ServerLogEntry.Status.INFO, message);
			context.commandCanceled();
		}
		else
		{
			setResultMessage(context, result, ServerLogEntry.Status.INFO, message);
			context.commandFinished(CommandTools.getGlobalResult(result));
		}
	}

	private void setResultMessage(CommandContext context, MultiObjectResult result, ServerLogEntry.Status level, String message)
	{
		// For homogeneous results a message is set only when standard output is suppressed and a
		// summary is wanted, with details only when something failed; mixed results always get
		// details when a summary is wanted.
		if(result.isHomogenous())
		{
			if(context.getCommandConfiguration().isSuppressStandardOutput())
			{
				if(isResultSummary())
				{
					context.setResultMessage(level, message, result.getFailed() != 0 ? getResultDetails(message, result) : null);
				}
			}
		}
		else
		{
			if(isResultSummary())
			{
				context.setResultMessage(level, message, getResultDetails(message, result));
			}
		}
	}

	private String getResultDetails(String summary, MultiObjectResult result)
	{
		// The summary is followed by the success, aborted and failed sections, in that order; a
		// section appears only when its count is nonzero.
		StringBuffer details = new StringBuffer().append(summary).append("\n\n");
		StringBuffer success = new StringBuffer().append(Translations.get("command.multiobject.ok", result.getSuccessful() + "")).append("\n==========\n");
		StringBuffer failed = new StringBuffer().append(Translations.get("command.multiobject.failed", result.getFailed() + "")).append("\n==========\n");
		StringBuffer aborted = new StringBuffer().append(Translations.get("command.multiobject.aborted", result.getAborted() + "")).append("\n==========\n");
		for(SingleObjectResult single : result.getResults())
		{
			// Classification goes finished, then aborted, and anything else is listed as failed,
			// together with its exception trace.
			if(single.isFinished())
			{
				addSingle(success, single);
			}
			else if(single.isAborted())
			{
				addSingle(aborted, single);
			}
			else
			{
				failed.append("\n===========================\n");
				addSingle(failed, single);
				if(single.getException() != null)
				{
					appendException(failed, single.getException());
				}
			}
		}
		if(result.getSuccessful() != 0)
		{
			details.append(success).append("\n");
		}
		if(result.getAborted() != 0)
		{
			details.append(aborted).append("\n");
		}
		if(result.getFailed() != 0)
		{
			details.append(failed).append("\n");
		}
		return details.toString();
	}

	private void addSingle(StringBuffer buffer, SingleObjectResult single)
	{
		// Each entry is the entity's display text, followed by the status message when there is
		// one.
		buffer.append(single.getObject().getEntity().getDisplay());
		if(single.getMessage() != null)
		{
			buffer.append(" ::: ").append(single.getMessage());
		}
		buffer.append("\n");
	}

	private void appendException(StringBuffer buffer, Throwable t)
	{
		if(t instanceof CommandException)
		{
			CommandException e = (CommandException)t;
			// When the exception carries a server result, the server invocation id and its DEBUG
			// log entries are written in reverse array order, followed by the client stack trace.
			if(e.getResult() != null)
			{
				buffer.append("===========================\nServer Trace:");
				buffer.append(e.getResult().getServerInvocationID()).append("\n");
				ServerLogEntry[] entries = e.getResult().getServerLogEntries(ServerLogEntry.Status.DEBUG);
				for(int i = entries.length - 1;i >= 0;i--)
				{
					ServerLogEntry entry = entries[i];
					buffer.append(entry.toString());
				}
			}
			buffer.append("===========================\nClient Trace:\n");
			buffer.append(StringUtils.getStackTraceString(e));
		}
		else
		{
			buffer.append(StringUtils.getStackTraceString(t));
		}
	}

	private void finishForSingleObjectInvocation(CommandContext context, MultiObjectResult result)
	{
		// Standard output is shown only when no result summary is requested.
		context.getCommandConfiguration().setSuppressStandardOutput(!isResultSummary());
		SingleObjectResult singleResult = result.getFirstResult();
		if(singleResult.isFinished())
		{
			context.commandFinished(singleResult.getResultObject());
		}
		else if(singleResult.isFailed())
		{
			context.commandFailed(singleResult.getException(), true);
		}
		else if(singleResult.isAborted())
		{
			if(isAbortedExternal())
			{
				context.commandAbortExternal();
			}
			else
			{
				context.commandCanceled();
			}
		}
	}

	private String getResultMessage(MultiObjectResult result)
	{
		// Each of the three checks below compares one count with the number of handles, to catch a
		// run where every handle had the same outcome; for example, 3 successes out of 3 return
		// the plain ok message without counts.
		int length = getExecutionStatus().getLength();
		if(result.getSuccessful() == length)
		{
			return Translations.get("command.ok", getDisplay());
		}
		if(result.getAborted() == length)
		{
			return Translations.get("command.aborted", getDisplay());
		}
		if(result.getFailed() == length)
		{
			Translations.get("command.failed", getDisplay());
		}
		String prefix;
		// The prefix follows the same order of choices as finish.
		if(result.getFailed() != 0)
		{
			if(failIfAllPartialCommandsFail && result.getSuccessful() != 0)
			{
				prefix = Translations.get("command.failed.partially", getDisplay());
			}
			else
			{
				prefix = Translations.get("command.failed", getDisplay());
			}
		}
		else if(isAbortedExternal())
		{
			prefix = Translations.get("command.aborted", getDisplay());
		}
		else if(result.getSuccessful() == 0)
		{
			prefix = Translations.get("command.aborted", getDisplay());
		}
		else
		{
			prefix = Translations.get("command.ok", getDisplay());
		}
		// Only nonzero counts are listed. Example: 2 ok and 1 failed, with the parameter true,
		// give the partially-failed prefix followed by both counts in parentheses.
		Vector<String> summary = new Vector<String>();
		if(result.getSuccessful() != 0)
		{
			summary.add(Translations.get("command.multiobject.ok", result.getSuccessful() + ""));
		}
		if(result.getFailed() != 0)
		{
			summary.add(Translations.get("command.multiobject.failed", result.getFailed() + ""));
		}
		if(result.getAborted() != 0)
		{
			summary.add(Translations.get("command.multiobject.aborted", result.getAborted() + ""));
		}
		String summaryText = StringUtils.getReadableList(summary, ", ");
		return prefix + " (" + summaryText + ")";
	}


   @Override
   public EntityHandle[] getAllHandles() {
      // Returns the field itself, not a copy.
      return handles;
   }
}
