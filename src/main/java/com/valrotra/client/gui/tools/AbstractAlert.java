/*
 * Base for detached, non-always-on-top popup alerts owned by a view's content component. showAlert
 * returns early unless the application frame is focused and the view is visible to the user. On
 * the first show it styles the popup and adds the subclass's content. On every show it asks
 * configure for the screen position.
 */
package com.valrotra.client.gui.tools;

import com.valrotra.client.Application;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.GuiContext;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.jidesoft.alert.Alert;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;

public abstract class AbstractAlert extends Alert {

   
   protected IView view;
   private final String face;
   
   /**
    * Guards the one-time content build in showAlert, so createContent runs at most once per alert.
    */
   private boolean contentCreated = false;

   public AbstractAlert(IView view, String face, int timeout) {
      this.view = view;
      this.face = face;
      
      setAlwaysOnTop(false);
      setTimeout(timeout);
      setDetached(true);
      setTransient(false);
      setOwner(view.getContent());
   }

   protected abstract java.awt.Point configure();
   
   protected abstract Component createContent(IGuiContext parentContext, ILocal local);

   protected IGuiContext getGuiContext() {
      // A null face falls back to the "alert" face.
      return new GuiContext(Application.instance().getGuiManager(), face == null ? "alert" : face,
            Application.instance().getCurrentPerspectiveName());
   }

   public void showAlert() {
      if (!Application.instance().getFrame().isFocused()) {
         return;
      }
      
      if(!view.isVisibleForUser()) {
         return;
      }
      
      if (!contentCreated) {
         IGuiContext cnt = getGuiContext();
         ComponentFactory.PANEL.configure(this, cnt, null);
         setLayout(new BorderLayout());
         setPopupBorder(ComponentFactory.createLineBorder());
         add(createContent(cnt, null), BorderLayout.CENTER);
         invalidate();
         contentCreated = true;
      }
      // The position is recomputed on each show, even when the content is reused.
      Point pos = configure();
      showPopup(pos.x, pos.y);
   }
}
