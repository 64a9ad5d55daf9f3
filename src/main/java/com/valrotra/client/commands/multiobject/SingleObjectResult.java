/*
 * Records the outcome of one handle's command: a finished, failed or aborted flag, the result
 * object, and the message and exception taken from a completed Future. Each of the outcome setters
 * and copyState first checks that no outcome was recorded yet and throws IllegalStateException
 * otherwise; the setters that take a future also throw if it is still running. MultiObjectResult
 * accepts only initialized instances.
 */
package com.valrotra.client.commands.multiobject;

import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.kernel.StatusInformation;

public class SingleObjectResult {
    /**
     * Marks that an outcome was recorded, so no second outcome can be set.
     */
    private boolean initialized = false;
    private EntityHandle object;
    private boolean finished = false;
    private boolean aborted = false;
    private boolean failed = false;
    private Object result = null;
    private StatusInformation message = null;
    private Throwable exception = null;

    public SingleObjectResult(EntityHandle object) {
        this.object = object;
    }

    public EntityHandle getObject() {
        return object;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isAborted() {
        return aborted;
    }

    public boolean isFailed() {
        return failed;
    }

    public Object getResultObject() {
        return result;
    }

    public StatusInformation getMessage() {
        return message;
    }

    public Throwable getException() {
        return exception;
    }

    /**
     * Shared first step of the setters that take a future: message and exception always come from
     * the future, not from the caller.
     */
    private void initFrom(Future future) {
        if (isInitialized()) {
            throw new IllegalStateException("already initialized");
        }
        if (future.isRunning()) {
            throw new IllegalStateException("command is still running");
        }
        this.exception = future.getException();
        this.message = future.getMessage();
        this.initialized = true;
    }

    public void setFinished(Future future, Object resultObject) {
        initFrom(future);
        this.result = resultObject;
        this.finished = true;
    }

    public void setFailed(Future future, Object resultObject) {
        initFrom(future);
        this.result = resultObject;
        this.failed = true;
    }

    /**
     * An abort without a future leaves message and exception null.
     */
    public void setAborted() {
        if (isInitialized()) {
            throw new IllegalStateException("already initialized");
        }
        this.initialized = true;
        this.aborted = true;
    }

    public void setAborted(Future future) {
        initFrom(future);
        this.aborted = true;
    }

    public void setFailed(Future future) {
        initFrom(future);
        this.failed = true;
    }

    @Override
    public String toString() {
        // For a failure, the text includes the result only when one was set, and it shows the
        // exception's message instead of the exception object.
        if (!isInitialized()) {
            return object + " ==> not initialized";
        }
        if (finished) {
            return object + " ==> " + result + " ::: " + message;
        }
        if (aborted) {
            return object + " ==> aborted  ::: " + message;
        }
        if (result != null) {
            if (exception == null) {
                return object + " ==> failed with " + result + " ::: " + message + " ::: " + exception;
            }
            return object + " ==> failed with " + result + " ::: " + message + " ::: " + exception.getMessage();
        }
        else {
            if (exception == null) {
                return object + " ==> failed  ::: " + message + " ::: " + exception;
            }
            return object + " ==> failed  ::: " + message + " ::: " + exception.getMessage();
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Copies the outcome flags and result but not message or exception, so the copy reports the
     * same status without detail.
     */
    public void copyState(SingleObjectResult result) {
        if (isInitialized()) {
            throw new IllegalStateException("already initialized");
        }
        // initialized is copied too, so copying from an uninitialized result leaves this one
        // uninitialized and it can still be set later.
        this.initialized = result.initialized;
        this.finished = result.finished;
        this.aborted = result.aborted;
        this.failed = result.failed;
        this.result = result.result;
    }
}
