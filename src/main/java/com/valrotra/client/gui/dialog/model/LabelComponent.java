/*
 * Describes a label element of a dialog grid, built on an attribute component, whose only tracked
 * property is its hidden flag.
 */
package com.valrotra.client.gui.dialog.model;

import com.valrotra.client.gui.dialog.IDialogProvider;
import com.valrotra.client.gui.dialog.grid.ComponentBag;
import com.valrotra.client.gui.dialog.model.grid.GridComponentType;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgNode;

import java.util.ArrayList;

public class LabelComponent extends AttributeComponent {
	public LabelComponent(AttributeKey key, AttributeType type, CfgNode defaultUINode) {
		super(key, type, defaultUINode);
	}

	public LabelComponent(CfgNode node) {
		super(node);
	}

	/**
	 * Only the hidden flag is compared. The change event fires only when writing the new value
	 * alters what isHidden() reports, so setting true on an already hidden label fires nothing.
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
     * Gives the property set its starting hidden value, taken from the current state.
     */
    @Override
    protected void init(ComponentProperties properties)
    {
       properties.put(ComponentProperty.HIDDEN, isHidden());
    }

    /**
     * Builds a "label" element from the attribute type and key, then passes it through
     * storeComponent before returning it.
     */
    @Override
    public CfgNode createNode()
    {
    	CfgNode node = attributeType.createNode("label",attributeKey,false);
		storeComponent(node);
    	return node;
    }

    @Override
    public String toString()
    {
       ArrayList<String> s = new ArrayList<String>();
       s.add("label");
       if (this.position != null)
          s.add("@" + position.x + "/" + position.y);
       if (this.size != null)
          s.add("#" + size.x + "/" + size.y);
       return StringUtils.getReadableList(s, " ");
    }

   @Override
   public GridComponentType getType()
   {
      return GridComponentType.LABEL;
   }


   /**
    * The bag is built from presentation settings that the manager loads from the grid-level
    * settings together with this component's node.
    */
   @Override
   public ComponentBag createRepresentation(IDialogProvider dialogProvider, IGuiContext context, ILocal gridLocal)
   {
      return ComponentBag.create(this, dialogProvider, context, context.getManager().loadLocal(gridLocal, getNode()));
   }

}
