/*
 * Command exception for failed commands; the no-argument constructor supplies a fixed default
 * message.
 */
package com.valrotra.client.kernel;

import com.valrotra.client.webservice.CommandException;

public class FailedException extends CommandException {
	public FailedException(String message) {
		super(message);
	}

	public FailedException(Throwable t) {
		super(t);
	}

	public FailedException() {
		super("Command failed.");
	}
}
