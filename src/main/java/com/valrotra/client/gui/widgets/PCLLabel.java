/*
 * Shows a label whose text comes from the attribute type named by its configuration node. The type
 * is resolved against the common Root entity type through the PCL's default type provider.
 */
package com.valrotra.client.gui.widgets;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.client.gui.views.IView;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class PCLLabel extends AbstractPCLWidget
{
   private JLabel label;

   @Override
   public void configure(IView view, CfgNode node, IPCL pcl) throws CfgException
   {
      super.configure(view, node, pcl);
      super.configure(view, node, pcl);
      AttributeComponent component = new AttributeComponent(node);
      // Loaded with an empty Dialog, so no value is involved; only the attribute type's label is
      // read.
      component.load(node, EntityType.getInstance("common", "Root"), new Dialog(), false, pcl.getDefaultTypeProvider());
      label = ComponentFactory.LABEL.create(view, getMergedLocal(node), component.getAttributeType().getLabel());
   }

   @Override
   public JComponent getComponent()
   {
      return label;
   }
}
