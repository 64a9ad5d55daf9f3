/*
 * Lets the user pan the PDFViewer's page by dragging and zoom it with Control and the wheel. A
 * press records the screen position of the mouse and the viewport's view position. Each drag moves
 * the view by the mouse's offset from that press, and a release clears that state and restores the
 * cursor.
 */
package com.valrotra.client.tim.views;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JScrollPane;

public class PDFViewerMouseAdapter extends MouseAdapter
{
	private Point startDraggingMouse = null;
	private Point startDraggingViewPort = null;
	private Cursor oldCursor = null;
	private PDFViewer viewer;

	public PDFViewerMouseAdapter(PDFViewer viewer)
	{
		super();
		this.viewer = viewer;
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e)
	{
	    if (e.isControlDown())
	    {
	        // Rolling away from the user gives a negative rotation and zooms in by that many
	        // steps; otherwise the view zooms out.
	        if (e.getWheelRotation() < 0)
	            this.viewer.zoomIn(-e.getWheelRotation());
	        else
	            this.viewer.zoomOut(e.getWheelRotation());
	    }
	    else
	    {
	        // Without Control, the event is handed to the scroll pane so the wheel still scrolls.
	        // The panel's own wheel listener would otherwise take it.
	        this.viewer.getScrollPane().dispatchEvent(e);
	    }
	}
	
	@Override
	public void mousePressed(MouseEvent e)
	{
		this.startDraggingMouse = e.getLocationOnScreen();
		this.startDraggingViewPort = viewer.getScrollPane().getViewport().getViewPosition();
		this.oldCursor = this.viewer.getDocumentPanel().getCursor();
		this.viewer.getDocumentPanel().setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
		this.viewer.getDocumentPanel().requestFocus();
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		this.startDraggingMouse = null;
		this.startDraggingViewPort = null;
		if (this.oldCursor != null)
		{
			this.viewer.getDocumentPanel().setCursor(this.oldCursor);
			this.oldCursor = null;
		}
	}

	@Override
	public void mouseDragged(MouseEvent e)
	{
		if (this.startDraggingMouse != null && this.startDraggingViewPort != null)
		{
		    BufferedImagePanel documentPanel = this.viewer.getDocumentPanel();
		    JScrollPane scrollPane = this.viewer.getScrollPane();
		    
		    // The view moves opposite to the mouse. Dragging 50 pixels up from a view at y 100
		    // gives y 150, so the page follows the mouse.
		    int x = startDraggingViewPort.x + startDraggingMouse.x - e.getXOnScreen();
			int y = startDraggingViewPort.y + startDraggingMouse.y - e.getYOnScreen();
			
                     
            //keep the view position within the bounds of the document panel
			if (x > documentPanel.getWidth() - scrollPane.getViewport().getWidth())
			    x = documentPanel.getWidth() - scrollPane.getViewport().getWidth();
			
			if (y > documentPanel.getHeight() - scrollPane.getViewport().getHeight())
			    y = documentPanel.getHeight() - scrollPane.getViewport().getHeight();
			
			// The lower bound is applied after the upper one. A page smaller than the viewport has
			// a negative upper bound, so it is held at 0.
			if (x < 0)
			    x = 0;
            if (y < 0)
                y = 0;
			
			scrollPane.getViewport().setViewPosition(new Point(x, y));
		}
	}

}
