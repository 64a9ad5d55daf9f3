/*
 * Restores the main frame from a maximized or minimized state and resets it to its initial size.
 * Without an initialized application or frame, the command just finishes.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.gui.DesktopFrame;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;

import java.awt.Frame;

public class ResetClientToInitialSize  extends DefaultExecutable {

	public void performAction(Command command, CommandContext context) throws CommandException {
		if(Application.isInitialized()) {
			DesktopFrame frame = Application.instance().getFrame();
			if(frame != null) {
				int state = frame.getExtendedState();
				// Only the maximize and iconify bits are cleared and other state bits are kept.
				// MAXIMIZED_BOTH is both maximize bits, so a fully maximized frame ends in the
				// normal state.
				state &= ~Frame.MAXIMIZED_HORIZ;
				state &= ~Frame.MAXIMIZED_VERT;
				state &= ~Frame.ICONIFIED;
				frame.setExtendedState(state);
				frame.setInitialSize();
			}
		}
		context.commandFinished();
	}
}
