/*
 * Maximizes or restores the active dockable frame of a docking manager on the Swing thread, with
 * the toggle and restore options picking the action.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockingManager;

public class MaximizeView extends DefaultExecutable{

	/**
	 * Optional; when true, the active frame flips between maximized and restored, and restore is
	 * ignored.
	 */
	@CommandPlugin (required=false)
	private Boolean toggle = true;
	
	/**
	 * Optional and read only when toggle is false: true restores the frame, false maximizes it.
	 */
	@CommandPlugin (required=false)
	private Boolean restore = false;

	@Override
	public void performAction(Command command, final CommandContext context) throws CommandException {
		final DockingManager manager = getDockingManager(context);
		// With no docking manager, active frame key or frame, the method returns before scheduling
		// any layout change.
		if (manager == null)
			return;
		final String active = manager.getActiveFrameKey();
		if (active == null)
			return;
		final DockableFrame activeFrame = manager.getFrame(active);
		if (activeFrame == null)
			return;
		SwingThreadRunner.invokeLater(new Runnable() {
			public void run() {
				manager.activateFrame(active);
				if (toggle){
					if (activeFrame.isMaximized()){
						manager.restoreFrame();
					}
					else {
						manager.maximizeFrame(active);
					}
				}
				else if (restore){
					manager.restoreFrame();
				}
				else {
					manager.maximizeFrame(active);
				}
				context.commandFinished();
			}			
		});
	}

	protected DockingManager getDockingManager(final CommandContext context) {
		ViewDescription targetDescription = context.getCommandConfiguration().getTargetDescription();
		if (targetDescription == null){ //no target configured, so the active view is used
			return Application.instance().getFrame().getDockingManager();
		}
		// With a target configured, the manager comes from the target view's dockable frame; a
		// view with no dockable frame yields null.
		IView targetView = context.getTargetView(false);
		DockableFrame dockableFrame = targetView.getDockableFrame();
		if (dockableFrame == null)
			return null;
		return dockableFrame.getDockingManager();
	}
}
