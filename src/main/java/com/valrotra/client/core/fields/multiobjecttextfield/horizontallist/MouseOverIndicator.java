/*
 * Tracks the index of the list cell under the mouse pointer, using -1 for none. It notifies
 * registered listeners with the old and new index only when that index changes. The Handler
 * updates the index on mouse motion, drags and exits. It also updates on model changes, reading
 * the pointer position from the screen, and moves its data listener when the list's model is
 * replaced.
 */
package com.valrotra.client.core.fields.multiobjecttextfield.horizontallist;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EventListener;
import java.util.EventObject;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Indicate where the mouse is and notifies its listener if it changes.
 */
public class MouseOverIndicator {
  private JList list;

  public static interface MouseOverListener extends EventListener {
    public void mouseOverChanged(MouseOverChangedEvent e);
  }

  public static class MouseOverChangedEvent extends EventObject {
    int oldIndex;
    int newIndex;

    public MouseOverChangedEvent(JList source, int oldIndex, int newIndex) {
      super(source);
      this.oldIndex = oldIndex;
      this.newIndex = newIndex;
    }

    public int getOldIndex() {
      return oldIndex;
    }

    public int getNewIndex() {
      return newIndex;
    }

    public JList getList() {
      return (JList) getSource();
    }
  }

  /**
   * -1 means no cell is hovered; it is the starting value and is set again when the mouse leaves
   * the list.
   */
  private int mouseOverIndex = -1;
  private EventListenerList listenerList = new EventListenerList();

  public MouseOverIndicator(JList list) {
    this.list = list;
    Handler handler = new Handler();
    list.addMouseListener(handler);
    list.addMouseMotionListener(handler);
    list.getModel().addListDataListener(handler);
    list.addPropertyChangeListener(handler);
  }

  /**
   * Returns true for -1 while no cell is hovered.
   */
  public boolean isMouseOver(int index) {
    return mouseOverIndex == index;
  }

  public int getMouseOverIndex() {
    return mouseOverIndex;
  }

  public Object getMouseOverValue() {
    if(mouseOverIndex != -1) {
      return list.getModel().getElementAt(mouseOverIndex);
    }
    return null;
  }

  public void addMouseOverListener(MouseOverListener listener) {
    listenerList.add(MouseOverListener.class, listener);
  }

  public void removeMouseOverListener(MouseOverListener listener) {
    listenerList.remove(MouseOverListener.class, listener);
  }

  private void updateMouseOver(Point mousePosition) {
    // locationToIndex returns the closest cell, so over empty space the index still names a cell;
    // it returns -1 only for an empty model.
    int index = list.locationToIndex(mousePosition);
    updateMouseOver(index);
  }

  private void updateMouseOver(int index) {
    // Moves within the same cell leave the index equal, so no event fires and no repaint is
    // triggered.
    if (index != mouseOverIndex) {
      int oldIndex = mouseOverIndex;
      mouseOverIndex = index;
      fireMouseOverChanged(oldIndex, index);
    }
  }

  private void fireMouseOverChanged(int oldIndex, int newIndex) {
    MouseOverChangedEvent event = new MouseOverChangedEvent(list, oldIndex, newIndex);
    for (MouseOverListener listener : listenerList.getListeners(MouseOverListener.class)) {
      listener.mouseOverChanged(event);
    }
  }

  private class Handler implements MouseListener, MouseMotionListener, ListDataListener, PropertyChangeListener {
    public void mouseExited(MouseEvent e) {
      updateMouseOver(-1);
    }

    public void mouseMoved(MouseEvent e) {
      updateMouseOver(e.getPoint());
    }

    public void mouseDragged(MouseEvent e) {
      updateMouseOver(e.getPoint());
    }

    /**
     * Adding or removing elements shifts the cells under a pointer that has not moved, so the
     * position is read again from the screen.
     */
    public void intervalAdded(ListDataEvent e) {
      updateMouseOver(getMousePosition());
    }

    public void intervalRemoved(ListDataEvent e) {
      updateMouseOver(getMousePosition());
    }

    public void contentsChanged(ListDataEvent e) {
      updateMouseOver(getMousePosition());
    }

    public void propertyChange(PropertyChangeEvent evt) {
      // Without this, the handler would keep listening to the old model and miss changes to the
      // new one.
      if ("model".equals(evt.getPropertyName())) {
        ((ListModel) evt.getOldValue()).removeListDataListener(this);
        ((ListModel) evt.getNewValue()).addListDataListener(this);
      }
    }

    private Point getMousePosition() {
      // The screen position is turned into list coordinates; it can fall outside the list.
      Point location = MouseInfo.getPointerInfo().getLocation();
      SwingUtilities.convertPointFromScreen(location, list);
      return location;
    }

    /**
     * These callbacks are empty; only mouseExited is acted on from MouseListener.
     */
    public void mouseClicked(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }
  }
}
