package com.valrotra.client.gui.dialog.fields;

import com.veltaren.client.gui.dialog.HelpSupportingTextArea;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.tools.translator.Translations;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

import org.apache.log4j.Logger;

public class TableCellTextAreaField extends TextAreaField {

   private static Logger log = Logger.getLogger(TableCellTextAreaField.class);

   /**
    * A text area for use in a table cell.
    */
   private static class TableCellTextArea extends HelpSupportingTextArea {

      /**
       * A text area for use in a table cell. This grows its preferred height
       * to its preferred height plus any visible horizontal scrollbar plus
       * one pixel.
       */
      public TableCellTextArea() {
         super();
      }

      /**
       * Override to include size of any visible horizontal scrollbar
       */
      @Override
      public Dimension getPreferredSize() {
         Dimension pSize = super.getPreferredSize();
         // Only adds scrollbar height when the area actually sits in a scroll pane's viewport.
         if ((getParent() instanceof JViewport)
               && (getParent().getParent() instanceof JScrollPane)) {
            JScrollPane scrollPane = (JScrollPane) getParent().getParent();
            JScrollBar hbar = scrollPane.getHorizontalScrollBar();
            if ((hbar != null) && hbar.isVisible()) {
               pSize.height += hbar.getHeight();
            }
         }
         // The extra pixel is added in every case.
         pSize.height++;
         return pSize;
      }
   }


   /**
    * A scroll pane that passes focus requests on to the text area it contains.
    */
   private class TableCellScrollPane extends JScrollPane {

      private TableCellScrollPane(Component view) {
         super(view);
      }

      @Override
      public void requestFocus() {
         // Forwarding focus to the inner area lets a table editor focusing the scroll pane reach
         // the text.
         component.requestFocus();
      }
   }

   @Override
   protected HelpSupportingTextArea createArea(Translations translations, String tooltipText) {
      HelpSupportingTextArea textArea = new TableCellTextArea();
      ComponentFactory.TEXT.configureArea(textArea, context, local, tooltipText, getAttributeType().isEditable());

      return textArea;
   }

   @Override
   protected JScrollPane createScroller() {
      JScrollPane pane = new TableCellScrollPane(component);
      return ComponentFactory.PANEL.configure(pane, context, local, false, null);
   }

   @Override
   protected void configureWrappingAndScroller() {
      super.configureWrappingAndScroller();

      // Table cells never show a vertical bar and scroll horizontally as needed, overriding any
      // configured policy.
      scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
   }
}
