package com.valrotra.client.core.fields.multiobjecttextfield.horizontallist;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.plaf.basic.BasicListUI;

/**
 * Lays list cells out left to right and wraps into new rows when the width runs out, like text in
 * a paragraph.
 */
public class HorizontalListUI extends BasicListUI { 
	
	/**
	 * Flag passed through updateLayoutStateNeeded so a resize makes the wrapping be computed
	 * again.
	 */
	private static final int componentSizeChanged = 0x800;
	
	protected int hgap = 4;
	protected int vgap = 2;
	
	protected Rectangle[] componentSizes;

	protected void installListeners() {
		super.installListeners();
		list.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				updateLayoutStateNeeded |= componentSizeChanged;
				list.revalidate();
				list.repaint();
			}
		});
	}

	public void paint(Graphics g, JComponent c) {
		maybeUpdateLayoutState();
		
		ListCellRenderer renderer = list.getCellRenderer();
		ListModel model = list.getModel();
		ListSelectionModel selModel = list.getSelectionModel();
		int lead = selModel.getLeadSelectionIndex();
		// A lead index left over after elements were removed is treated as no lead.
		lead = lead < list.getModel().getSize() ? lead : -1;
		
		Rectangle r = g.getClipBounds();
		for (int i = 0; i < model.getSize(); i++) {
			// getCellBounds allows to draw only component inside the clipped area
			Rectangle bounds = getCellBounds(list, i, i);
			// Cells outside the clip area are skipped.
			if (r.intersects(bounds)) {
				paintCell(g, i, bounds, renderer, model, selModel, lead); 
			}
		}
	}
	
	public Dimension getPreferredSize(JComponent c) {
		maybeUpdateLayoutState();
		Insets insets = list.getInsets();
		int size = list.getModel().getSize();
		// An empty list still reserves one prototype row of height; width is 0 so the container
		// decides it.
		if (size == 0) {
			Object prototypeValue = list.getPrototypeCellValue();
			if (prototypeValue != null) {
				Component renderer =
					list.getCellRenderer().getListCellRendererComponent(
							list, prototypeValue, 0, false, false);
				return new Dimension(0, 
						renderer.getPreferredSize().height + insets.top + insets.bottom);
			} else {
				return new Dimension(0, 0);
			}
		} else {
			Rectangle lastElement = getCellBounds(list, size - 1, size - 1);
			int height = lastElement.y + lastElement.height + insets.bottom;
			return new Dimension(0, height);				
		}
	}	

	protected void updateLayoutState() {
		ListCellRenderer renderer = list.getCellRenderer();
		ListModel model = list.getModel();
		ListSelectionModel selModel = list.getSelectionModel();
		Insets insets = list.getInsets();
		// Rows wrap at the inner right edge.
		int maxWidth = list.getWidth() - insets.right;
		
		int size = model.getSize();
		int currentX = insets.left;
		int currentY = insets.top;
		int maxRowHeight = 0;
		componentSizes = new Rectangle[size];
		
		// Create a renderer for each component, take the component size into
		// account and put it on the position inside the component area. If the 
		// component is higher than the elements next to it then extend the maximum 
		// height. If the maximum width is reached then move the current position 
		// back to the left and down below the highest element of the current row.
		if (renderer != null) {
			for (int i = 0; i < size; i++) {
				Object value = model.getElementAt(i); 
				boolean isSelected = selModel.isSelectedIndex(i);
				Component component = renderer.getListCellRendererComponent(
						list, value, i, isSelected, false);
				Dimension componentSize = component.getPreferredSize();
				// A cell wider than the whole row still goes on its own line, since wrapping is
				// checked only against the current position.
				if (currentX + componentSize.width > maxWidth) {
					currentX = insets.left;
					// Force new line
					currentY += maxRowHeight + vgap;
					maxRowHeight = 0;
				}

				componentSizes[i] = new Rectangle(
						currentX,
						currentY,
						componentSize.width,
						componentSize.height);
				// Fix row height
				maxRowHeight = Math.max(maxRowHeight, componentSize.height);

				// Example: widths 50 and 30 from x 0 give cells at 0 and 54.
				currentX += componentSize.width + hgap;
			}
		} else {
			// Empty component size, is needed for correct size and position of the input component 
			for (int i = 0; i < size; i++) {
				componentSizes[i] = new Rectangle(0, 0, 0, 0);
			}
		}
	}

	public int locationToIndex(JList list, Point location) {
		maybeUpdateLayoutState();
		// Find the component for which y and x is inside the rectangle
		for (int i = 0; i < componentSizes.length; i++) {
			Rectangle r = componentSizes[i];
			if (r.contains(location)) {
				return i;
			}
		}
		return -1;
	}

	public Point indexToLocation(JList list, int index) {
		maybeUpdateLayoutState();
		if (index >= 0 && index < componentSizes.length) {
			Rectangle rect = componentSizes[index];
			return new Point(rect.x, rect.y);
		} else {
			return new Point(0, 0);
		}
	}

	public Rectangle getCellBounds(JList list, int index1, int index2) {
		maybeUpdateLayoutState();
		int minIndex = Math.min(index1, index2);
		int maxIndex = Math.max(index1, index2);
		
		// A -1 index, as given for no selection, counts as the other end of the range.
		if (minIndex == -1) {
			minIndex = maxIndex;
		}
		
		// If index is inside position list then unify all rectangle of
		// the range. Otherwise return empty rectangle
		if (minIndex >= 0 && maxIndex  < componentSizes.length) {
			// getBounds copies the rectangle, so adding to the union leaves the stored layout
			// unchanged.
			Rectangle union = componentSizes[minIndex].getBounds();
			if (minIndex != maxIndex) {
				for (int i = minIndex + 1; i <= maxIndex; i++) {
					union.add(componentSizes[i].getBounds());
				}
			}
			return union;
		} else {
			return new Rectangle(0, 0, 0, 0);
		}
	}
}
