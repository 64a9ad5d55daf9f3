/*
 * Renders each list item as text inside a rounded border. The border is drawn heavier when the
 * item is under the mouse, as reported by the shared indicator, or when the cell has focus.
 */
package com.valrotra.client.core.fields.multiobjecttextfield;

import com.valrotra.client.core.fields.multiobjecttextfield.horizontallist.MouseOverIndicator;
import com.valrotra.client.gui.tools.RoundBorder;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.border.Border;

public class MultiObjectTextRenderer extends DefaultListCellRenderer
{
   protected MouseOverIndicator mouseOverIndicator;
   protected Border defaultBorder;
   protected Border boldBorder;
   protected boolean darkTheme;

   public MultiObjectTextRenderer(MouseOverIndicator mouseOverIndicator, boolean darkTheme)
   {
      this.mouseOverIndicator = mouseOverIndicator;
      this.darkTheme = darkTheme;
      this.defaultBorder = new RoundBorder(8, 8, Color.lightGray);
      // The bold border copies the default border's insets, so the cell keeps the same size when
      // it switches borders. Only its colour and its 2-pixel line change.
      this.boldBorder = new RoundBorder(8, 8, Color.black, defaultBorder.getBorderInsets(this), 2f);
   }

   @Override
   public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
   {
      // The superclass sets the text and the selection colours; only the border is replaced
      // afterwards.
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

      // For example, a cell under the mouse gets the bold border even when it is not focused.
      if (mouseOverIndicator.isMouseOver(index) || cellHasFocus)
         setBorder(boldBorder);
      else
         setBorder(defaultBorder);

      return this;
   }
}
