package com.valrotra.client.tools;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to run tasks in the swing-thread.
 */
public class SwingThreadRunner {

	private static final Logger log = LoggerFactory.getLogger(SwingThreadRunner.class);

	private static boolean callerStackTraceEnabled = false;

	private SwingThreadRunner() {
		// prevent instances
	}

	/**
	 * Runs a {@link Runnable} in the swing thread and block until the runnable is completed. It is save to call invokeAndWait from the
	 * swing thread.
	 * 
	 * @param runnable
	 */
	public static void invokeAndWait(final Runnable runnable) throws InterruptedException, InvocationTargetException {
		// Called on the event dispatch thread it runs inline, avoiding the Error that
		// SwingUtilities.invokeAndWait throws there.
		executeSynchronizedInSwingThread(runnable);
	}

	/**
	 * Runs a {@link Runnable} asynchron in the swing thread. If called from the swing thread, the runnable is run immediately.
	 * 
	 * @param runnable
	 */
	public static void invokeLater(final Runnable runnable) {
		// Called on the event dispatch thread the runnable runs before this returns, not after
		// pending events.
		executeNotSynchronizedInSwingThread(runnable);
	}

	/**
	 * On the event dispatch thread exceptions from the runnable propagate directly instead of
	 * being wrapped in InvocationTargetException.
	 */
	private static void executeSynchronizedInSwingThread(Runnable runnable) throws InvocationTargetException, InterruptedException {
		if (SwingUtilities.isEventDispatchThread()) {
			// just run in this thread
			runnable.run();
		} else {
			SwingUtilities.invokeAndWait(new RunnableWithStacktrace(runnable));
		}
	}

	private static void executeNotSynchronizedInSwingThread(Runnable runnable) {
		if (SwingUtilities.isEventDispatchThread()) {
			// just run in this thread
			runnable.run();
		} else {
			SwingUtilities.invokeLater(new RunnableWithStacktrace(runnable));
		}
	}

	/**
	 * Forces pending Swing GUI updates to happen by invoking a dummy method on the Swing Thread and waiting for it to complete.
	 * <p>
	 * This method, and it's corresponding <code>invokeAndWait</code> method, can also be useful for ensuring correct sequence in events
	 * that then trigger other Swing Events that need to be dispatched in a certain order.
	 */
	public static void waitForSwingUpdate() {
		log.trace("waitForSwingUpdate for Swing Thread....");
		try {
			// An empty task queued behind pending events; returning means those events have been
			// processed. Called from the event dispatch thread it returns at once.
			invokeAndWait(() -> { });
		} catch (InterruptedException | InvocationTargetException e) {
			log.error(e.getMessage(), e);
		}
		log.trace("waitForSwingUpdate finished.");
	}

	/**
	 * The inner invokeLater always queues, even on the event dispatch thread, so the runnable runs
	 * after events already pending.
	 */
	public static void invokeDelayed(final Runnable runnable) {
		invokeLater(() -> SwingUtilities.invokeLater(new RunnableWithStacktrace(runnable)));
	}

	/**
	 * Do Swing UI Update in a GUI Thread-Safe way.
	 * 
	 * @param c
	 *            the Swing Component that needs UI update to Tree of Components.
	 */
	public static void updateComponentTreeUI(final Component c) {
		// Updating the UI of the whole tree under c must happen on the event dispatch thread.
		invokeLater(new RunnableWithStacktrace(() -> SwingUtilities.updateComponentTreeUI(c)));
	}

	/**
	 * Wrapper for a runnable that logs the starter stack trace in case of a error.
	 */
	static class RunnableWithStacktrace implements Runnable {

		final Runnable runnable;

		/**
		 * Null unless caller stack traces were enabled when this wrapper was created.
		 */
		Throwable trace;

		public RunnableWithStacktrace(Runnable runnable) {
			this.runnable = runnable;
			if (callerStackTraceEnabled) {
				trace = new Throwable("START STACK TRACE");
			}
		}

		@Override
		public void run() {
			try {
				runnable.run();
			} catch (RuntimeException e) {
				// The flag is read again when running, so trace can be null if it was switched on
				// after construction. The exception is rethrown unchanged.
				if (callerStackTraceEnabled) {
					log.error("Swing thread runner starting thread:", trace);
				}
				throw e;
			}
		}

	}

	public static void setCallerStackTraceEnabled(boolean callerStackTraceEnabled) {
		SwingThreadRunner.callerStackTraceEnabled = callerStackTraceEnabled;
	}

}
