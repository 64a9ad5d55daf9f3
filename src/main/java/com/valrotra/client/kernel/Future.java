/*
 * Holds the outcome of one command, which is completed once by finishing, aborting or failing;
 * every completion call after the first is ignored. Completion and progress calls write under LOCK
 * and wake all waiters, and getValue blocks on LOCK until completion, then returns the result or
 * throws for failure or abort. Progress items appended by commandProgress go into one shared list,
 * while each reading thread keeps its own list of items already handed out, so getProgress gives
 * every thread each item exactly once.
 */
package com.valrotra.client.kernel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Ergebnis eines Commands.
 */
public final class Future<T> {
	private static Logger log = Logger.getLogger(Future.class);

	private final Object LOCK = new Object();
	/**
	 * Volatile so that the unsynchronized getters such as isRunning and isFailed see the state
	 * written under LOCK.
	 */
	private volatile boolean commandFinished = false;
	private volatile T result = null;
	private volatile boolean aborted = false;
	private volatile boolean failed = false;
	private volatile boolean externalAborted = false;

	private StatusInformation message = null;
	private Throwable exception;
	private String name = null;

	private List<T> processList = new ArrayList<T>();
	/**
	 * Per-thread list of progress items already returned; its size is that thread's read position
	 * in processList.
	 */
	ThreadLocal<List<T>> threadProcessResults = new ThreadLocal<List<T>>();
	private CommandContext commandContext;

	public Throwable getException() {
		return exception;
	}

	public Future() {
		this(null, null);
	}

	public Future(String display, CommandContext commandContext) {
		this.commandContext = commandContext;
		this.name = display;

	}

	public void commandFinished(T result) {
		synchronized (LOCK) {
			if (commandFinished)
				return;
			// A null result leaves the field as it is, so abort and failure complete with whatever
			// result was stored before.
			if (result != null) {
				this.result = result;
			}

			// The final result is added as a progress item only when no progress was reported, so
			// a reader of getProgress gets at least one item.
			if (processList.isEmpty()) {
				processList.add(result);
			}

			commandFinished = true;
			LOCK.notifyAll();

		}

	}

	public void commandFinished() {
		synchronized (LOCK) {
			if (commandFinished)
				return;
			// Re-enters LOCK, which the same thread already holds; Java monitors allow this.
			commandFinished(null);
		}
	}

	public void commandAbort() {
		synchronized (LOCK) {
			if (commandFinished)
				return;
			aborted = true;
			commandFinished(null);
		}
	}

	public void commandAbortExternal() {
		synchronized (LOCK) {
			if (commandFinished)
				return;
			externalAborted = true;
			commandFinished(null);
		}
	}

	public void commandFail(Throwable t) {
		synchronized (LOCK) {
			if (commandFinished)
				return;
			failed = true;
			if (t == null) {
				// A null cause is replaced, so getValue and getProgress always wrap a cause after
				// a failure.
				t = new FailedException("No failure details");
			}
			exception = t;

			commandFinished(null);
		}
	}

	public T getValue() throws AbortException, FailedException {
		synchronized (LOCK) {

			// Only warns; the event dispatch thread still blocks here until completion.
			if (SwingUtilities.isEventDispatchThread()) {
				log.warn("Event Dispatch Thread should not wait for Command result!");
				Thread.dumpStack();
			}

			try {

				// Loop guards against spurious wakeups; only the completion calls set
				// commandFinished and notify.
				while (!commandFinished) {
					LOCK.wait();
				}
				// Failure is checked before both abort kinds, so a failed command always raises
				// FailedException, and either abort kind raises AbortException with the command
				// name.
				if (failed) {
					if (exception != null)
						throw new FailedException(exception);
					else
						throw new FailedException();
				}
				if (aborted) {
					throw new AbortException(name);
				}
				if (externalAborted) {
					throw new AbortException(name);
				}

			} catch (InterruptedException e) {
				// On interrupt a recorded failure still becomes FailedException; otherwise an
				// unnamed AbortException is thrown.
				if (failed) {
					if (exception != null)
						throw new FailedException(exception);
					else
						throw new FailedException();
				} else
					throw new AbortException();
			}
		}
		return result;

	}

	/**
	 * Liefert <code>true</code>, wenn das Command vollstï¿½ndig ausgeführt
	 * wurde.
	 * 
	 * @return
	 */
	public boolean isFinishedSuccessful() {

		return commandFinished && !aborted && !externalAborted && !failed;
	}

	public boolean isFinishedUnsuccessful() {

		return commandFinished && (aborted || externalAborted || failed);
	}

	/**
	 * Liefert <code>true</code>, wenn das Command innerhalb des Stacks
	 * abgebrochen wurde.
	 * 
	 * Wenn das Command auï¿½erhalb des Stacks abgebrochen wurde liefert diese
	 * Methode weiterhin <code>false</code> return.
	 * 
	 * @return <code>true</code>, wenn innerhalb des Command-Stacks der
	 *         Abbruch eingeleitet wurde.
	 */
	public boolean isAborted() {
		return aborted;
	}

	public boolean isAbortedExternal() {
		return externalAborted;
	}

	public boolean hasMessage() {
		return message != null;
	}

	public void setMessage(StatusInformation message) {
		this.message = message;
	}

	public StatusInformation getMessage() {
		return message;
	}

	/**
	 * Liefert <code>true</code>, solange das Command noch nicht beendet
	 * wurde.
	 */
	public boolean isRunning() {
		return !commandFinished;
	}

	public boolean isFailed() {
		return failed;
	}

	public Object getProgress() throws AbortException, FailedException {
		synchronized (LOCK) {
			if (SwingUtilities.isEventDispatchThread()) {
				log.warn("Event Dispatch Thread should not wait for Command result!");
				Thread.dumpStack();
			}

			try {
				// Waits while the command runs and this thread has read every item; example: after
				// items A and B, the first two calls return A then B, and a third call waits for
				// more items or for completion.
				while (!commandFinished && processList.size() == getThreadResults().size()) {
					LOCK.wait();
				}
				if (processList.size() != getThreadResults().size()) {
					T next = processList.get(getThreadResults().size());
					getThreadResults().add(next);
					return next;
				}

				if (failed) {
					if (exception != null)
						throw new FailedException(exception);
					else
						throw new FailedException();
				}
				if (aborted) {
					throw new AbortException(name);
				}
				if (externalAborted) {
					throw new AbortException(name);
				}

			} catch (InterruptedException e) {
				if (failed) {
					if (exception != null)
						throw new FailedException(exception);
					else
						throw new FailedException();
				} else
					throw new AbortException();
			}
			// Reached after a successful completion once this thread has read all items, which
			// signals the end of progress.
			return null;

		}
	}

	public void commandProgress(T result) {
		// Added under LOCK, so waiters never see the list while it is being appended to.
		synchronized (LOCK) {
			processList.add(result);
			LOCK.notifyAll();
		}
	}

	private List<T> getThreadResults() {
		// Created lazily, so a thread that has never read progress starts at position zero.
		List<T> threadResults = threadProcessResults.get();
		if (threadResults == null) {
			threadResults = new ArrayList<T>();
			threadProcessResults.set(threadResults);
		}
		return threadResults;
	}

	public boolean hasProgress() {
		// True while the command runs or while this thread still has unread items.
		return (!commandFinished || processList.size() != getThreadResults().size());
	}

	public List<T> getProcessList() {
		// Returns the internal list itself, which commandProgress appends to under LOCK.
		return processList;
	}

	public CommandContext getCommandContext() {
		return commandContext;
	}

}
