/*
 * Stores client-context objects and their display texts as client session parameters keyed by
 * ClientContextInfo. It records every key it sets in a static map so that reset can remove them
 * all. Setting a Dialog or Entity first computes the display text through a display provider and
 * an optional ClientContextDisplayInfo, then writes both keys; clearing removes both. Changes end
 * by calling enableCommands on the selection context unless the caller turns that off.
 */
package com.valrotra.client.tools;

import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.IClientSessionData;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ClientContextManager {

   private static Logger log = Logger.getLogger(ClientContextManager.class);
   
   /**
    * Only the keys of entries matter; DUMMY fills the value slot.
    */
   private static final Object DUMMY = new Object();
   
   private static Map<String,Object> entries = new HashMap<String,Object>();
   
   public static synchronized void reset() {
      IClientSessionData clientSessionData = ServerApi.getClient().getClientSessionData();
      for (String key: entries.keySet()) {
         clientSessionData.removeSessionParameter(key);
      }
      entries.clear();
      // Waits for pending Swing updates, then queues enableCommands on the Swing thread after the
      // keys are gone.
      SwingThreadRunner.waitForSwingUpdate();
      SwingThreadRunner.invokeLater(
         new Runnable() {
            public void run() {
               SelectionContext.getInstance().enableCommands();
            }
         }
      );
   }
   
   public static void clearObject(ClientContextInfo info) {
      clearObject(info, true);
   }
   
   /**
    * Removes both session parameters and both tracking entries; removing absent keys from the
    * HashMap does nothing.
    */
   public static void clearObject(ClientContextInfo info, boolean updateCommandStates) {
      IClientSessionData clientSessionData = ServerApi.getClient().getClientSessionData();
      String objectKey = info.getObjectKey();
      String displayKey = info.getDisplayKey();
      clientSessionData.removeSessionParameter(objectKey);
      clientSessionData.removeSessionParameter(displayKey);
      entries.remove(objectKey);
      entries.remove(displayKey);
      if (log.isDebugEnabled()) {
         log.debug("removed " + objectKey);
         log.debug("removed " + displayKey);
      }
      if (updateCommandStates) {
         SelectionContext.getInstance().enableCommands();
      }
   }
   
   /**
    * Checks the object key only; the display key is not consulted.
    */
   public static boolean isSet(ClientContextInfo info) {
      return ServerApi.getClient().getClientSessionData().hasSessionParameter(info.getObjectKey());
   }
   
   public static void set(ClientContextInfo info, Entity entity) {
      set(info, entity, null);
   }
   public static void set(ClientContextInfo info, Entity entity, ClientContextDisplayInfo displayInfo) {
      doSet(
         info,
         entity,
         displayInfo,
         new ClientContextEntityDisplayProvider(entity),
         true
      );
   }
   
   public static void set(ClientContextInfo info, Dialog dialog) {
      set(info, dialog, null);
   }
   public static void set(ClientContextInfo info, Dialog dialog, ClientContextDisplayInfo displayInfo) {
      doSet(
         info,
         dialog,
         displayInfo,
         new ClientContextDialogDisplayProvider(dialog),
         true
      );
   }
   
   /**
    * Swaps the contents of two slots. Both sides are read before either is written, so the first
    * write cannot overwrite the second's source. A null object on one side clears the other.
    * Command states are refreshed once at the end rather than after each write.
    */
   public static void exchange(ClientContextInfo left, ClientContextInfo right) {
      Object leftObject = getObject(left);
      String leftDisplay = getDisplay(left);
      Object rightObject = getObject(right);
      String rightDisplay = getDisplay(right);
      if (leftObject == null) {
         clearObject(right, false);
      } else {
         doSet(right, leftObject, leftDisplay, false);
      }
      if (rightObject == null) {
         clearObject(left, false);
      } else {
         doSet(left, rightObject, rightDisplay, false);
      }
      SelectionContext.getInstance().enableCommands();
   }

   private static void doSet(
      ClientContextInfo info,
      Object object,
      ClientContextDisplayInfo displayInfo,
      IClientContextDisplayProvider provider,
      boolean updateCommandsStates
   ) {
      // Without a ClientContextDisplayInfo, the provider's default text is stored: the entity's
      // display text, or <dialog> for a dialog.
      doSet(info, object, displayInfo == null ? provider.getDefault() : displayInfo.getDisplay(provider), updateCommandsStates);
   }
   
   private static void doSet(
      ClientContextInfo info,
      Object object,
      String display,
      boolean updateCommandsStates
   ) {
      IClientSessionData clientSessionData = ServerApi.getClient().getClientSessionData();
      String objectKey = info.getObjectKey();
      String displayKey = info.getDisplayKey();
      clientSessionData.setClientParameter(objectKey, object);
      clientSessionData.setClientParameter(displayKey, display);
      // Records both keys so reset can remove them later; putting an existing key again still
      // leaves one entry.
      entries.put(objectKey, DUMMY);
      entries.put(displayKey, DUMMY);
      if (log.isDebugEnabled()) {
         log.debug("set " + objectKey + " to " + toString(object));
         log.debug("set " + displayKey + " to " + display);
      }
      if (updateCommandsStates) {
         SelectionContext.getInstance().enableCommands();
      }
   }
   
   /**
    * Used only for debug logging: entities show their display text and type, dialogs a fixed
    * marker.
    */
   private static String toString(Object object) {
      if (object instanceof Entity) {
         return toString((Entity) object);
      } else if (object instanceof Dialog) {
         return toString((Dialog) object);
      } else {
         return object == null ? null : object.toString();
      }
   }
   private static String toString(Entity entity) {
      return entity == null ? "<null>" : entity.getDisplay() + " ::: " + entity.getType();
   }
   private static String toString(Dialog dialog) {
      return "<dialog>";
   }
   
   public static Entity getEntity(ClientContextInfo info) {
      Object object = getObject(info);
      if (log.isDebugEnabled()) {
         log.debug("retrieved " + toString(object) + " from " + info.getObjectKey());
      }
      // The cast throws ClassCastException if the slot holds something other than an Entity; an
      // empty slot returns null.
      return (Entity) object;
   }

   public static Dialog getDialog(ClientContextInfo info) {
      Object object = getObject(info);
      if (log.isDebugEnabled()) {
         log.debug("retrieved " + toString(object) + " from " + info.getObjectKey());
      }
      return (Dialog) object;
   }
   
   public static String getDisplay(ClientContextInfo info) {
      String displayKey = info.getDisplayKey();
      // Cast to String; values stored through doSet are strings or null.
      String display = (String) ServerApi.getClient().getClientSessionData().getSessionParameter(displayKey, null);
      if (log.isDebugEnabled()) {
         log.debug("retrieved " + display + " from " + displayKey);
      }
      return display;
   }
   
   public static Object getObject(ClientContextInfo info) {
      String entityKey = info.getObjectKey();
      return ServerApi.getClient().getClientSessionData().getSessionParameter(entityKey, null);
   }

}
