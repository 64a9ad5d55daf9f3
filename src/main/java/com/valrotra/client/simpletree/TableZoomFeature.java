/*
 * Supplies listeners that zoom a table by changing its row height and deriving the table font size
 * from that height, with all sizes kept in the shared JIDETableManager. The Home key resets the
 * height to the manager's default. Ctrl plus the mouse wheel grows or shrinks the height by one
 * pixel per wheel step, with a floor of 8. Wheel events without Ctrl are passed on to the
 * listeners supplied when the wheel listener was created. setManager must be called before any
 * event arrives, because both listeners read the manager field when they handle an event.
 */
package com.valrotra.client.simpletree;

import com.valrotra.client.gui.tools.MouseWheelSupport;
import com.jidesoft.grid.TableScrollPane;
import com.jidesoft.grid.TreeTable;

import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JScrollBar;
import javax.swing.JTable;

import org.apache.log4j.Logger;

public class TableZoomFeature {
	private static Logger log = Logger.getLogger(TableZoomFeature.class);
	private KeyListener zoomKeyListener;
	private MouseWheelListener zoomMouseWheelListener;
	private JIDETableManager manager;
	
	public void setManager(JIDETableManager man){
		this.manager = man;
	}
	/**
	 * Builds a new key listener on every call and stores it, replacing the previous one.
	 */
	public KeyListener getZoomKeyListener(){
		initZoomKeyListener();
		return zoomKeyListener;
	}
	/**
	 * Returns the wheel listener made by the latest getZoomMouseWheelListener call, or null if
	 * none has been made yet.
	 */
	public MouseWheelListener getOldZoomMouseWheelListener(){
		return zoomMouseWheelListener;
	}
	/**
	 * The given listeners receive every wheel event made without Ctrl. The newly built listener
	 * replaces the stored one.
	 */
	public MouseWheelListener getZoomMouseWheelListener(MouseWheelListener[] mwl){
		initZoomMouseWheelListener(mwl);
		return zoomMouseWheelListener;
	}
	
	private void initZoomKeyListener(){
		this.zoomKeyListener = new KeyListener(){
			public void keyPressed(KeyEvent e){
				// Home resets the row height to the default and sets the font size to that height
				// minus getRowFontHightOffset.
				if (e.getKeyCode() == KeyEvent.VK_HOME){
					manager.setCustomRowHeight(manager.getDefaultRowHeight());
					// The source is tested as JTable first, then TreeTable, then TableScrollPane.
					// For a scroll pane, the main table's height and font are used. Any other
					// source only gets the stored height reset.
					if (e.getSource() instanceof JTable){
						((JTable)e.getSource()).setRowHeight(manager.getCustomRowHeight());
						manager.setTableFont(new Font(((JTable)e.getSource()).getFont().getName(),
								(((JTable)e.getSource()).getFont().getStyle()),
								(manager.getCustomRowHeight() - manager.getRowFontHightOffset())));
					}
					else if (e.getSource() instanceof TreeTable){
						((TreeTable)e.getSource()).setRowHeight(manager.getCustomRowHeight());
						manager.setTableFont(new Font(((TreeTable)e.getSource()).getFont().getName(),
								(((TreeTable)e.getSource()).getFont().getStyle()),
								(manager.getCustomRowHeight() - manager.getRowFontHightOffset())));
						}
					else if (e.getSource() instanceof TableScrollPane){
						((TableScrollPane)e.getSource()).getMainTable().setRowHeight(manager.getCustomRowHeight());
						manager.setTableFont(new Font(((TableScrollPane)e.getSource()).getMainTable().getFont().getName(),
								(((TableScrollPane)e.getSource()).getMainTable().getFont().getStyle()),
								(manager.getCustomRowHeight() - manager.getRowFontHightOffset())));
					}
				}
			}

			public void keyReleased(KeyEvent e) {}

			public void keyTyped(KeyEvent e) {}

		};
	}
	private void initZoomMouseWheelListener(final MouseWheelListener[] mwl){
		this.zoomMouseWheelListener = new TableZoomFeatureMouseWheelListener(mwl);
	}
	
	/**
	 * Wheel listener that holds the delegate listeners and carries the
	 * MouseWheelSupport.ExcludeFromMouseWheelEventPropagation marker interface.
	 */
	private class TableZoomFeatureMouseWheelListener implements MouseWheelListener, MouseWheelSupport.ExcludeFromMouseWheelEventPropagation {
		private MouseWheelListener[] mwl;

		public TableZoomFeatureMouseWheelListener(MouseWheelListener[] mwl) {
			this.mwl = mwl;
		}

		@Override
		public void mouseWheelMoved(MouseWheelEvent e) {
			if(e.isControlDown()){
				// A wheel turned upward gives a negative rotation, so subtracting it enlarges
				// rows. For example, height 20 with rotation -2 becomes 22, while height 20 with
				// rotation 15 would drop to 5 and is clamped to 8.
				if (manager.getCustomRowHeight() - e.getWheelRotation() > 8){
					manager.setCustomRowHeight(manager.getCustomRowHeight() - e.getWheelRotation());
				}
				else {
					manager.setCustomRowHeight(8);
				}
				if (e.getSource() instanceof JTable){
					((JTable)e.getSource()).setRowHeight(manager.getCustomRowHeight());
					// The font size is the row height minus the manager's offset, but at least 1.
					// For example, height 8 with offset 10 gives size 1, and height 22 with offset
					// 4 gives size 18.
					if (manager.getCustomRowHeight() - manager.getRowFontHightOffset() < 1){
					manager.setTableFont(new Font(((JTable)e.getSource()).getFont().getName(),
							(((JTable)e.getSource()).getFont().getStyle()),
							1));
					}
					else{
						manager.setTableFont(new Font(((JTable)e.getSource()).getFont().getName(),
								(((JTable)e.getSource()).getFont().getStyle()),
								(manager.getCustomRowHeight() - manager.getRowFontHightOffset())));
					}
				}
				else if (e.getSource() instanceof TreeTable){
					((TreeTable)e.getSource()).setRowHeight(manager.getCustomRowHeight());
					if (manager.getCustomRowHeight() - manager.getRowFontHightOffset() < 1){
						manager.setTableFont(new Font(((TreeTable)e.getSource()).getFont().getName(),
								(((TreeTable)e.getSource()).getFont().getStyle()),
								1));
					}
					else{
						manager.setTableFont(new Font(((TreeTable)e.getSource()).getFont().getName(),
								(((TreeTable)e.getSource()).getFont().getStyle()),
								(manager.getCustomRowHeight() - manager.getRowFontHightOffset())));
					}
				}
				else if (e.getSource() instanceof TableScrollPane){
					TableScrollPane content = (TableScrollPane) e.getSource();
					content.getMainTable().setRowHeight(manager.getCustomRowHeight());
					if (manager.getCustomRowHeight() - manager.getRowFontHightOffset() < 1){
						manager.setTableFont(new Font(content.getMainTable().getFont().getName(),
								(content.getMainTable().getFont().getStyle()),
								1));
					}
					else{
						manager.setTableFont(new Font(content.getMainTable().getFont().getName(),
								(content.getMainTable().getFont().getStyle()),
								(manager.getCustomRowHeight() - manager.getRowFontHightOffset())));
					}
					// For a scroll pane, both scroll bars also shift by the negated wheel
					// rotation, and neither goes below 0.
					JScrollBar bar = content.getHorizontalScrollBar();
					if (bar.getValue()- e.getWheelRotation() < 0) {
						bar.setValue(0);
					} else{
						bar.setValue(bar.getValue()-e.getWheelRotation());
					}
					bar = content.getVerticalScrollBar();
					if (bar.getValue()- e.getWheelRotation() < 0) {
						bar.setValue(0);
					} else{
						bar.setValue(bar.getValue()-e.getWheelRotation());
					}
				}
			}
			else {
				// Without Ctrl, the event goes to each stored listener in array order.
				for (MouseWheelListener listener : mwl) {
					listener.mouseWheelMoved(e);
				}
			}
		}


	}
}
