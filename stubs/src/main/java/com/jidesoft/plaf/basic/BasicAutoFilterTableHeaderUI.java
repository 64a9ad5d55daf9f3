/*
 * Replacement for the commercial JIDE class com.jidesoft.plaf.basic.BasicAutoFilterTableHeaderUI,
 * written from its callers in this project: the header UI of an AutoFilterTableHeader. Its
 * delegate (a BasicAutoFilterTableHeaderUIDelegate) paints a filter button in every header cell;
 * a press on the button opens the filter popup of that column instead of sorting.
 */
package com.jidesoft.plaf.basic;

import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.ComponentUI;

import com.jidesoft.plaf.TableHeaderUIDelegate;

public class BasicAutoFilterTableHeaderUI extends BasicSortableTableHeaderUI {

	public static ComponentUI createUI(JComponent c) {
		return new BasicAutoFilterTableHeaderUI();
	}

	@Override
	protected TableHeaderUIDelegate createDefaultDelegate() {
		return new BasicAutoFilterTableHeaderUIDelegate(header, rendererPane);
	}

	/**
	 * Presses on a filter button open the popup; every other event goes to the usual header
	 * handling (sorting, resizing, moving columns).
	 */
	@Override
	protected MouseInputListener createMouseInputListener() {
		final MouseInputListener standard = super.createMouseInputListener();
		return new MouseInputListener() {
			private boolean onButton(MouseEvent e) {
				TableHeaderUIDelegate delegate = getDelegate();
				return delegate instanceof BasicAutoFilterTableHeaderUIDelegate
						&& ((BasicAutoFilterTableHeaderUIDelegate) delegate).buttonColumnAt(e.getPoint()) >= 0;
			}

			public void mouseClicked(MouseEvent e) {
				if (!onButton(e)) {
					standard.mouseClicked(e);
				}
			}

			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e) && onButton(e)) {
					BasicAutoFilterTableHeaderUIDelegate delegate = (BasicAutoFilterTableHeaderUIDelegate) getDelegate();
					delegate.showFilterPopup(delegate.buttonColumnAt(e.getPoint()));
					return;
				}
				standard.mousePressed(e);
			}

			public void mouseReleased(MouseEvent e) {
				if (!onButton(e)) {
					standard.mouseReleased(e);
				}
			}

			public void mouseEntered(MouseEvent e) {
				standard.mouseEntered(e);
			}

			public void mouseExited(MouseEvent e) {
				standard.mouseExited(e);
			}

			public void mouseDragged(MouseEvent e) {
				standard.mouseDragged(e);
			}

			public void mouseMoved(MouseEvent e) {
				standard.mouseMoved(e);
				header.repaint();
			}
		};
	}
}
