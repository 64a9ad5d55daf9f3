package com.valrotra.client.gui.dialog.model;

/* Called whenever a subcomponent has changed. */
public interface IFormComponentListener
{
   /**
    * The argument is the tab component that changed, not the subcomponent itself.
    */
   public void componentChanged(TabComponent component);
}
