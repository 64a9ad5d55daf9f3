/*
 * Declares the contract for a dialog form element. It is read from a configuration node through
 * load and written back out through createNode. It carries label settings, a hidden flag and a
 * property set. It takes part in condition handling and can name the field that should receive
 * focus.
 */
package com.valrotra.client.gui.dialog.model;

import com.valrotra.client.gui.dialog.IDialogProvider;
import com.valrotra.client.gui.dialog.model.grid.GridDirection;
import com.valrotra.client.gui.dialog.model.grid.IFieldComponent;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.configuration.CfgNode;

import java.util.Collection;

public interface IDialogComponent
{
   public void load(CfgNode node, EntityType dialogType, Dialog preset, boolean isForInfo, FormComponent.DefaultTypeProvider typeProvider);

   public CfgNode getNode();
   
   public CfgNode createNode();

   public boolean isShowLabel();

   public void setShowLabel(boolean showLabel);

   public boolean isHidden();

   public void setHidden(boolean hidden);

   public String getLabelHorizontalAlignment();

   public void setLabelHorizontalAlignment(String labelHorizontalAlignment);

   public GridDirection getLabelPosition();

   public void setLabelPosition(GridDirection labelPosition);

   public IComponentProperties getProperties();

   public void setProperties(IComponentProperties properties);

   /**
    * Adds to the caller's collection instead of returning a new one, so one collection can be
    * passed through several components in turn.
    */
   public void collectConditions(Collection<DialogCondition> conditions);

   public void conditionChanged(ConditionChangeEvent event);

   public IFieldComponent getComponentForFocus(IDialogProvider dialogProvider);
}
