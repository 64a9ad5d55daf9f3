/*
 * Collects status messages and running jobs for the client and passes them on to registered
 * listeners. The public message methods hand their text to the Swing thread, where it is stripped
 * of HTML and translated. It is then wrapped in a StatusInformation and added to a bounded
 * history, which drops and announces its oldest entry once the limit is reached. Adding or
 * removing a job notifies listeners and recomputes the wait cursor, which a timer then applies to
 * every available perspective after a short delay. A background executor thread, started by the
 * constructor, takes queued command threads one at a time. It runs each command and waits on its
 * result before taking the next.
 */
package com.valrotra.client.kernel;

import com.veltaren.client.kernel.CommandThread;
import com.valrotra.client.Application;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.client.webservice.IResultMessageLogger;
import com.valrotra.datamodel.ServerLogEntry;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.translator.Translations;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public final class StatusContext implements IResultMessageLogger {
	private static Logger log = Logger.getLogger(StatusContext.class);

	/**
	 * Shared by all instances and created lazily; fireStatusChange compares against it by
	 * identity, so it must stay a single object.
	 */
	private static StatusInformation empty = null;

	/**
	 * Returns the shared empty status information, creating it on first use
	 * @return the empty status information
	 */
	public static StatusInformation getEmptyStatusInformation() {
		if (empty == null) {
			empty= new StatusInformation(getEmptyIcon(),"",ServerLogEntry.Status.INFO,"", null,"",null,StatusHidePolicy.NONE);
		}
		return empty;
	}

	public static String getEmptyIcon() {
		return "statusinformation.icon.empty";
	}

	public static String getTraceIcon() {return "statusinformation.icon.trace";}

	public static String getDebugIcon() {return "statusinformation.icon.debug";}

	public static String getInfoIcon() {
		return "statusinformation.icon.info";
	}

	public static String getWarningIcon() {return "statusinformation.icon.warning";}

	public static String getErrorIcon() {
		return "statusinformation.icon.error";
	}

	public static String getFatalIcon() {
		return "statusinformation.icon.fatel";
	}

	/**
	 * Listener registration checks contains first, so a listener equal to one already registered
	 * is not added twice and gets each event only once.
	 */
	private Vector<IStatusListener> statusListeners = new Vector<IStatusListener>();

	private StatusInformation current = getEmptyStatusInformation();
	/**
	 * History of shown messages, oldest first: new entries go on the end and evictions come off
	 * the front, always under this object's monitor.
	 */
	private LinkedList<StatusInformation> informations = new LinkedList<StatusInformation>();


	/**
	 * A synchronized list because updateBusyCursor reads it on the Swing thread while addJob and
	 * removeJob change it under the monitor.
	 */
	private List<Job> jobsRunning = Collections.synchronizedList(new ArrayList<Job>());

	/**
	 * Last wait-cursor decision made by updateBusyCursor on the Swing thread; isBusy reads it.
	 */
	private boolean currentWaitcursor = false;

	/**
	 * Each instance starts its own executor thread, which blocks on waitingCommands until enqueue
	 * supplies a command thread.
	 */
	public StatusContext() {
		executor = new QueuedCommandExecutor();
		executor.start();
	}

	/**
	 * Adds a status listener to listen to the status changes
	 * @param listener the listener
	 */
	public synchronized void addStatusListener(IStatusListener listener) {
		if (!statusListeners.contains(listener)) {
			this.statusListeners.add(listener);
		}
	}

	public synchronized void removeStatusListener(IStatusListener listener) {
		if (statusListeners.contains(listener)) {
			this.statusListeners.remove(listener);
		}
	}

	/**
	 * Returns the current value
	 */
	public StatusInformation getCurrentInformation() {
		return this.current;
	}

	/**
	 * Copies the history under the lock, so the caller iterates a snapshot while new messages keep
	 * arriving.
	 */
	public Iterator<StatusInformation> getStatusInformations() {
		synchronized (this) {
			return new ArrayList<StatusInformation>(informations).iterator();
		}
	}

	/**
	 * The empty information becomes current and is announced, but it is never stored. Example:
	 * with maximumEntries 1000 and 1000 entries stored, the next message removes the first entry
	 * and sends messageRemoved to every listener, and only then is it appended and sent with
	 * messageChanged.
	 */
	private synchronized void fireStatusChange(StatusInformation information) {
		if (information != getEmptyStatusInformation()) {
			if (informations.size()>=maximumEntries) {
				// A listener failure during eviction is logged. The entry has already been
				// removed, and the new message is still stored and announced.
				try {
					StatusInformation removed=informations.removeFirst();
					for (int i =0; i < statusListeners.size(); i++) {
						IStatusListener statusbar = (IStatusListener) statusListeners.elementAt(i);
						statusbar.messageRemoved(removed);
					}
				}
				catch (Throwable t) {
					log.error(t.getMessage(), t);
				}
			}
			informations.add(information);
		}
		current = information;
		for (int i =0; i < statusListeners.size(); i++) {
			IStatusListener statusbar = (IStatusListener) statusListeners.elementAt(i);
			statusbar.messageChanged(current);
		}
	}

	/**
	 * The short message is also used as the long message, with no server timestamp.
	 */
	private void fireStatusChange(final String icon,final String message, final ServerLogEntry.Status level, Job job, StatusHidePolicy policy) {
		fireStatusChange(icon,message,level,message,null,job,policy);
	}

	/**
	 * Creation is deferred to the Swing thread, so listeners are always called there for these
	 * messages; the creator is set to an empty string.
	 */
	private void fireStatusChange(final String icon ,final String message, final ServerLogEntry.Status level,final String longMessage, final Date serverTimestamp, final Job job, final StatusHidePolicy hidePolicy) {
		SwingThreadRunner.invokeLater(
				new Runnable() {
					public void run() {
						// Only the short text is stripped of HTML and translated; longMessage
						// keeps its original content.
						String text = Translations.get(StringUtils.removeHTML(message));
						fireStatusChange(new StatusInformation(icon,text,level,longMessage,serverTimestamp, "", job,hidePolicy));
					}
				}
		);
	}

	/**
	 * Removes all entries from the status history
	 */
	public void clearStatusContext() {
		// The history is cleared at once under the lock, while the listener calls follow later on
		// the Swing thread.
		synchronized (this) {
			informations.clear();
		}
		SwingThreadRunner.invokeLater(
				new Runnable() {
					public void run() {
						// Resets current first, lets every listener clear its history, then
						// announces the empty information, which is not stored.
						current = getEmptyStatusInformation();
						for (int i =0; i < statusListeners.size(); i++) {
							IStatusListener statusbar = (IStatusListener) statusListeners.elementAt(i);
							statusbar.clearHistory();
						}
						fireStatusChange(getEmptyStatusInformation());
					}
				}
		);
	}

	/**
	 * Clears the current message
	 */
	public void clearLastMessage() {
		// Runs synchronously on the caller's thread, unlike the message methods, which defer to
		// the Swing thread.
		fireStatusChange(getEmptyStatusInformation());
	}

	/**
	 * Sends an trace message with the current thread to the status context
	 * @param message the message
	 */
	public void trace(String message) {
		if (message == null) return;
		// Null messages are ignored; the message is tied to the current command thread's job and
		// uses JOB_REMOVED.
		fireStatusChange(getTraceIcon(),message, ServerLogEntry.Status.TRACE, CommandThread.getThreadJob(),StatusHidePolicy.JOB_REMOVED);
	}

	/**
	 * Sends an debug message with the current thread to the status context
	 * @param message the message
	 */
	public void debug(String message) {
		if (message == null) return;
		fireStatusChange(getDebugIcon(),message, ServerLogEntry.Status.TRACE, CommandThread.getThreadJob(),StatusHidePolicy.JOB_REMOVED);
	}

	/**
	 * Sends an information message with the current thread to the status context
	 * @param message the message
	 */
	public void info(String message) {
		if (message == null) return;
		// Defaults to the current command thread's job and JOB_REMOVED.
		info(message,CommandThread.getThreadJob(),StatusHidePolicy.JOB_REMOVED);
	}

	public void info(String message, Job job, StatusHidePolicy policy) {
		if (message == null) return;
		fireStatusChange(getInfoIcon(),message, ServerLogEntry.Status.INFO,job,policy);
	}

	/**
	 * Sends an warning message with the current thread to the status context
	 * @param message the message
	 */
	public void warning(String message) {
		if (message == null) return;
		// Warnings and errors default to JOB_SUCCESSFUL instead of JOB_REMOVED.
		warning(message,CommandThread.getThreadJob(),StatusHidePolicy.JOB_SUCCESSFUL);
	}

	public void warning(String message, Job job, StatusHidePolicy policy) {
		if (message == null) return;
		fireStatusChange(getWarningIcon(),message, ServerLogEntry.Status.ERROR,job,policy);
	}

	/**
	 * Sends an error message with the current thread to the status context
	 * @param message the message
	 */
	public void error(String message) {
		if (message == null) return;
		error(message,CommandThread.getThreadJob(),StatusHidePolicy.JOB_SUCCESSFUL);
	}

	public void error(String message, Job job, StatusHidePolicy policy) {
		if (message == null) return;
		fireStatusChange(getErrorIcon(),message, ServerLogEntry.Status.ERROR,job,policy);
	}

	/**
	 * Builds a detailed long message: origin, message, the server invocation id and server log
	 * entries when a CommandException carries a result, then the client stack trace. The policy is
	 * always JOB_SUCCESSFUL, whatever the caller passes.
	 */
	public void error(String message, final Throwable throwable, Job job) {
		if (throwable instanceof CommandException) {
			CommandException e = (CommandException) throwable;
			StringBuffer buffer = new StringBuffer();
			// The origin comes from the current thread's job, not from the job parameter.
			if (CommandThread.getThreadJob() != null) {
				buffer.append("Origin: "+CommandThread.getThreadJob().getOwnerIdentifier()+"\n");
			}
			buffer.append("Message: "+message+"\n");
			if (e.getResult()!=null) {
				buffer.append("===========================\n");
				buffer.append("Server Trace: "+e.getResult().getServerInvocationID()+"\n");
				ServerLogEntry[] entries = e.getResult().getServerLogEntries(ServerLogEntry.Status.DEBUG);
				// Walks the entries from last to first; for entries a, b, c the buffer gets c, b,
				// a.
				for (int i = entries.length-1; i >= 0; i--) {
					ServerLogEntry entry = entries[i];
					buffer.append(entry.toString());
				}
			}
			buffer.append("===========================\n");
			buffer.append("Client Trace: \n");
			buffer.append(StringUtils.getStackTraceString(e));
			error(message, buffer.toString(), job, StatusHidePolicy.JOB_SUCCESSFUL);
		}
		else {
			StringBuffer buffer = new StringBuffer();
			if (CommandThread.getThreadJob() != null) {
				buffer.append("Origin: "+CommandThread.getThreadJob().getOwnerIdentifier()+"\n");
			}
			buffer.append("Message: "+message+"\n");
			buffer.append("===========================\n");
			buffer.append("Client Trace: \n");
			buffer.append(StringUtils.getStackTraceString(throwable));
			error(message,buffer.toString(), job, StatusHidePolicy.JOB_SUCCESSFUL);
		}
	}

	public void error(String message, final Throwable throwable) {
		error(message, throwable,CommandThread.getThreadJob());
	}

	public void log(ServerLogEntry.Status level, String message, String details, Date serverTimestamp, String system) {
		// Levels declared before INFO in the enum get JOB_REMOVED; INFO and every later level get
		// NONE.
		StatusHidePolicy policy = level.ordinal() < ServerLogEntry.Status.INFO.ordinal() ? StatusHidePolicy.JOB_REMOVED : StatusHidePolicy.NONE;
    	log(level,message,details,serverTimestamp,system,CommandThread.getThreadJob(),policy);
	}

	public void log(ServerLogEntry.Status level, String message, String details, Date serverTimestamp, String system, Job job, StatusHidePolicy hidePolicy) {
    	// Unlike the other message methods, this builds and fires synchronously on the caller's
    	// thread, without HTML stripping or translation; the icon comes from getIconForLevel.
    	StatusInformation info= new StatusInformation(getIconForLevel(level),message,level,details,serverTimestamp,system,job,hidePolicy);
    	fireStatusChange(info);
	}

	private void error(String message, String longMessage, Job job, StatusHidePolicy policy) {
		fireStatusChange(getErrorIcon(),message, ServerLogEntry.Status.ERROR,longMessage,null,job,policy);
	}

	/**
	 * Sends an fatal error message with the current thread to the status context
	 * @param message the message
	 */
	public void fatal(String message) {
		// Uses the current command thread's job and JOB_SUCCESSFUL.
		fatal(message,CommandThread.getThreadJob(),StatusHidePolicy.JOB_SUCCESSFUL);
	}

	public void fatal(String message, Job job, StatusHidePolicy policy) {
		fireStatusChange(getFatalIcon(),message, ServerLogEntry.Status.ERROR,job,policy);
	}

	/**
	 * On the Swing thread, the wait cursor is wanted if any running job shows one, is busy and is
	 * visible in the current perspective. The cursor is applied after 250 ms when turning on and
	 * 50 ms when turning off, and any pending timer is cancelled first. Example: a job that
	 * becomes busy and finishes within 250 ms has its wait timer cancelled, so the default cursor
	 * returns after 50 ms and the wait cursor never appears.
	 */
	private void updateBusyCursor() {
		SwingThreadRunner.invokeLater(new Runnable() {
				public void run() {
					boolean newWaitCursor = false;
					for (Job job : getJobsRunning()) {
						// Null entries in the job list are logged and skipped.
						if (job == null) {
							log.warn("ATTENTION: NULL JOB DETECTED");
						}
						else {
							if (job.isShowWaitCursor() && job.isBusy() && job.isVisibleForPerspective(Application.instance().getCurrentPerspectiveName())) {
								newWaitCursor = true;
							}
						}
					}
					
					Cursor cursor = newWaitCursor ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor();
					
					if (Application.instance().getPerspectiveManager() != null) {
						final Iterator<IPerspective> perspectives = Application.instance().getPerspectiveManager().getAvailablePerspectives();

						
						// Cancelling the earlier timer means only the newest cursor decision
						// reaches the perspectives.
						if (setBusyCursorTimer!= null) setBusyCursorTimer.cancel();
						setBusyCursorTimer = new Timer();
						setBusyCursorTimer.schedule(
								new TimerTask() {
									public void run() {
											SwingThreadRunner.invokeLater(new Runnable() {
												public void run() {
												// Skips the work when the cursor already applied is
												// the same one.
												if (currentGuiCursor == cursor) return;
												while (perspectives.hasNext()) {
													perspectives.next().setViewCursor(cursor);
												}
												currentGuiCursor = cursor;																								
											}
										});
									}
								}, 
								newWaitCursor ? 250 : 50);
						
						
						
					}
					// isBusy reflects the new decision immediately, even though the GUI cursor
					// follows only after the timer delay.
					currentWaitcursor = newWaitCursor;
				}
		});

	}

	Timer setBusyCursorTimer;

	/**
	 * Static, so it is shared by every instance; it holds the cursor last applied to the
	 * perspectives.
	 */
	static transient Cursor currentGuiCursor;
	/**
	 * Returns all currently running jobs
	 * @return the jobs
	 */
	public Job[] getJobsRunning() {
		// Returns a snapshot array, so callers can iterate it while jobs are added or removed.
		return (Job[])(jobsRunning.toArray(new Job[0]));
	}

	/**
	 * Null is rejected with false. The job is linked back to this context before listeners see it,
	 * and they get a snapshot that already includes it.
	 */
	public synchronized boolean addJob(Job job) {
		if (job == null) return false;
		job.setStatusContext(this);
		this.jobsRunning.add(job);
		fireJobAdded(job);
		updateBusyCursor();
		return true;
	}

	public synchronized void removeJob(Job job) {
		// Unknown or already removed jobs are ignored, so listeners never get a second removal for
		// the same job.
		if (!jobsRunning.contains(job)) return;
		jobsRunning.remove(job);
		fireJobRemoved(job);
		updateBusyCursor();
	}

	/**
	 * Drops command threads not yet taken by the executor. It iterates a copy because removeJob
	 * changes jobsRunning, and a command already running is not affected.
	 */
	public synchronized void clearJobs() {
		waitingCommands.clear();
		for (Job job : new ArrayList<Job>(jobsRunning)) {
			removeJob(job);
		}
	}

	private void fireJobStateChanged(Job job) {
		for (int i =0; i < statusListeners.size(); i++) {
			IStatusListener statusbar = (IStatusListener) statusListeners.elementAt(i);
			statusbar.jobStateChanged(job);
		}
	}
	private void fireJobRemoved(Job job) {
		for (int i =0; i < statusListeners.size(); i++) {
			IStatusListener statusbar = (IStatusListener) statusListeners.elementAt(i);
			statusbar.jobRemoved(job,getJobsRunning());
		}
	}

	private void fireJobAdded(Job job) {
		for (int i =0; i < statusListeners.size(); i++) {
			IStatusListener statusbar = (IStatusListener) statusListeners.elementAt(i);
			statusbar.jobAdded(job,getJobsRunning());
		}
	}



	/**
	 * Notifies listeners of a job state change; the cursor is recomputed only when asked for.
	 */
	void updateJob(Job job, boolean updateCursor) {
		this.fireJobStateChanged(job);
		if (updateCursor) updateBusyCursor();
	}

	/**
	 * Clears jobs, listeners, history and the queue without notifying anyone; the executor thread
	 * keeps running.
	 */
	public void reset() {
		jobsRunning.clear();
		statusListeners.clear();
		synchronized (this) {
			informations.clear();
		}
		waitingCommands.clear();
		current = getEmptyStatusInformation();

	}

	public boolean isBusy() {
		return this.currentWaitcursor;
	}

	/**
	 * Stores and announces the given information as is on the Swing thread, with no translation.
	 */
	public void log(final StatusInformation message) {
		SwingThreadRunner.invokeLater(
				new Runnable() {
					public void run() {
						fireStatusChange(message);
					}
				}
		);
	}

	/**
	 * PROFILE shares the debug icon and MESSAGE the info icon, and any other level falls back to
	 * info; a null level makes the enum switch throw NullPointerException.
	 */
	public static String getIconForLevel(ServerLogEntry.Status level) {
		switch (level) {
		case TRACE: return getTraceIcon();
		case DEBUG: return getDebugIcon();
		case PROFILE: return getDebugIcon();
		case INFO: return getInfoIcon();
		case MESSAGE: return getInfoIcon();
		case WARNING: return getWarningIcon();
		case ERROR: return getErrorIcon();
		case FATAL: return getFatalIcon();
		default: return getInfoIcon();
		}
	}

	/**
	 * Takes effect on the next message. Only one entry is evicted per message, so after lowering
	 * the limit from 1000 to 10 with 1000 stored, the size stays at 1000.
	 */
	public void setMaximumEntries(int integerSetting) {
		this.maximumEntries = integerSetting;
	}

	/**
	 * Maximum Number of Entries
	 */
	private int maximumEntries = 1000;

	/**
	 * Volatile so the executor loop sees a change; it is checked only between commands.
	 */
	volatile boolean stopped = false;

	/**
	 * Checks if the given <code>Command</code> is actively running
	 * @return flag indicating the running state of the command
	 */
	public boolean isActive(Command command) {
		// Identity check against the command the executor is running; it is false for every
		// command while the executor is idle.
		return command == currentJob;
	}

	/**
	 * A queue holding all entering commands that are waiting for execution
	 */
    BlockingQueue<CommandThread> waitingCommands = new LinkedBlockingQueue<CommandThread>();

    /**
     * Volatile because the executor thread writes it while other threads read it through isActive.
     */
    volatile Command currentJob = null;

	/**
	 * Adds the command thread to the waiting queue.
	 * @param thread The <code>CommandThread</code> to queue
	 */
	public void enqueue(CommandThread thread) {
		// Marks the job as blocked with a translated message before queuing. put on this unbounded
		// queue does not wait for space, and if interrupted the thread is logged and not queued.
		try {
			Job job = thread.getCommand().getCommandContext().getJob();
			job.setProgressMessage(Translations.get("command.blocked","" + job.getTooltip()));
			waitingCommands.put(thread);
		} catch (InterruptedException e) {
			log.error(e.getMessage(),e);
		}
	}


	/**
	 * Runs queued commands strictly one after another.
	 */
	class QueuedCommandExecutor extends Thread {
		public void run() {
			try {
		        while(!stopped) {
		        	// Blocks until a command thread is queued.
		        	CommandThread thread = waitingCommands.take();
		    		currentJob = thread.getCommand();
		    		// Clears the blocked message set by enqueue.
		    		currentJob.getCommandContext().getJob().setProgressMessage("");
		    		// Commands whose result is no longer running are skipped without being
		    		// executed.
		    		if (currentJob.getCommandContext().getResult().isRunning()) {
		    			try {
		    				currentJob.accessCheckAndExecute(thread);
		    			}
		    			catch (RuntimeException e) {
		    				// A runtime failure is logged and the slot released, so the next
		    				// command can start.
		    				log.error(e.getMessage(), e);
		    				currentJob = null;
		    				continue;
		    			}
		    			// Waits on the result value; any throwable is swallowed so the loop goes
		    			// on.
		    			try {
		    				// wait until the command has finished
		    				currentJob.getCommandContext().getResult().getValue();
		    			}
		    			catch (Throwable t) {
		    			}
		    		}
		        	// Releases the slot, so isActive no longer matches this command.
		        	currentJob = null;
		        }
			} catch (InterruptedException e) {
				// An interrupt ends the executor loop.
				log.warn(e.getMessage(),e);
			}
		}
	}

	private QueuedCommandExecutor executor;

}
