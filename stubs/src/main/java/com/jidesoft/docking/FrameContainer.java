/*
 * Replacement for the commercial JIDE class com.jidesoft.docking.FrameContainer, written from its
 * callers in this project: the tabbed pane (a jide-oss JideTabbedPane) that holds the frames
 * sharing one place. DefaultDockingManager creates it, lets the TabbedPaneCustomizer style it and
 * wires its tab selection, close button and mouse gestures to the frames.
 */
package com.jidesoft.docking;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

import com.jidesoft.swing.JideTabbedPane;

public class FrameContainer extends JideTabbedPane {

	private static final long serialVersionUID = 1L;
	private static final int DEFAULT_DOCKED_WIDTH = 240;
	private static final int DEFAULT_DOCKED_HEIGHT = 180;

	private final DefaultDockingManager manager;
	private TabMouseHandler mouseHandler;
	/** The side the default layout docked this container at (EAST...), 0 for the centre or none. */
	int dockedSide;

	FrameContainer(DefaultDockingManager manager) {
		this.manager = manager;
		setHideOneTab(true);
		setCloseAction(new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				Object source = e.getSource();
				DockableFrame frame = source instanceof DockableFrame ? (DockableFrame) source : getSelectedFrame();
				if (frame != null && frame.isHidable()) {
					FrameContainer.this.manager.hideFrame(frame.getKey());
				}
			}
		});
		mouseHandler = new TabMouseHandler();
		attachMouseHandler(this);
	}

	/**
	 * The tab area is a child of the tabbed pane, so the handler goes on every child that is not a
	 * frame; events are converted to this pane's coordinates.
	 */
	private void attachMouseHandler(Component component) {
		if (mouseHandler == null) {
			return;
		}
		component.removeMouseListener(mouseHandler);
		component.removeMouseMotionListener(mouseHandler);
		component.addMouseListener(mouseHandler);
		component.addMouseMotionListener(mouseHandler);
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				if (!(child instanceof DockableFrame)) {
					attachMouseHandler(child);
				}
			}
		}
	}

	@Override
	public void updateUI() {
		super.updateUI();
		attachMouseHandler(this);
	}

	/**
	 * At a side of the default layout the size across that side is the docked width (east, west)
	 * or height (north, south) of the frames, else the size a frame was given, else a default; the
	 * content's own preferred size does not count unless the manager uses it. A size the split
	 * pane sets (divider dragged) wins.
	 */
	@Override
	public Dimension getPreferredSize() {
		Dimension preferred = super.getPreferredSize();
		if (dockedSide == 0 || isPreferredSizeSet() || manager.isUsePref()) {
			return preferred;
		}
		boolean across = dockedSide == DockableFrame.SIDE_EAST || dockedSide == DockableFrame.SIDE_WEST;
		int size = 0;
		for (int i = 0; i < getTabCount(); i++) {
			DockableFrame frame = getFrameAt(i);
			int docked = frame == null ? 0 : across ? frame.getDockedWidth() : frame.getDockedHeight();
			if (docked <= 0 && frame != null && frame.isPreferredSizeSet()) {
				docked = across ? frame.getPreferredSize().width : frame.getPreferredSize().height;
			}
			size = Math.max(size, docked);
		}
		if (size <= 0) {
			size = across ? DEFAULT_DOCKED_WIDTH : DEFAULT_DOCKED_HEIGHT;
		}
		return across ? new Dimension(size, preferred.height) : new Dimension(preferred.width, size);
	}

	public DockableFrame getSelectedFrame() {
		Component selected = getSelectedComponent();
		return selected instanceof DockableFrame ? (DockableFrame) selected : null;
	}

	void addFrame(DockableFrame frame, int index) {
		int count = getTabCount();
		if (index < 0 || index > count) {
			index = count;
		}
		insertTab(frame.getTabTitle(), frame.getFrameIcon(), frame, null, index);
	}

	void updateTab(DockableFrame frame) {
		int index = indexOfComponent(frame);
		if (index >= 0) {
			setTitleAt(index, frame.getTabTitle());
			setIconAt(index, frame.getFrameIcon());
		}
	}

	DockableFrame getFrameAt(int index) {
		Component component = getComponentAt(index);
		return component instanceof DockableFrame ? (DockableFrame) component : null;
	}

	/**
	 * A press on a tab activates its frame, a double click maximizes or restores it, the popup
	 * trigger shows the frame menu and a drag moves the frame.
	 */
	private class TabMouseHandler extends MouseAdapter {

		private Point pressedAt;
		private DockableFrame dragged;
		private boolean dragging;

		private DockableFrame frameAt(MouseEvent e) {
			Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), FrameContainer.this);
			int index = indexAtLocation(p.x, p.y);
			return index >= 0 ? getFrameAt(index) : null;
		}

		@Override
		public void mousePressed(MouseEvent e) {
			DockableFrame frame = frameAt(e);
			if (frame != null && SwingUtilities.isLeftMouseButton(e)) {
				pressedAt = e.getLocationOnScreen();
				dragged = frame;
				manager.activateFrame(frame.getKey());
			}
			maybeShowPopup(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if (dragging && dragged != null) {
				manager.endDraggingFrame(dragged);
			}
			dragging = false;
			dragged = null;
			pressedAt = null;
			maybeShowPopup(e);
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			DockableFrame frame = frameAt(e);
			if (frame != null && SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
				manager.doubleClicked(frame);
			}
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			if (dragged == null || pressedAt == null) {
				return;
			}
			Point now = e.getLocationOnScreen();
			if (!dragging) {
				if (Math.abs(now.x - pressedAt.x) + Math.abs(now.y - pressedAt.y) < 8) {
					return;
				}
				dragging = true;
				manager.beginDraggingFrame(dragged, pressedAt.x, pressedAt.y, 0.1, 0.05, !e.isShiftDown());
			}
			manager.dragFrameOnScreen(dragged, now);
		}

		private void maybeShowPopup(MouseEvent e) {
			if (e.isPopupTrigger()) {
				DockableFrame frame = frameAt(e);
				if (frame != null) {
					manager.showContextMenu(FrameContainer.this,
							SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), FrameContainer.this), frame, true);
				}
			}
		}
	}
}
