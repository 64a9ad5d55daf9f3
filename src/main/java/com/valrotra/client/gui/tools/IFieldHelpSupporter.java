package com.valrotra.client.gui.tools;

import java.awt.Color;

/**
 * interface to configure the helpline below an IFieldEditor. The helpline
 * must be created and managed by IFieldEditor itself.
 * 1st parameter : helpline or empty string
 * 2nd parameter : frame color = message color
 * 3rd parameter : line should be enabled
 *
 */
public interface IFieldHelpSupporter {

	/**
	 * help is an empty string when no help line is shown; frame is the message colour used for the
	 * frame.
	 */
	public void configureFieldHelp(String help, Color frame, boolean enabled);
	
}
