/*
 * Holds a perspective's name, icon, display name and configuration node, read in configure, and
 * answers those queries without building the real perspective. The first getPanel call creates a
 * GenericPerspective, configures it from the stored node and keeps it as the delegate; from then
 * on every method forwards to it. Before that, lookups return null or false and show, dismiss and
 * setViewCursor do nothing, while operations that need the docking layout throw
 * IllegalStateException. configure must therefore run before getPanel, because getPanel builds the
 * delegate from the node that configure stored.
 */
package com.valrotra.client.gui.perspectives;

import com.valrotra.client.gui.views.DockableViewManager;
import com.valrotra.client.gui.views.ICompositeView;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.IViewFactory;
import com.valrotra.client.gui.views.IViewFilter;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.gui.views.Views;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.docking.DockingManager;

import java.awt.Component;
import java.awt.Cursor;
import java.io.File;
import java.io.IOException;

import javax.swing.JLayeredPane;
import javax.swing.JPanel;

/**
 * Stands in for a {@link GenericPerspective} that is only created and configured when its panel is first requested.
 */
public class PerspectiveProxy implements IPerspective
{
  /**
   * Null until the first getPanel call; the shown code never sets it back to null, and dismiss
   * leaves it in place.
   */
  GenericPerspective delegate;
  
  /**
   * Kept so getPanel can configure the delegate later; getCfgNode also returns it until then.
   */
  private CfgNode configNode;
  private String name;
  
  /**
   * Derived from the node with GenericPerspective.getPerspectiveCfg(node, false) and read here
   * only for the icon and display attributes.
   */
  private CfgNode perspectiveCfg;
  private String icon;
  private String displayname;
  
  
  public String getPerspectiveName()
  {
     // Before creation the name is the configuration node's key, which is also the key
     // PerspectiveManager registers the proxy under.
     if(delegate==null)
        return name;
     return delegate.getPerspectiveName();
  }

  public String getDisplayName()
  {
     if(delegate==null)
        return displayname;
     return delegate.getDisplayName();
  }

  public void activate(IPerspectiveActivationListener singleActivationListener)
  {
     // Activation needs the real perspective, so a caller must obtain the panel through getPanel
     // first.
     if(delegate==null)
        throw new IllegalStateException("Perspective is not initialized.");
     delegate.activate(singleActivationListener);
  }

  public void deactivate()
  {
     if(delegate==null)
        throw new IllegalStateException("Perspective is not initialized.");
     delegate.deactivate();
  }

  public JPanel getPanel()
  {
     if(delegate!=null)
        return delegate.getPanel();
     // Lazy creation step: the delegate is built only here, so a proxy whose panel is never
     // requested costs nothing beyond configure.
     delegate = new GenericPerspective();
     try {
        delegate.configure(configNode);
     }
     catch (CfgException e) {
        // getPanel declares no checked exceptions, so the CfgException is wrapped in an unchecked
        // RuntimeException with the same message and cause.
        throw new RuntimeException(e.getMessage(), e); 
     }
     return delegate.getPanel();
  }
  
  public IView get(ViewDescription viewDesc)
  {
     // Lookups before creation report that nothing is present rather than throwing, since a proxy
     // without a delegate holds no views.
     if(delegate==null)
        return null;
     return delegate.get(viewDesc);
  }

  public boolean isRegistered(String viewName)
  {
     if(delegate==null)
        return false;
     return delegate.isRegistered(viewName);
  }

  public boolean contains(ViewDescription viewDesc)
  {
     if(delegate==null)
        return false;
     return delegate.contains(viewDesc);
  }

  public void show(ViewDescription viewDesc)
  {
     // Showing a view before creation is ignored silently instead of forcing the perspective to
     // load.
     if(delegate==null)
        return;
     delegate.show(viewDesc);
  }

  public void setViewCursor(Cursor cursor)
  {
     if(delegate==null)
        return;
     delegate.setViewCursor(cursor);
  }

  public void configure(CfgNode node)
     throws CfgException
  {
     // Only records data; no GenericPerspective is created here, which keeps startup cheap when
     // lazy loading is on.
     this.configNode = node;
     // set name attribute
     this.name = node.getKey();
     // set perspectiveCfg attribute
     this.perspectiveCfg = GenericPerspective.getPerspectiveCfg(node, false);
     // set icon attribute
     this.icon = GenericPerspective.getConfiguredIcon(perspectiveCfg, ResourceLoader.getInstance());
     // set display name attribute
     this.displayname = Translations.getTranslator().translateWithWarning(perspectiveCfg.getAttribute("display"),
                                                                          "perspective " + name + " display");
  }

  public CfgNode getCfgNode()
  {
     if(delegate==null)
        return configNode;
     return delegate.getCfgNode();
  }

  public ICompositeView getComposite()
  {
     if(delegate==null)
        throw new IllegalStateException("Perspective is not initialized.");
     return delegate.getComposite();
  }

  public void register(IView view)
  {
     if(delegate==null)
        throw new IllegalStateException("Perspective is not initialized.");
     delegate.register(view);
  }

  public void deregister(IView view)
  {
     if(delegate==null)
        throw new IllegalStateException("Perspective is not initialized.");
     delegate.deregister(view);
  }

  public boolean isRegistered(ViewDescription viewDesc)
  {
     if(delegate==null)
        return false;
     return delegate.isRegistered(viewDesc);
  }

  public IView get(Component component)
  {
     if(delegate==null)
        return null;
     return delegate.get(component);
  }

  public void dismiss()
  {
     // Nothing has been created yet, so there is nothing to release; PerspectiveManager.reset
     // calls dismiss on every perspective, loaded or not.
     if(delegate==null)
        return;
     delegate.dismiss();
  }

  public boolean loadLayout(boolean includeCompositeViews)
  {
     if(delegate==null)
        throw new IllegalStateException("Perspective is not initialized.");
     return delegate.loadLayout(includeCompositeViews);
  }

  public boolean loadLayout(File layoutFile)
     throws IOException
  {
     if(delegate==null)
        throw new IllegalStateException("Perspective is not initialized.");
     return delegate.loadLayout(layoutFile);
  }

  public void saveLayout(File layoutFile)
     throws IOException
  {
     if(delegate==null)
        throw new IllegalStateException("Perspective is not initialized.");
     delegate.saveLayout(layoutFile);
  }

  public JLayeredPane getLayeredPane()
  {
     if(delegate==null)
        throw new IllegalStateException("Perspective is not initialized.");
     return delegate.getLayeredPane();
  }

  public DockingManager getDockingManager()
  {
     if(delegate==null)
        throw new IllegalStateException("Perspective is not initialized.");
     return delegate.getDockingManager();
  }

  public void resetLayout(boolean includingCompositeViews)
  {
     if(delegate==null)
        throw new IllegalStateException("Perspective is not initialized.");
     delegate.resetLayout(includingCompositeViews);
  }

  public DockableViewManager getDockableViewManager()
  {
     if(delegate==null)
        throw new IllegalStateException("Perspective is not initialized.");
     return delegate.getDockableViewManager();
  }

  public Views collectViews(IViewFilter filter)
  {
     if(delegate==null)
        throw new IllegalStateException("Perspective is not initialized.");
     return delegate.collectViews(filter);
  }

  public IViewFactory getViewFactory()
  {
     if(delegate==null)
        throw new IllegalStateException("Perspective is not initialized.");
     return delegate.getViewFactory();
  }

  public boolean isViewActivated(IView view)
  {
     if(delegate==null)
        return false;
     return delegate.isViewActivated(view);
  }

  public void setViewActivated(IView view, boolean viewActivated)
  {
     if(delegate==null)
        throw new IllegalStateException("Perspective is not initialized.");
     delegate.setViewActivated(view, viewActivated);
  }

  public void updateComponentTreeUI()
  {
     if(delegate==null)
        throw new IllegalStateException("Perspective is not initialized.");
     delegate.updateComponentTreeUI();
  }

  public String getIcon()
  {
     if(delegate==null)
     {
        return this.icon;
     }
     return delegate.getIcon();
  }
  
  // based on name
  public boolean equals(Object obj)
  {
    // Equality is by name against any IPerspective, so a proxy configured from key "sales" equals
    // a GenericPerspective whose getPerspectiveName returns "sales"; PerspectiveManager's history
    // relies on equals through remove and indexOf.
    if(obj instanceof IPerspective)
    {
      IPerspective that = (IPerspective)obj;
      // Uses the stored name field rather than getPerspectiveName, so the result does not change
      // when the delegate is created.
      return that.getPerspectiveName().equals(this.name);
    }
    else
    {
      return false;
    }
  }
  
  /**
   * Calculates the hash code.
   * 
   * @return the calculated hash code.
   */
  public int hashCode()
  {
    int result = 0;
    // Built from the name alone to match equals; before configure the name is null and the hash is
    // 0.
    result = (name != null ? name.hashCode() : 0);
    return result;
  }

  public ICompositeView getNorth()
  {
     if(delegate==null)
        return null;
     return delegate.getNorth();
  }

  public ICompositeView getSouth()
  {
     if(delegate==null)
        return null;
     return delegate.getSouth();
  }

  public Views getCompositeViewsWithPersistLayout()
  {
     // Returns null, not an empty collection, before the delegate exists, so callers must check
     // for null.
     if(delegate==null)
        return null;
     return delegate.getCompositeViewsWithPersistLayout();
  }

  public CfgNode getMenubarNode()
  {
     if(delegate==null)
        return null;
     return delegate.getMenubarNode();
  }

  public String toString()
  {
    // Goes through getPerspectiveName so the text is correct both before and after the delegate is
    // created.
    return "PerspectiveProxy[" + getPerspectiveName() + "]";
  }

   public CfgNode getMenuNode(String menuId) {
      if(delegate==null)
         return null;
      return delegate.getMenuNode(menuId);
   }

}
