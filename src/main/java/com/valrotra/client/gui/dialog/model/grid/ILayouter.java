package com.valrotra.client.gui.dialog.model.grid;

import com.valrotra.client.gui.dialog.IDialogProvider;
import com.valrotra.client.gui.dialog.model.TabComponent;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * An interface for an algorithm that builds a panel from a dialog.
 */
public interface ILayouter
{
   /**
    * Creates a grid for the children of the specified <code>dialogElement</code> and adds its container on topPanel.
    *
    * @param dialogElement
    *           The element to create the grid from. It contains the children in which the grid should be created.
    * @param formPanel
    *           The panel used for displaying information, reporting errors and starting dialog actions.
    * @param topPanel
    *           The panel where the container should be added.
    */
   JComponent layout(TabComponent dialogElement, IDialogProvider formPanel, JPanel topPanel);

   /**
    * Returns the row layout of the built grid as a string.
    */
   String getRowLayout();
}
