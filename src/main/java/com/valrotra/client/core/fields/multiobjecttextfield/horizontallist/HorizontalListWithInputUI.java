package com.valrotra.client.core.fields.multiobjecttextfield.horizontallist;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComponent;

/**
 * Adds placement of the input component to the horizontal layout, and counts it in the preferred
 * height.
 */
public class HorizontalListWithInputUI extends HorizontalListUI {
	
	@Override
	public Dimension getPreferredSize(JComponent c) {
		maybeUpdateLayoutState();
		Component inputComponent = ((HorizontalListWithInput)list).getInputComponent();
		// A hidden input takes no space.
		if (inputComponent == null || !inputComponent.isVisible()) 
			return super.getPreferredSize(c);
		int elementsHeight = super.getPreferredSize(c).height;
		// Uses the input's location set by the last layout pass.
		int inputHeight = inputComponent.getLocation().y + inputComponent.getHeight() + list.getInsets().bottom;
		return new Dimension(0, Math.max(inputHeight, elementsHeight));
	}
	
	protected void updateLayoutState() {
		super.updateLayoutState();
		
		Component inputComponent = ((HorizontalListWithInput) list).getInputComponent();
		
		if (inputComponent != null) {
			Dimension inputSize = inputComponent.getPreferredSize();
			Insets insets = list.getInsets();
			int maxWidth = list.getWidth() - insets.right;
			int x = 0;
			int y = 0;
			int yAlignment = 0;
			int rowHeight = 0;
			
			if (componentSizes.length > 0) {
				// Put the input component to the right of the last element.
				Rectangle lastElement = componentSizes[componentSizes.length - 1];
				x = lastElement.x + lastElement.width + hgap;
				y = lastElement.y;
				
				// Find total row height
				for (int i = componentSizes.length - 1; i >= 0; i--) {
					Rectangle bound = componentSizes[i];
					if (bound.y == y) {
						rowHeight = Math.max(rowHeight, bound.height);
					} else {
						break;
					}
				}
				// Centres the input vertically on the last row; example: row 24 and input 20 give
				// an offset of 2.
				yAlignment = (rowHeight - inputSize.height) / 2;
			} else {
				// Put the editor on the top left position
				x = insets.left;
				y = insets.top;
				// If PrototypeValue is available then get the renderer component
				// and take the height into account. This avoids creation an 
				// editor with less height then all other element cells.
				if (list.getPrototypeCellValue() != null) {
					Component renderer =
						list.getCellRenderer().getListCellRendererComponent(
								list, list.getPrototypeCellValue(), 0, false, false);
					yAlignment = (renderer.getPreferredSize().height - inputSize.height) / 2;
				}
			}
			
			// The input stretches to fill what is left of the row.
			if (x + inputSize.width <= maxWidth) { 
				inputComponent.setLocation(x, y + yAlignment);
				inputComponent.setSize(new Dimension(maxWidth - x, inputSize.height));
			} else { // Do a new line..
				x = insets.left;
				// Wrapping moves the input below the last row, keeping the same alignment offset.
				inputComponent.setLocation(x, y + rowHeight + vgap + yAlignment);
				inputComponent.setSize(new Dimension(maxWidth - x, inputSize.height));
			}
		}
	}
}
