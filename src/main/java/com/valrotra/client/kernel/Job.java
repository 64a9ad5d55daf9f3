/*
 * Keeps the display state of one job shown in the progress status bar (progress, message, tooltip,
 * icon, wait cursor, hidden flag and a busy counter) and, once a StatusContext is attached through
 * setStatusContext, reports every change to it through updateJob. The job leaves the context
 * through jobFinished, jobFailed or jobAborted, and only jobFinished sets the success flag. Owner
 * identity and dependency are resolved by walking the owningJob chain upward. Cancelling goes
 * through the abort listener, while interruptThreads interrupts the attached thread and releases
 * its lock in the server client.
 */
package com.valrotra.client.kernel;

/**
 * Represents a job that can be viewed through the progress status bar.
 */
@SuppressWarnings({ "restriction", "synthetic-access" })
public final class Job {
    // Stays -1 until setProgressPercent is called; -1 means no progress is set, otherwise the
    // value is meant to be in 0 to 100.
    private int progressPercent = -1;
    private String progressMessage = "";
    private String tooltip = "";
    private boolean showWaitCursor = true;
    private String icon;
    private IJobAbortListener listener;
    private StatusContext statusContext;
    // Nesting counter for setBusy: each true adds one and each false subtracts one, so true, true,
    // false leaves 1 and the job is still busy.
    private int waitCounter = 0;
    private String visiblePerspective = "";
    private boolean hidden = false;
    private Thread thread;
    private String ownerIdentifier;
    private Job owningJob;
    // Volatile so a thread reading isJobSuccessful sees the value written by jobFinished or
    // jobAborted on another thread.
    private volatile boolean jobSuccessful = false;

    public Job(
        String progressMessage,
        String tooltip,
        boolean showWaitCursor,
        String iconResource,
        String visiblePerspective) {
        this.progressMessage = progressMessage;
        this.tooltip = tooltip;
        this.showWaitCursor = showWaitCursor;
        this.icon = iconResource;
        this.visiblePerspective = visiblePerspective;
        // Set only here from the initial message, so later setProgressMessage calls do not change
        // the identifier; a null initial message makes getOwnerIdentifier fall back to toString.
        ownerIdentifier = progressMessage;
    }

    public int getProgressPercent() {
        return progressPercent;
    }

    public String getProgressMessage() {
        return progressMessage;
    }

    public String getTooltip() {
        return tooltip;
    }

    public boolean isShowWaitCursor() {
        return showWaitCursor;
    }

    public String getIcon() {
        return icon;
    }

    public void jobAborted() {
        // An aborted job is not reported as successful; like jobFailed, it leaves the flag false.
        this.jobSuccessful = false;
        if (statusContext != null) statusContext.removeJob(this);
    }

    void setStatusContext(StatusContext statusContext){
        this.statusContext = statusContext;
    }

    /**
     *
     * @param progressPercent 0 - 100, -1 = no progress set
     */
    public void setProgressPercent(int progressPercent) {
        this.progressPercent = progressPercent;
        if (statusContext != null) statusContext.updateJob(this, false);
    }

    public void setProgressMessage(String progressMessage) {
        this.progressMessage = progressMessage;
        if (statusContext != null) statusContext.updateJob(this, false);
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
        if (statusContext != null) statusContext.updateJob(this, false);
    }

    public void setShowWaitCursor(boolean showWaitCursor) {
        this.showWaitCursor = showWaitCursor;
        if (statusContext != null) statusContext.updateJob(this, true);
    }

    public void setIcon(String icon) {
        this.icon = icon;
        if (statusContext != null) statusContext.updateJob(this, false);
    }

    public void setListener(IJobAbortListener listener) {
        this.listener = listener;
    }

    // The counter changes under the job's lock, but the StatusContext is notified after the lock
    // is released.
    public void setBusy(boolean busy) {
        synchronized (this) {
            if (busy)
                waitCounter++;
            else
                waitCounter--;
        }
        if (statusContext != null) statusContext.updateJob(this, true);
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        if (statusContext != null) statusContext.updateJob(this, true);
    }

    public boolean isBusy() {
        return ((waitCounter > 0));
    }

    /**
     * Marks the job as successfully finished and removes it from the status context.
     */
    public void jobFinished() {
        this.jobSuccessful = true;
        if (statusContext != null) statusContext.removeJob(this);
    }

    /**
     * Removes the failed job from the status context.
     */
    public void jobFailed() {
        if (statusContext != null) statusContext.removeJob(this);
    }

    private IJobAbortListener getJobListener() {
        return listener;
    }

    public boolean isCancelable() {
        return (listener != null);
    }

    // A hidden job is never visible; otherwise a null perspective or a null or empty
    // visiblePerspective means visible everywhere, and anything else needs an exact match, e.g.
    // "edit" is not visible for "view".
    public boolean isVisibleForPerspective(String perspective) {
        if (isHidden()) return false;
        if (perspective == null)
            return true;
        if (visiblePerspective == null)
            return true;
        if (visiblePerspective.equals(""))
            return true;
        return (perspective.equals(visiblePerspective));
    }

    /**
     * Associate a thread to this job.
     * @param commandThread - Thread
     */
    public void setThread(Thread commandThread) {
        thread = commandThread;
    }

    // ServerApi.getClient throws IllegalStateException when ServerApi is not initialized, so with
    // a thread attached this call then fails after the interrupt has already been sent.
    synchronized void interruptThreads() {
        if ((thread != null)) {
            thread.interrupt();
            if (ServerApi.getClient() != null) ServerApi.getClient().releaseThreadLock(thread);
        }
    }

    // Only asks the listener to abort and does not remove the job from the context; does nothing
    // when isCancelable is false.
    public void cancel() {
        if (getJobListener() != null) getJobListener().abort();
    }

    public Thread getThread() {
        return thread;
    }

    public String getOwnerIdentifier() {
        // Recurses to the top of the owning chain, so if A owns B and B owns C, C returns A's
        // identifier; the chain must not contain a cycle.
        if (owningJob != null) return owningJob.getOwnerIdentifier(); //Dont use own ownerIdentifier if owningjob is set

        if (ownerIdentifier == null) {//Fall back to the identity of this job
            return toString();
        }
        return ownerIdentifier;
    }

    /**
     * Sets the job whose owner identifier this job inherits.
     */
    public void setOwningJob(Job owningJob) {
        this.owningJob = owningJob;
    }

    public boolean isJobSuccessful() {
        return jobSuccessful;
    }

    // True when removed is this job or any job further up the owning chain.
    public boolean dependentFrom(Job removed) {
        if (removed == this) return true;
        if (owningJob != null) return owningJob.dependentFrom(removed);
        return false;
    }


}
