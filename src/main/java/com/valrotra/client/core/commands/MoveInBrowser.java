package com.valrotra.client.core.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.translator.Translations;

import org.apache.log4j.Logger;

/**
 * Move the current element in the browser to the previous or next sibling
 * 
 */
public class MoveInBrowser extends DefaultExecutable {
	private static Logger log = Logger.getLogger(MoveInBrowser.class);

	@Override
	public boolean isAvailable(Command command, CommandContext context) {
		if (!super.isAvailable(command, context)) {
			return false;
		}
		IBrowser browser = getBrowser(context, false);
		if (browser == null) {
			return false;
		}
		EntityHandle reference = context.getEntityHandle();
		// The availability check asks for a sibling in the same direction as the move.
		boolean after = isMoveDown(context);
		EntityHandle sibling;
		try {
			sibling = browser.getSibling(reference, after);
			if (sibling == null) {
				// When no sibling is found, a reason for the disabled command is recorded and the
				// command is unavailable.
				command.getConfiguration().setDisabledReason(Translations.get("command.MoveInBrowser.noSiblingFound"));
			}
		} catch (IllegalStateException e) {
			// the browser cannot determine a sibling, so the command is not available
			return false;
		}
		return sibling != null;
	}

	/**
	 * Get the browser to operate upon. First look up the target view and then look for the surrounding browser via the entity handle
	 * 
	 * @param context
	 * @param show
	 * @return
	 */
	private IBrowser getBrowser(CommandContext context, boolean show) {
		if (context.hasTargetView()) {
			return context.getTargetBrowser(show);
		}
		// Unlike the insert command, this looks up the browser through the current entity handle,
		// not the destination handle.
		EntityHandle handle = context.getEntityHandle();
		IView view = handle.getEntityView();
		if (view instanceof IBrowser) {
			if (show) {
				context.getPerspective().show(((IBrowser) view).getDescription());
			}
			return (IBrowser) view;
		}
		return null;
	}

	@Override
	public void performAction(Command command, CommandContext context) throws CommandException {
		IBrowser browser = getBrowser(context, true);
		boolean moveDown = isMoveDown(context);
		EntityHandle reference = context.getEntityHandle();
		browser.move(reference, moveDown);
		context.commandFinished();
	}

	/**
	 * Whether the element is moved down (default) or up, read from the "moveDown" parameter
	 * 
	 * @param context
	 * @return
	 */
	private boolean isMoveDown(CommandContext context) {
		return context.getCommandParameter().getBooleanParameter("moveDown", true);
	}
}
