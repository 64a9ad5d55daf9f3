/*
 * Declares a plugin whose single method takes and returns nothing.
 */
package com.valrotra.client.commands;

import com.valrotra.client.plugins.IPlugin;

public interface IDoNothingPlugin extends IPlugin{
   /**
    * Do nothing please!!
    */
   void doNothing();
}
