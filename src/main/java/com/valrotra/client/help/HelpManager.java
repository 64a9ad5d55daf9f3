package com.valrotra.client.help;

import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;

import javax.swing.JComponent;

/**
 * Static holder for the help system; help is never null because setHelp swaps null for a NoHelp.
 */
public class HelpManager
{
   private HelpManager()
   {
   }
   private static IHelp help = new NoHelp();
   
   /**
    * See {@link IHelp#isAvailable()}
    * 
    * @return true if a IHelp is available (set) and false otherwise
    */
   public synchronized static boolean isHelpAvailable()
   {
      return help != null && help.isAvailable();
   }
   
   /**
    * Get the current IHelp instance
    * 
    * @return the current IHelp instance
    */
   public synchronized static IHelp getHelp()
   {
      return help;
   }

   public synchronized static void setHelp(IHelp help)
   {
      // A null argument installs NoHelp, so callers of getHelp() can call methods without a null
      // check.
      HelpManager.help = (help == null ? new NoHelp() : help);
   }
   
   /**
    * Null implementation
    */
   private static class NoHelp implements IHelp
   {
      public boolean isAvailable()
      {
         return false;
      }
      
      public JComponent[] getHelpSetsMenuComponents(IGuiContext plaf, ILocal local)
      {
         return new JComponent[0];
      }

      public void reset() {}

      public void configure() {}

      public void show(String helpSetName, String helpId)
      {
         // ignore request for help because it is disabled
      }
   }
}
