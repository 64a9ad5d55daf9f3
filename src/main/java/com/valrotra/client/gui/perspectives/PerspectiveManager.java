package com.valrotra.client.gui.perspectives;

import com.valrotra.client.Application;
import com.valrotra.client.gui.IRole;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.IViewFactory;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.NodeVisitor;
import com.valrotra.tools.translator.Translations;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Keeps the configured perspectives by name together with a most-recent-first history of visited
 * perspectives and the listeners told when that history changes.
 */
public class PerspectiveManager {
   /**
    * Logger
    */
   private static Logger log = Logger.getLogger(PerspectiveManager.class);

   /** 
    * Container with available Perspectives: Key is the name of the perspective, value the perspective itself.
    */
   private Hashtable<String, IPerspective> perspectives = new Hashtable<String, IPerspective>();

   /**
    * Configures one perspective for each child of the given configuration node.
    * 
    * @param configuration the node whose children describe the perspectives
    * 
    * @throws CfgRuntimeException if no perspective could be configured
    */
   public void configure(CfgNode configuration) {
      // The time this takes is logged; a perspective that fails to configure is logged and
      // skipped, and the whole call fails only when none at all could be configured.
      long starttime = System.currentTimeMillis();
      configuration.visitChildren(new NodeVisitor() {
         public void visit(CfgNode n) {
            try {
               IPerspective perspective;
               
               // don't use proxy if lazy loading is not enabled
               if (Application.instance().getBooleanSetting("perspective-lazyloading-enabled", false)){
                  perspective = new PerspectiveProxy();
               }else{
                  perspective = new GenericPerspective();
               }
               perspective.configure(n);
               // Registered only after configure succeeds, so a failed perspective never shows up
               // in the table.
               add(perspective);
            }
            catch (CfgException e) {
               log.error("Error during configuration of perspective '" + n.getKey() + "'.", e);
            }
            catch (CfgRuntimeException e) {
               log.error("Error during configuration of perspective '" + n.getKey() + "'.", e);
            }
         }
      });
      log.info("Configure Perspectives took " + (System.currentTimeMillis() - starttime));
      // Checked after every child has been visited, so one good perspective is enough to pass.
      if(perspectives.isEmpty()) 
                throw new CfgRuntimeException(Translations.get(
                        "configuration.perspective_manager.missing_perspectives.exception"));
   }

   /**
    * @return a perspective configured from cfgNode using the given viewFactory
    * 
    * @throws CfgException if there is a problem with the provided configuration cfgNode. 
    */
   public static IPerspective get(CfgNode cfgNode, IViewFactory viewFactory) throws CfgException {
      // Builds a standalone perspective that is not registered in this manager.
      IPerspective perspective = new GenericPerspective(viewFactory);
      perspective.configure(cfgNode);
      return perspective;
   }

   private void add(IPerspective perspective) {
      // Keyed by name, so a later perspective with the same name replaces the earlier one.
      perspectives.put(perspective.getPerspectiveName(), perspective);
   }

   /**
    * @return perspectives
    */
   public Iterator<IPerspective> getAvailablePerspectives() {
      // Hashtable order, so callers must not rely on configuration order.
      return perspectives.values().iterator();
   }
   
   /**
    * Returns a new list without the perspective named "login"; changing it leaves the registry
    * untouched.
    */
   public List<IPerspective> getPerspectivesExceptLogin()
   {
      ArrayList<IPerspective> perspectives = new ArrayList<IPerspective>();
      
      Iterator<IPerspective> availablePerspectives = getAvailablePerspectives();
      while (availablePerspectives.hasNext())
      {
         IPerspective p = availablePerspectives.next();
         
         if (!p.getPerspectiveName().equals("login"))
         {
            perspectives.add(p);
         }
      }
      
      return perspectives;
   }
   
   /**
    * A null role yields an empty list plus a warning rather than an exception.
    */
   public List<IPerspective> getVisiblePerspectivesForRole(IRole rolesAdapter)
   {
      ArrayList<IPerspective> perspectives = new ArrayList<IPerspective>();
      
      if (rolesAdapter != null)
      {
         Iterator<IPerspective> availablePerspectives = getAvailablePerspectives();
         while (availablePerspectives.hasNext())
         {
            IPerspective p = availablePerspectives.next();
            
            String perspectiveName = p.getPerspectiveName();
            // A perspective must be accessible and not hidden for the role to be listed.
            if (rolesAdapter.isAccessible(perspectiveName) && !rolesAdapter.isHidden(perspectiveName))
            {
               perspectives.add(p);
            }
         }
      }
      else
      {
         log.warn("getVisiblePerspectivesForRole ::: role is null");
      }
      
      return perspectives;
   }
   
   /**
    * @return the perspective registered under the given name
    * 
    * @throws IllegalArgumentException if no perspective is registered under the given name
    */
   public IPerspective getPerspective(String perspectiveName) {
      // Null and unknown names both throw here, since isRegistered returns false for null.
      if(!isRegistered(perspectiveName)) {
         throw new IllegalArgumentException(Translations.get("perspectives.exception.unknownPerspective", perspectiveName));
      }
      return perspectives.get(perspectiveName);
   }
   
   /**
    * @return true if a perspective has been registered with the given name, false otherwise.
    */
   public boolean isRegistered(String perspectiveName) {
      if(perspectiveName == null)
         return false;
      return perspectives.containsKey(perspectiveName);
   }

   /**
    * Dismisses every perspective before the table is cleared, because once cleared they can no
    * longer be reached; listeners are cleared before clearHistory, so they get no final notice.
    */
   public void reset() {
      Iterator<IPerspective> iterator = getAvailablePerspectives();
      while (iterator.hasNext()) {
         IPerspective perspective = iterator.next();
         perspective.dismiss();
      }
      EmptyPerspective.reset();
      perspectives.clear();
      listeners.clear();
      clearHistory();
   }

   /**
    * @return the view containing the given Component, or null, if not found
    */
   public IView get(Component component) {
      // The first perspective in table order that knows the component wins.
      IView view = null;
      Iterator<IPerspective> iterator = getAvailablePerspectives();
      while (iterator.hasNext()) {
         IPerspective perspective = iterator.next();
         view = perspective.get(component);
         if (view != null) {
            break;
         }
      }
      return view;
   }
   
   /**
    * @return A {@link EmptyPerspective} for displaying empty content in the main UI.
    * 
    */
   public static IPerspective getEmptyPerspective()
   {
      return EmptyPerspective.instance();
   }
   
   public static IPerspective createLoginPerspective()
   {
      GenericPerspective perspective = new GenericPerspective(true);
      perspective.setLogin(true);
      return perspective;
   }

   /**
    * The shared empty perspective is not in the table, so it is updated separately.
    */
   public void updateComponentTreeUI()
   {
      EmptyPerspective.instance().updateComponentTreeUI();
            
      Iterator<IPerspective> iterator = getAvailablePerspectives();
      while (iterator.hasNext()) {
         IPerspective perspective = iterator.next();
         perspective.updateComponentTreeUI();
      }
   }

   //
   // Maintaining the history
   //
   
   private ArrayList<IPerspective> history = new ArrayList<IPerspective>();
   private ArrayList<HistoryListener> listeners = new ArrayList<HistoryListener>();
   
   public void clearHistory()
   {
      history.clear();
      fireHistoryChanged();
   }

   /**
    * Moves the perspective to the front, removing any earlier entry first so it appears only once;
    * the empty and login perspectives are never recorded.
    */
   public void updateHistory(IPerspective perspective)
   {
      // prevent the empty Perspective to be added to the history
      if(perspective.equals(getEmptyPerspective()))
         return;
      // prevent the login perspective to be added to the history
      if(perspective.getPerspectiveName().equals("login"))
         return;
      history.remove(perspective);
      history.add(0, perspective);
      fireHistoryChanged();
   }

   public IPerspective[] getHistory() {
      // Returns a copy, so callers cannot change the history through it.
      return history.toArray(new IPerspective[0]);
   }
   
   /**
    * The predecessor is the entry after this one, as index 0 is the most recent; for example, with
    * history [C, B, A], the predecessor of B is A. Returns null when the perspective is absent or
    * is the oldest entry.
    */
   public IPerspective getPredecessor(IPerspective perspective)
   {
      int index = history.indexOf(perspective);
      
      if (index == -1) // current perspective not in history
      {
         return null;
      }
      else if (index == history.size() - 1) // current perspective is last element in history
      {
         return null;
      }
      else
      {
         return history.get(index + 1); // get predecessor next to current perspective
      }
   }
   
   /**
    * Adding a listener that is already present does nothing, so it is notified once per change.
    */
   public void addHistoryListener(HistoryListener listener) {
      if(!listeners.contains(listener))
         listeners.add(listener);
   }
   public void removeHistoryListener(HistoryListener listener) {
      if(listeners.contains(listener))
         listeners.remove(listener);
   }
   
   private void fireHistoryChanged(){
      // A listener that adds or removes listeners during the callback would make this loop throw
      // ConcurrentModificationException.
      for (HistoryListener listener : listeners) {
         listener.historyUpdated();
      }
   }

   
   public static interface HistoryListener {
      public void historyUpdated();
   }
}
