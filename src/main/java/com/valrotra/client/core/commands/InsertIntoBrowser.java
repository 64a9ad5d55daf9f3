package com.valrotra.client.core.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.webservice.CommandException;

/**
 * Insert another element into a browser next to another element
 * 
 */
public class InsertIntoBrowser extends DefaultExecutable {

	@Override
	public void performAction(Command command, CommandContext context) throws CommandException {
		// The browser may be null if there is neither a target view nor a browser around the
		// destination handle; the insert then fails with a NullPointerException.
		IBrowser browser = getBrowser(context, true);
		EntityHandle reference = context.getDestinationHandle();
		EntityHandle newHandle = EntityHandle.createHandle(context.getEntity());
		// The config is taken from the reference element, so the new element is shown like its
		// neighbour.
		BrowserConfig browserConfig = browser.getBrowserConfigForHandle(reference);
		// The element is inserted after the reference by default; set "insertAfter" to false to
		// insert before it.
		boolean insertAfter = context.getCommandParameter().getBooleanParameter("insertAfter", true);

		browser.insert(reference, newHandle, browserConfig, insertAfter);
		context.commandFinished();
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
		EntityHandle handle = context.getDestinationHandle();
		IView view = handle.getEntityView();
		if (view instanceof IBrowser) {
			if (show) {
				context.getPerspective().show(((IBrowser) view).getDescription());
			}
			return (IBrowser) view;
		}
		return null;
	}

}
