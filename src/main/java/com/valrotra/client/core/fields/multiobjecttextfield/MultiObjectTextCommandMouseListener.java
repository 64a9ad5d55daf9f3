/*
 * Tells single from double left clicks on a multi-object text field and sends right clicks to its
 * popup. Each left release either starts a one-shot Swing timer that later runs the field's click
 * command, or, if that timer is still running, stops it and runs the double-click command instead.
 * The timer kept between events is the only state.
 */
package com.valrotra.client.core.fields.multiobjecttextfield;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Timer;

public class MultiObjectTextCommandMouseListener extends MouseAdapter
{
   /**
    * Read once when the class loads; this is the platform's double-click window in milliseconds.
    */
   private static final int MultiClickInterval = (Integer)Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
   private Timer currentTimer;
   
   private MultiObjectTextField field;
   
   public MultiObjectTextCommandMouseListener(MultiObjectTextField field)
   {
      this.field = field;
   }
   
   @Override
   public void mouseReleased(MouseEvent event)
   {
      // Only button 1 and button 3 are handled; other buttons do nothing.
      switch (event.getButton())
      {
         case MouseEvent.BUTTON1:
            executeLeftClick(event);
            break;
         case MouseEvent.BUTTON3:
            field.showPopup(event.getPoint());
            break;
      }
   }
   
   private void executeLeftClick(final MouseEvent event)
   {
      // A second release inside the window cancels the pending single click, so a double click
      // runs only the double-click command. A third release finds the timer stopped and starts a
      // new single click.
      if (currentTimer != null && currentTimer.isRunning())
      {
         currentTimer.stop();
         field.executeOnDoubleClick(event.getPoint());
      }
      else
      {
         // single click fires only if no second click arrives within the multi-click interval
         currentTimer = new Timer(MultiClickInterval, new ActionListener()
         {
            // The point of the first release is kept and used when the timer fires.
            public void actionPerformed(ActionEvent e)
            {
               field.executeOnClick(event.getPoint());
            }
         });
         
         // Without this the timer would repeat and run the click command every interval.
         currentTimer.setRepeats(false);
         currentTimer.start();
      }
   }
}
