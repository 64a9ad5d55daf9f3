/*
 * Describes a single edit step that runs through one no-argument execute method.
 */
package com.valrotra.client.gui.dialog;

public interface IEditAction {
	public void execute();
}
