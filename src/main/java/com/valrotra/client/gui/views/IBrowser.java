package com.valrotra.client.gui.views;

import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.treetable.EditTreeTableDialogInfoProvider;
import com.valrotra.client.gui.treetable.EntityModel;
import com.valrotra.client.gui.treetable.Hint;
import com.valrotra.client.gui.treetable.ITreeTableHolder;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.restful.ExpandAttributes;

import org.apache.log4j.Logger;

public interface IBrowser extends IView, ITreeTableHolder
{

   public final static String SORTABLE = "sortable";
   public final static String FILTERABLE = "filterable";
   public final static String DISPLAY_GHOST_SELECTION = "displayGhostSelection";
   public final static String GLOBAL_SELECTION_CONTEXT="globalSelectionContext";
   public final static String STATICPOPUP_ELEMENT="staticpopup";
   /**
    * Controls whether the browser leaves edit mode when rows are removed.
    */
   public enum LeaveEditMode
   {
      /**
       * Leave edit mode unconditionally. If an edit had been in progress it should be cancelled and not changes
       * should be applied.
       */
      ALWAYS("always"),
      /**
       * Do not leave edit mode unconditionally. For this to make sense, the dialog containing the browser would have
       * to decide not to close. Edit mode will be restored.
       */
      NEVER("never"),
      /**
       * Leave edit mode only if the selection in the browser is in edit mode. This is used when a single row in the
       * browser shall leave edit mode.
       */
      IF_SELECTION_IN_EDITMODE("ifSelectionInEditMode"),
      /**
       * Leave edit mode only if the selection in the browser is being edited and is dirty. This is used when a single
       * row in the browser shall leave edit mode.
       */
      IF_SELECTION_DIRTY("ifSelectionDirty");

      private String name;

      private static Logger log = Logger.getLogger(LeaveEditMode.class);

      /**
       * Matches by the configuration name, not the enum constant name. Unknown or null values are
       * logged and return def.
       */
      public static LeaveEditMode fromString(String value, LeaveEditMode def)
      {
         if (ALWAYS.name.equals(value))
         {
            return ALWAYS;
         }

         if (NEVER.name.equals(value))
         {
            return NEVER;
         }

         if (IF_SELECTION_IN_EDITMODE.name.equals(value))
         {
            return IF_SELECTION_IN_EDITMODE;
         }

         if (IF_SELECTION_DIRTY.name.equals(value))
         {
            return IF_SELECTION_DIRTY;
         }
         log.info("Unable to convert " + value + " to LeaveEditMode, using default value: " + def);
         return def;
      }

      private LeaveEditMode(String name)
      {
         this.name = name;
      }

      public String getName()
      {
         return name;
      }

      @Override
      public String toString()
      {
         return "LeaveEditmode(" + name + ")";
      }
   }
   
   /**
    * Tree of exported browser rows, each a handle plus its child rows.
    */
   public interface Content
   {
      public abstract EntityHandle getHandle();

      public abstract Content[] getChildren();
   }

   BrowserConfig getRootBrowserConfig();
   
   String getDefaultBrowserViewName();
   void setDefaultBrowserViewName(String name);
   
   void show(EntityHandle[] he, BrowserConfig bc, boolean expandAll);
   void show(EntityHandle[] he, EntityType t, CommandContext content);
   
   void appendCollapsableHeader(EntityHandle header, BrowserConfig bc, String id);
   void append(EntityHandle parent, Relation[] r, BrowserConfig bc, String id, boolean expandAll);
   
   void clear();
   void remove(EntityHandle[] he);
   void remove(EntityHandle[] he, LeaveEditMode leaveEditMode);
   
   void moveSelection(boolean up);
   void setSelection(EntityHandle he, boolean toggle);
   void setMultiSelection(EntityHandle[] he, boolean toggle);
   
   
   EntityHandle[] getHandlesForEntity(Entity e);
   BrowserConfig getBrowserConfigForHandle(EntityHandle e);
   
   EntityModel getEntityModel();
   
   void setEditTableMode(boolean b, Command cmdOnChanged, EditTreeTableDialogInfoProvider infoProvider);
   boolean isEditTableMode();
   boolean isEditTableModeDirty();
   
   void stopTableEditing();
   void stopCellEditing();

   void initRepaint();
   void removeSubStructure(EntityHandle he);
   void removeSubStructure(EntityHandle he, LeaveEditMode leaveEditMode);
   boolean isEntityHandleVisible(EntityHandle he);
   void show(Relation[] r, BrowserConfig bc, boolean expandAll);
   void show(Relation[] r, BrowserConfig bc, boolean expandAll, boolean expandRoot);
   void append(EntityHandle parent, EntityHandle child, BrowserConfig bc, String id);
   EntityHandle[] getMatchingChildHandles(EntityHandle sourceHandle, Entity connectingEntity, Entity targetEntity, String sourceType);
   void clearHistory();
   void showHint(Hint hint, boolean isClosable,boolean expand);
   void setRedoCommand(Command cmd);
   void insert(EntityHandle parent, EntityHandle handle, BrowserConfig bc, boolean before);
   EntityHandle getSibling(EntityHandle entityHandle,boolean up);
   void move(EntityHandle entityHandle, boolean up);
   Content[] exportContent();
   void expandRow(EntityHandle entityHandle, boolean open);
   boolean isExpanded(EntityHandle handle);
   Command[] setOnDoubleClickCommands(final Command[] cmds);
   
   /**sets the row and column to be edited*/
   void setFocusedCell(EntityHandle relation, int column);
   void ensureRowIsVisible(EntityHandle handle);
   void executeOnBrowserConfigChangeCommands(BrowserConfig old, BrowserConfig current);
   void setRelationSourceHandle(EntityHandle relationSource);
   EntityHandle getRelationSourceHandle();
   
   /**
    * Derived entirely from the root browser config; this needs getRootBrowserConfig to be
    * non-null.
    */
   default ExpandAttributes buildExpandAttributes()
   {
      return getRootBrowserConfig().buildExpandAttributes();
   }
}
