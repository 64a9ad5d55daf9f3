package com.valrotra.client.help;

import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;

import javax.swing.JComponent;

/**
 * Wrapper interface for the help system.
 */
public interface IHelp
{
   /**
    * @return whether help is enabled and can be used (available)
    */
   boolean isAvailable();
   
   /**
    * @param plaf the calling PLAF
    * @param local the local to post actions for
    * 
    * @return help set menu components
    */
   JComponent[] getHelpSetsMenuComponents(IGuiContext plaf, ILocal local);
   
   /**
    * Clear local private data. 
    */
   void reset();
   
   /**
    * show configuration dialog if available
    */
   void configure();
  
   /**
    * Shows the helpId in the given help set.
    * 
    * @param helpSetName the help set to show
    * @param helpId the helpId to show
    * @throws HelpException
    */
   void show(String helpSetName, String helpId) throws HelpException;
}
