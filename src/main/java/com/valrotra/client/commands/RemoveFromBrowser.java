/*
 * Removes the context's selected entity handles from the browser that shows the first handle, then
 * finishes the command.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.webservice.CommandException;

public final class RemoveFromBrowser extends DefaultExecutable {

	public void performAction(Command command, CommandContext context) throws CommandException {
      IBrowser.LeaveEditMode leaveEditMode = CommandTools.getLeaveEditMode(context, IBrowser.LeaveEditMode.ALWAYS);
      EntityHandle[] handles = context.getEntityHandles();
      // Only the first handle's view is checked, and every handle is passed to that browser. An
      // empty selection or a view that is not a browser removes nothing, but the command still
      // finishes.
      if (handles.length > 0 && handles[0].getEntityView() instanceof IBrowser) {
         IBrowser browser = (IBrowser)handles[0].getEntityView();
         browser.remove(handles, leaveEditMode);
      }
      context.commandFinished();
   }
}
