package com.valrotra.client.webservice;

import com.valrotra.datamodel.result.ErrorResult;

/**
 * Checked failure of a command or a server call. When the server answered with an error result,
 * that result is kept, so callers can show its log entries and status message.
 */
public class CommandException extends Exception {

    private static final long serialVersionUID = -6241519830260211385L;

    /**
     * Not final: set by the ErrorResult constructor or later through setResult, and null
     * otherwise.
     */
    private ErrorResult result;

    public CommandException(String message) {
        super(message);
    }

    public CommandException(Throwable cause) {
        super(cause);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }

    public CommandException(String message, ErrorResult result) {
        super(message);
        this.result = result;
    }

    /**
     * The error result of the failed server call, or null if the failure did not come from the
     * server.
     */
    public ErrorResult getResult() {
        return result;
    }

    /**
     * Lets a caller attach the server's error result to an exception that was built from a message
     * or a cause.
     */
    public void setResult(ErrorResult result) {
        this.result = result;
    }
}
