package com.valrotra.client.kernel;

/**
 * Listener fï¿½r ï¿½nderungen der Zustï¿½nde der Navigationsbuttons.
 */
public interface ICommandStateListener {
	public void updateCommandStates();
}
