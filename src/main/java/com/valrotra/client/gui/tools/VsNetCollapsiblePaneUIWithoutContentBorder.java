package com.valrotra.client.gui.tools;

import com.jidesoft.plaf.basic.BasicCollapsiblePaneTitlePane;
import com.jidesoft.plaf.basic.BasicCollapsiblePaneUI;
import com.jidesoft.plaf.vsnet.VsnetCollapsiblePaneUI;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Point;

/**
 * This is JIDE's VsNetCollapsiblePaneUI but shifts the content one pixel to the left and down and widens it by two pixels
 * so that the surrounding border of the JIDE component is not visible.
 */
public class VsNetCollapsiblePaneUIWithoutContentBorder extends VsnetCollapsiblePaneUI
	{
	/**
	 * After the standard layout, components are enlarged to cover the one-pixel content border.
	 */
	@Override
	protected LayoutManager createLayoutManager()
		{
		return new BasicCollapsiblePaneUI.CollapsiblePaneLayout(this)
			{
			@Override
			public void layoutContainer(Container container)
				{
				super.layoutContainer(container);

				for (Component component : container.getComponents())
					{
					Point location = component.getLocation();
					Dimension size = component.getSize();
					// the title pane only grows by one pixel in height,
					// all other components are shifted and widened to cover the content border
					if (component instanceof BasicCollapsiblePaneTitlePane)
						{
						// The title pane keeps its position and only grows by one pixel so it
						// meets the shifted content.
						component.setSize(size.width, size.height + 1);
						}
					else
						{
						// Shift left by one and widen by two so one pixel overhangs each side; the
						// content also moves down by one.
						component.setLocation(location.x - 1, location.y + 1);
						component.setSize(size.width + 2, size.height);
						}
					}
				}
			};
		}
	}
