package com.valrotra.client.gui.perspectives;

/**
 * enables Objects to listen on perspective activations
 *
 */
public interface IPerspectiveActivationListener {

	/**
	 * called when a perspective is activated
	 * @param perspective the activated perspective
	 */
	public void activated(IPerspective perspective);
}
