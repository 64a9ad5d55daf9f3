/*
 * Models a separator element in a dialog grid. It is marked to span horizontally as well as west
 * and east. Its only configurable state is a name and a hidden flag, both kept in the attribute
 * type. load and createNode round-trip these two values, and only the hidden flag takes part in
 * property updates.
 */
package com.valrotra.client.gui.dialog.model;

import com.veltaren.client.gui.dialog.model.ComponentVisitor;
import com.valrotra.client.gui.dialog.IDialogProvider;
import com.valrotra.client.gui.dialog.grid.ComponentBag;
import com.valrotra.client.gui.dialog.model.grid.GridComponentType;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.ListNode;

import java.util.ArrayList;

/** a simple separator between other components */
public class SeparatorComponent extends FieldComponent
{
   /**
    * All three span flags are set here, and nothing in this class clears them.
    */
   public SeparatorComponent(String name, CfgNode uiNode)
   {
      super(uiNode, "separator");
      this.attributeType.setName(name);
      spanHorizontal = true;
      spanWest = true;
      spanEast = true;
   }

    /**
     * A change event fires only when writing the new hidden value alters what isHidden() reports.
     * A property update that repeats the current state therefore fires nothing.
     */
    @Override
    protected void update(ComponentProperties copy, IComponentProperties properties) {
		boolean fireChange = false;
		if (copy.hasChanged(properties, ComponentProperty.HIDDEN)) {
			boolean oldValue = isHidden();
			attributeType.setHidden((Boolean) properties.getValue(ComponentProperty.HIDDEN));
			fireChange |= oldValue != isHidden();
		}
		if (fireChange) {
			fireComponentChanged();
		}
    }

    /**
     * Reads hidden after the superclass load and defaults it to false, so this value overwrites
     * whatever the superclass load set.
     */
    @Override
    public void load(
       CfgNode node,
       EntityType dialogType,
       Dialog preset,
       boolean isForInfo,
       FormComponent.DefaultTypeProvider typeProvider
    )
    {
       super.load(node, dialogType, preset, isForInfo, typeProvider);

       this
          .getAttributeType()
          .setHidden(Getter.getBooleanAttribute(node, "hidden", false));
    }

    /**
     * hidden is written only when true, so a missing attribute reads back as false through load's
     * default.
     */
    @Override
    public CfgNode createNode()
    {
       ListNode node = new ListNode("separator");
       node.setAttribute("name", attributeType.getName());
       if (this.isHidden())
          node.setAttribute("hidden", "true");
       storeComponent(node);
       return node;
    }

   public String getName()
   {
      return attributeType.getName();
   }

   public void setName(String name)
   {
      this.attributeType.setName(name);
   }

    @Override
    public String toString()
    {
       ArrayList<String> s = new ArrayList<String>();
       s.add("separator");
       if (this.position != null)
          s.add("@" + position.x + "/" + position.y);
       if (this.size != null)
          s.add("#" + size.x + "/" + size.y);
       return StringUtils.getReadableList(s, " ");
    }

   @Override
   public GridComponentType getType()
   {
      return GridComponentType.SEPARATOR;
   }

   /**
    * Visitors are not supported for separators, and every call throws IllegalStateException.
    */
   @Override
   public void accept(ComponentVisitor visitor)
   {
      throw new IllegalStateException("Not implemented");
   }

   @Override
   public ComponentBag createRepresentation(IDialogProvider dialogProvider, IGuiContext context, ILocal gridLocal)
   {
      return ComponentBag.create(this, dialogProvider, context, context.getManager().loadLocal(gridLocal, getNode()));
   }

   /**
    * Separators never carry an icon.
    */
   @Override
   public String getIcon() {
      return null;
   }

   /**
    * Seeds the property set with the current hidden state, the only property update compares.
    */
   @Override
   protected void init(ComponentProperties properties) {
      properties.put(ComponentProperty.HIDDEN, isHidden());
   }


}
