/*
 * Turns mouse clicks on a view into docking actions: a primary double click maximizes or restores
 * the view's frame, and a single secondary click opens the docking manager's context menu for that
 * frame. Subclasses supply the view, and the frame comes from the view or from its stacked parent.
 */
package com.valrotra.client.gui.tools;

import com.valrotra.client.gui.views.IStackedView;
import com.valrotra.client.gui.views.IView;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockingManager;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Maximizes/restores a docking frame on double click and shows its context
 * menu on right click.
 */
public abstract class DockingMenuAdapter extends MouseAdapter
{
	@Override
	public void mouseClicked(final MouseEvent e)
	{
		final DockableFrame frame = getDockableFrame();

		final DockingManager mgr = frame.getDockingManager();
		// A frame that is not attached to a docking manager gets no action.
		if (mgr == null)
		{
			return;
		}

		if ((e.getButton() == MouseEvent.BUTTON1) &&
				(e.getClickCount() == 2))
		{
			if (frame.isMaximized())
			{
				mgr.restoreFrame();
			}
			else if (frame.isMaximizable())
			{
				mgr.maximizeFrame(frame.getKey());
			}
		}

		if ((e.getButton() == MouseEvent.BUTTON3) &&
				(e.getClickCount() == 1))
		{
			final Component c = (Component) e.getSource();
			mgr.showContextMenu(c, e.getPoint(), frame, false);
		}
	}

	/**
	 * Uses the view's own frame, or else the frame of its parent when that parent is a stacked
	 * view; the result may still be null.
	 */
	private DockableFrame getDockableFrame()
	{
		IView view = getView();
		DockableFrame frame = view.getDockableFrame();

		if ((frame == null) && (view.getParent() instanceof IStackedView))
		{
			frame = view.getParent().getDockableFrame();
		}

		return frame;
	}

	protected abstract IView getView();
}
