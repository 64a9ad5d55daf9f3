/*
 * Shows a delete icon at the right edge of the list cell under the mouse, and removes that element
 * when the mouse is released over the icon. install takes the list's existing mouse listeners off
 * and hands them to a forwarding listener, which withholds clicks, presses and releases that land
 * on the icon. A MouseOverIndicator tracks the hovered index, and a listener repaints the old and
 * new cells when that index changes. A wrapping renderer puts the original renderer's component in
 * a panel and adds the icon label only for the hovered cell. A property listener keeps that
 * wrapper installed if another renderer is set later. Deleting needs a DefaultListModel.
 */
package com.valrotra.client.core.fields.multiobjecttextfield.horizontallist;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.event.EventListenerList;

public class MouseOverDelete {
  /**
   * Pixel gap between the icon and the cell's right edge; the hit test, the icon placement and the
   * minimum cell size all use it.
   */
  public static final int DELETE_BUTTON_AND_BORDER_GAP = 3;

  public static void install(JList list, Icon deleteIcon) {
    // The listeners are taken off so they only get events through the adapter, which can hold back
    // the ones aimed at the icon.
    MouseListener[] existingListeners = list.getMouseListeners();
    for (MouseListener existingListener : existingListeners) {
      list.removeMouseListener(existingListener);
    }

    // This is created after the removal, so its own handler stays registered directly on the list
    // and sees every mouse event, including those on the icon.
    MouseOverIndicator mouseOverIndicator = new MouseOverIndicator(list);
    mouseOverIndicator.addMouseOverListener(new MouseOverDeleteMouseOverListener());
    MouseOverDeleteMouseListener adapter = new MouseOverDeleteMouseListener(list, deleteIcon, existingListeners);
    list.addMouseListener(adapter);

    // The list's current renderer becomes the inner renderer, so cells keep their usual look under
    // the icon.
    MouseOverDeleteRenderer renderer = new MouseOverDeleteRenderer(deleteIcon, mouseOverIndicator, list.getCellRenderer());
    list.setCellRenderer(renderer);

    MouseOverDeleteCellRenderChangeListener propertyChangeListener = new MouseOverDeleteCellRenderChangeListener();
    list.addPropertyChangeListener("cellRenderer", propertyChangeListener);
  }

  public static class MouseOverDeleteCellRenderChangeListener implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent evt) {
      Object source = evt.getSource();
      Object oldRenderer = evt.getOldValue();
      Object newRenderer = evt.getNewValue();
      // setCellRenderer below fires this listener again, but then the old value is the plain
      // renderer, so the check fails and the recursion stops.
      if (source instanceof JList && oldRenderer instanceof MouseOverDeleteRenderer && newRenderer instanceof ListCellRenderer) {
        ((MouseOverDeleteRenderer)oldRenderer).setDefaultRenderer((ListCellRenderer)newRenderer);
        ((JList)source).setCellRenderer((MouseOverDeleteRenderer) oldRenderer);
      }
    }
  }

  public static class MouseOverDeleteMouseOverListener implements MouseOverIndicator.MouseOverListener {
    public void mouseOverChanged(MouseOverIndicator.MouseOverChangedEvent e) {
      // Repaints the old and the new cell so the icon is drawn on one and cleared on the other;
      // bounds are null for an index of -1 or out of range, and that cell is skipped.
      for (int index : new int[] {e.getOldIndex(), e.getNewIndex()}) {
        Rectangle repaintBounds = e.getList().getCellBounds(index, index);
        if (repaintBounds != null) {
          e.getList().repaint(repaintBounds);
        }
      }
    }
  }

  /**
   * Stands in for the list's original mouse listeners and forwards every event to them, except
   * those that hit the delete icon on an enabled list.
   */
  public static class MouseOverDeleteMouseListener implements MouseListener {
    private JList list;
    private Icon deleteIcon;
    private EventListenerList listenerList = new EventListenerList();

    public MouseOverDeleteMouseListener(JList list, Icon deleteIcon, MouseListener[] mouseListeners) {
      this.list = list;
      this.deleteIcon = deleteIcon;
      for (MouseListener listener : mouseListeners) {
        listenerList.add(MouseListener.class, listener);
      }
    }

    /**
     * A click or press on the icon is dropped, so the wrapped listeners never see it.
     */
    public void mouseClicked(MouseEvent e) {
      if(list.isEnabled() && isMouseOverDeleteIcon(e)) {
        return;
      }
      for (MouseListener listener : listenerList.getListeners(MouseListener.class)) {
        listener.mouseClicked(e);
      }
    }

    public void mousePressed(MouseEvent e) {
      if(list.isEnabled() && isMouseOverDeleteIcon(e)) {
        return;
      }
      for (MouseListener listener : listenerList.getListeners(MouseListener.class)) {
        listener.mousePressed(e);
      }
    }

    /**
     * Enter and exit events carry no position check and are always passed on.
     */
    public void mouseEntered(MouseEvent e) {
      for (MouseListener listener : listenerList.getListeners(MouseListener.class)) {
        listener.mouseEntered(e);
      }
    }

    public void mouseExited(MouseEvent e) {
      for (MouseListener listener : listenerList.getListeners(MouseListener.class)) {
        listener.mouseExited(e);
      }
    }

    /**
     * The element is found from the release point alone, so a press elsewhere followed by a
     * release on the icon also deletes.
     */
    public void mouseReleased(MouseEvent e) {
      if(list.isEnabled() && isMouseOverDeleteIcon(e)) {
        removeMouseOverElement(e);
        return;
      }
      for (MouseListener listener : listenerList.getListeners(MouseListener.class)) {
        listener.mouseReleased(e);
      }
    }

    /**
     * Only x is tested, against an open band just inside the cell's right edge. With cell x=0,
     * width 80 and a 16px icon, x must lie in (61, 77).
     */
    private boolean isMouseOverDeleteIcon(MouseEvent e) {
      final Point location = e.getPoint();
      final int mouseOverIndex = list.locationToIndex(location);
      if (mouseOverIndex != -1) {
        // The index comes from locationToIndex and is not -1 here, so the bounds are non-null.
        Rectangle rectangle = list.getCellBounds(mouseOverIndex, mouseOverIndex);
        int x = location.x;
        if (x > (rectangle.x + rectangle.width - deleteIcon.getIconWidth() -
            DELETE_BUTTON_AND_BORDER_GAP)
            && x < (rectangle.x + rectangle.width - DELETE_BUTTON_AND_BORDER_GAP)) {
          return true;
        }
      }
      return false;
    }

    private void removeMouseOverElement(MouseEvent e) {
      ListModel model = list.getModel();
      // Throws from inside the mouse release handler when the model has no remove method.
      if (model instanceof DefaultListModel) {
        int mouseOverIndex = list.locationToIndex(e.getPoint());
        ((DefaultListModel) model).remove(mouseOverIndex);
      } else {
        throw new IllegalArgumentException("List model have to extend DefaultListModel.");
      }
    }
  }

  /**
   * One panel is reused for every cell: the inner renderer's component is placed in it, with the
   * delete label on top for the hovered cell.
   */
  public static class MouseOverDeleteRenderer extends JPanel implements ListCellRenderer {
    private ListCellRenderer defaultRenderer;
    private MouseOverIndicator mouseOverIndicator;
    /**
     * Remembered so the layout can tell the inner component apart from the delete label.
     */
    private Component defaultComponent;
    private JLabel deleteLabel;

    public MouseOverDeleteRenderer(Icon deleteIcon, MouseOverIndicator mouseOverIndicator, ListCellRenderer defaultRenderer) {
      this.defaultRenderer = defaultRenderer;
      this.mouseOverIndicator = mouseOverIndicator;
      deleteLabel = new JLabel(deleteIcon);
      deleteLabel.setOpaque(false);
      setLayout(new MouseOverDeleteRendererPanelLayout(deleteIcon));
    }

    public ListCellRenderer getDefaultRenderer() {
      return defaultRenderer;
    }

    public void setDefaultRenderer(ListCellRenderer defaultRenderer) {
      this.defaultRenderer = defaultRenderer;
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      // The inner renderer runs first; selection and focus colors come from its component, which
      // fills the panel.
      defaultComponent = defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

      setBackground(list.getBackground());
      if (defaultComponent instanceof JComponent) {
        // JList reads tooltips from the returned component, so the inner component's tooltip is
        // copied onto the panel.
        setToolTipText(((JComponent) defaultComponent).getToolTipText());
      }

      // The panel still holds the previous cell's children, so it is emptied before each use.
      removeAll();
      add(defaultComponent);
      // The mouse over handling is modified to not show delete
      // if list is disabled.
      if (list.isEnabled() && mouseOverIndicator.isMouseOver(index)) {
        add(deleteLabel);
      }
      return this;
    }
  }

  /**
   * Sizes the cell from the inner component but never smaller than the icon plus the gap on both
   * sides. It lets the inner component fill the panel and overlays the icon at the right edge.
   */
  public static class MouseOverDeleteRendererPanelLayout implements LayoutManager {
    private Icon deleteIcon;

    public MouseOverDeleteRendererPanelLayout(Icon deleteIcon) {
      this.deleteIcon = deleteIcon;
    }

    public void addLayoutComponent(String name, Component comp) {}

    public void removeLayoutComponent(Component comp) {}

    public Dimension preferredLayoutSize(Container parent) {
      MouseOverDeleteRenderer panel = (MouseOverDeleteRenderer) parent;
      int width = 0;
      int height = 0;
      for (Component component : parent.getComponents()) {
        // Only the current inner component counts; the delete label does not add to the preferred
        // size.
        if (component == panel.defaultComponent) {
          Dimension prefSize = component.getPreferredSize();
          width = prefSize.width;
          height = prefSize.height;
          break;
        }
      }
      // With a 16x16 icon and a gap of 3, the cell is at least 22x22.
      width = Math.max(width, deleteIcon.getIconWidth() + 2 * DELETE_BUTTON_AND_BORDER_GAP);
      height = Math.max(height, deleteIcon.getIconHeight() + 2 * DELETE_BUTTON_AND_BORDER_GAP);
      return new Dimension(width, height);
    }

    public Dimension minimumLayoutSize(Container parent) {
      MouseOverDeleteRenderer panel = (MouseOverDeleteRenderer) parent;
      int width = 0;
      int height = 0;
      for (Component component : parent.getComponents()) {
        if (component == panel.defaultComponent) {
          Dimension minSize = component.getMinimumSize();
          width = minSize.width;
          height = minSize.height;
          break;
        }
      }
      width = Math.max(width, deleteIcon.getIconWidth() + 2 * DELETE_BUTTON_AND_BORDER_GAP);
      height = Math.max(height, deleteIcon.getIconHeight() + 2 * DELETE_BUTTON_AND_BORDER_GAP);
      return new Dimension(width, height);
    }

    public void layoutContainer(Container parent) {
      MouseOverDeleteRenderer panel = (MouseOverDeleteRenderer) parent;
      for (Component component : parent.getComponents()) {
        if (component == panel.defaultComponent) {
          // The inner component fills the whole panel, so the label overlaps it instead of taking
          // space beside it.
          component.setLocation(0, 0);
          component.setSize(parent.getSize());
        } else if (component == panel.deleteLabel) {
          Dimension deletePrefSize = new Dimension(deleteIcon.getIconWidth(),deleteIcon.getIconHeight());
          // For an 80x20 panel and a 16x16 icon, the label sits at (61, 2), vertically centered.
          component.setLocation(
            parent.getWidth() - deletePrefSize.width - DELETE_BUTTON_AND_BORDER_GAP,
            (parent.getHeight() - deletePrefSize.height) / 2
          );
          component.setSize(deletePrefSize);
          // Z order 0 paints the label above the inner component.
          parent.setComponentZOrder(component, 0);
        }
      }
    }
  }
}
