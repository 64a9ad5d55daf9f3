/*
 * Views of this type accept relations with their command through two show overloads, the longer
 * one adding a configuration node, a flag for disabled entries and a maximum depth. A
 * StyleProvider decides, per command, relation destination and enabled state, whether an entry is
 * styled, its title icon, an extra title component, its initial collapsed state and its background
 * color.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.datamodel.Relation;
import com.valrotra.tools.configuration.CfgNode;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A view that renders a set of relations as a history of entries.
 */
public interface IHistoryView extends IView
{

   /**
    * The lowest int value, so it is below any real depth count.
    */
   public final static int EXPAND_ALL = Integer.MIN_VALUE;
   
   /**
    * The highest int value, so it is above any real depth count.
    */
   public final static int EXPAND_NONE = Integer.MAX_VALUE;
   
   /**
    * Parameter names, paired with the "all" and "none" values below, as they are spelled in the
    * configuration.
    */
   public final static String HEADER_PARAMETER = "header";

   public final static String EXPAND_PARAMETER = "expand";

   public final static String ALL_VALUE = "all";

   public final static String NONE_VALUE = "none";

   public final static String LAST_ENTRY_ON_TOP_PARAMETER = "lastEntryOnTop";

   public void show(Relation[] r, Command cmd, StyleProvider styleProvider);

   public boolean isEmpty();

   public void show(Relation[] relations, Command cmd, CfgNode historyNode, boolean includeWhenDisabled, int maxDepth,
                    StyleProvider styleProvider);

   public void clear();

   public void setCollapsedAll(boolean collapsed);

   public interface StyleProvider
   {
      public boolean isStyled(Command item);

      public Icon getTitleComponentIcon(Command entity, EntityHandle relationDestination, boolean enabled);

      public JComponent getExtraTitleComponent(Command entity, EntityHandle relationDestination, boolean enabled);

      /**
       * Returns a Boolean object, so null is possible as a third answer besides true and false.
       */
      public Boolean isInitiallyCollapsed(Command item, EntityHandle relationDestination, boolean enabled);

      public Color getPanelBackground(Command item, EntityHandle relationDestination, boolean enabled);

   }

}
