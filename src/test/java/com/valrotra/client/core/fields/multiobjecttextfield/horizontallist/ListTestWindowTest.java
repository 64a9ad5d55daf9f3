/*
 * Starts the ListTest demo through its main method and finds its frame by the JList in the centre
 * of the content pane. It then checks, on the event thread, that hovering a cell adds a second
 * component to that cell's rendering and to no other.
 */
package com.valrotra.client.core.fields.multiobjecttextfield.horizontallist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ListTestWindowTest {

	@Test
	void mainOpensTheListAndTheHoveredCellGetsTheDeleteIcon() throws Exception {
		ListTest.main(new String[0]);
		JFrame frame = (JFrame) Arrays.stream(Frame.getFrames()).filter(f -> f.isShowing() && f instanceof JFrame
				&& ((BorderLayout) ((JFrame) f).getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER) instanceof JList).findFirst().orElseThrow();
		try {
			JList list = (JList) ((BorderLayout) frame.getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER);
			assertEquals(20, list.getModel().getSize());
			SwingUtilities.invokeAndWait(() -> {
				Point cell = list.indexToLocation(1);
				// A move 2 pixels inside cell 1 marks that cell as hovered; the renderer is then
				// asked directly for cells 1 and 0.
				list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_MOVED, 0, 0, cell.x + 2, cell.y + 2, 0, false));
				assertEquals(2, rendered(list, 1).getComponentCount());
				assertEquals(1, rendered(list, 0).getComponentCount());
			});
		} finally {
			// Disposed in finally so a failed check does not leave the frame open for later tests.
			frame.dispose();
		}
	}

	private static JPanel rendered(JList list, int index) {
		// Rendered unselected and unfocused, so only the hover can change the child count.
		return (JPanel) list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(index), index, false, false);
	}
}
