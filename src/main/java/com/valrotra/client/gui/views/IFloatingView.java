/*
 * View with its own size and location, where the size can be set with or without animation, and
 * which can be hidden. Close listeners receive the floating view itself, and getRoot returns its
 * composite view.
 */
package com.valrotra.client.gui.views;

import java.awt.Dimension;
import java.awt.Point;

public interface IFloatingView extends IView 
{
   CompositeView getRoot();

   Dimension getSize();

   void setSize(Dimension sz, boolean animate);

   Point getLocation();

   void setLocation(Point pos);

   public void addCloseListener(CloseListener listener);

   void hide();

   void removeCloseListener(CloseListener listener);
   
   public interface CloseListener
   {
      public void closed(IFloatingView floating);
   }

}
