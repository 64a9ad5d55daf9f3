package com.valrotra.client.chooserview;

/**
 * The listener interface for receiving commandChooserContainer events.
 * When the object that's interested in the selected command 
 * implements this interface, and the command is returned by the
 * chooser component (like {@link CommandChooserTree}), it can be
 * passed to that chooser component.
 * The listener object is then notified
 * when a command was selected, so that the outer container can handle
 * this.
 */
public interface ICommandChooserContainer 
{
	/**
	 * Command selected.
	 */
	void commandSelected();
}
