/*
 * Groups IWidget objects with one JComponent and forwards dismiss and UI-refresh calls to each
 * widget in insertion order; dismiss then empties the list and drops the component.
 */
package com.valrotra.client.gui.widgets;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JComponent;

public class Widgets
{
   private JComponent component;
   private ArrayList<IWidget> widgets;

   public Widgets()
   {
      this(null, new IWidget[0]);
   }

   public Widgets(JComponent component, IWidget[] widgets)
   {
      this.component = component;
      // Wrapped in a new ArrayList because the fixed-size Arrays.asList view would make add throw.
      this.widgets = new ArrayList<IWidget>(Arrays.asList(widgets));
   }

   public JComponent getComponent()
   {
      return component;
   }

   public void dismiss()
   {
      for (IWidget widget : widgets)
      {
         widget.dismiss();
      }
      widgets.clear();
      component = null;
   }

   public void updateComponentTreeUI()
   {
      for (IWidget widget : widgets)
      {
         widget.updateComponentTreeUI();
      }
   }

   public void add(IWidget widget)
   {
      widgets.add(widget);
   }

   public IWidget[] getContent()
   {
      // Returns a fresh array snapshot of the list.
      return widgets.toArray(new IWidget[0]);
   }
}
