package com.valrotra.client.commands;

import com.valrotra.client.plugins.IPlugin;

/**
 * Plugin that decides whether a perspective may be activated by name.
 */
public interface IShowIdInBrowserPlugin extends IPlugin
{

   /**
    * @return <code>true</code> if the perspective may be activated and <code>false</code> otherwise
    */
   boolean mayActivatePerspective(String perspectiveName);

}
