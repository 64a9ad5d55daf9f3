/*
 * View, also a tree table holder, that receives entity handles together with a browser config and
 * returns its entries as relations. Entries can be removed one at a time or cleared together, and
 * relations can be shown with expand flags.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.treetable.ITreeTableHolder;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.datamodel.Relation;

public interface IClipboard extends IView, ITreeTableHolder
{

   public abstract Relation[] getEntities();

   public abstract void removeFromClipboard(EntityHandle entity);

   public abstract void addToClipboard(EntityHandle[] entities, BrowserConfig bc);

   public abstract String getDefaultBrowserViewName();

   public abstract void clearClipboard();
   
   public abstract String getClipboardName();

   public abstract void show(Relation[] relations, BrowserConfig rootBrowserConfig, boolean expandAll, boolean expandRoot);

}
