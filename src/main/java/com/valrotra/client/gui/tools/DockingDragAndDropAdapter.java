package com.valrotra.client.gui.tools;

import com.valrotra.client.gui.views.IStackedView;
import com.valrotra.client.gui.views.IView;
import com.valrotra.tools.GuiTools;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockingManager;

import java.awt.AWTEvent;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import org.apache.log4j.Logger;

/**
 * Connects the docking manager to any {@link IView} objects for drag and drop.
 */
public abstract class DockingDragAndDropAdapter extends MouseAdapter
{
	private static final Logger log = Logger
			.getLogger(DockingDragAndDropAdapter.class);

	/**
	 * Set only by a primary-button press and cleared on primary release; while null, drag events
	 * are ignored.
	 */
	MouseEvent pressedAt = null;

	boolean isDragging = false;

	/**
	 * Fixed when a drag starts; every later drag event and the release act on this same frame.
	 */
	DockableFrame frameToDrag = null;

	public DockingDragAndDropAdapter()
	{}

	private String getString(final MouseEvent e)
	{
		return e.toString();
	}

	protected abstract IView getView(AWTEvent e);

	@Override
	public void mouseClicked(final MouseEvent e)
	{
		if (log.isDebugEnabled())
		{
			log.debug("mouseClicked ::: " + getString(e));
			IView view = getView(e);
			log.debug("=============================");
			while (view != null)
			{
				log.info(view);
				view = view.getParent();
			}
			log.debug("=============================");
		}
	}

	@Override
	public void mouseReleased(final MouseEvent e)
	{
		log.debug("mouseReleased ::: " + getString(e));

		// only handle the primary button
		if (e.getButton() != MouseEvent.BUTTON1)
		{
			return;
		}

		// if we are currently dragging, end the drag
		if (isDragging)
		{
			// Ending the drag resets isDragging, so the next press and drag start a new one.
			frameToDrag.getDockingManager().endDraggingFrame(frameToDrag);
			isDragging = false;
		}

		// clear the pressed point
		pressedAt = null;
	}

	@Override
	public void mousePressed(final MouseEvent e)
	{
		log.debug("mousePressed ::: " + getString(e));

		// only handle the primary button
		if (e.getButton() != MouseEvent.BUTTON1)
		{
			return;
		}

		pressedAt = e;
	}

	@Override
	public void mouseDragged(final MouseEvent e)
	{
		log.debug("mouseDragged ::: " + getString(e));

		if (pressedAt == null)
		{
			return;
		}

		// The first drag event after a press starts the drag, and every later one moves the frame.
		if (!isDragging)
		{
			// the screen point where the mouse was pressed
			final Point from = pressedAt.getLocationOnScreen();

			// find the frame we are to drag
			frameToDrag = getFrameToDrag(e);

			// if we could not get the frame, just bail
			if (frameToDrag == null)
			{
				return;
			}

			isDragging = true;

			final Point srcDiff = frameToDrag.getLocationOnScreen();

			// The last two values are the press point's fraction of the frame's width and height,
			// e.g. pressed 50 px into a 200 px wide frame gives 0.25.
			frameToDrag.getDockingManager().beginDraggingFrame(
					frameToDrag,
					from.x,
					from.y,
					((from.getX() - srcDiff.getX()) / frameToDrag.getWidth()),
					((from.getY() - srcDiff.getY()) / frameToDrag.getHeight()),
					!e.isShiftDown());
		}
		else
		{
			final DockingManager mgr = frameToDrag.getDockingManager();
			// Drag coordinates are relative to the window holding the docking manager's main
			// container, not the screen.
			final Window parent = GuiTools.getContainingWindow(mgr
					.getMainContainer());

			final Point location = parent.getLocationOnScreen();

			int x = e.getXOnScreen() - location.x;
			int y = e.getYOnScreen() - location.y;
			// shift the position for frames that are not dockable
			if (!frameToDrag.isDockable())
			{
				// Frames that are not dockable get a fixed 4/7 pixel shift.
				x += 4;
				y += 7;
			}

			mgr.dragFrame(frameToDrag, x, y, e.getModifiers());
		}
	}

	/**
	 * Falls back to the parent's frame when the view has none but sits in an IStackedView, so a
	 * stacked child drags its whole stack; may return null.
	 */
	protected DockableFrame getFrameToDrag(final MouseEvent e)
	{
		// find the frame we are to drag
		IView view = getView(e);
		DockableFrame frame = view.getDockableFrame();

		if ((frame == null) && (view.getParent() instanceof IStackedView))
		{
			frame = view.getParent().getDockableFrame();
		}

		return frame;
	}

	@Override
	public void mouseMoved(final MouseEvent e)
	{
		log.debug("mouseMoved ::: " + getString(e));
	}

	@Override
	public void mouseEntered(final MouseEvent e)
	{
		log.debug("mouseEntered ::: " + getString(e));
	}

	@Override
	public void mouseExited(final MouseEvent e)
	{
		log.debug("mouseExited ::: " + getString(e));
	}
}
