/*
 * View that can be asked to inspect a single entity handle.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.kernel.EntityHandle;

public interface IEntityBrowser extends IView
{

   public void inspect(EntityHandle handle);

}
