/*
 * Wraps a configured attribute field as one input of the shared PCL. configure loads an attribute
 * component against the common Root entity type and creates the field through the application's
 * component factory. It then applies any configured default value and registers the field with the
 * PCL.
 */
package com.valrotra.client.gui.widgets;

import com.valrotra.client.Application;
import com.valrotra.client.gui.dialog.FormConfiguration;
import com.valrotra.client.gui.dialog.fields.AttributeField;
import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.client.gui.views.IView;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;

import javax.swing.JComponent;

public class PCLAttribute extends AbstractPCLWidget {
	private AttributeField field;
	
	@Override
	public void configure(IView view, CfgNode node, IPCL pcl) throws CfgException {
		super.configure(view, node, pcl);

		AttributeComponent component = new AttributeComponent(node);
		
		EntityType dialogType = EntityType.getInstance("common", "Root");
		component.load(node, dialogType, new Dialog(), false, pcl.getDefaultTypeProvider());
		
		field = Application.getComponentFactory().createAttributeField(
				component,
				false, false, pcl.getDialogInfo(),
				view, view);

		// defaults
		if (node.hasAttribute("default")) {
			Attribute defaultValue = FormConfiguration.getDefaultValue(
					dialogType,
					field.getAttributeComponent().getAttributeKey(),
					node,
					field.getAttributeType());

			field.setValue(defaultValue);
		}		

		try {
			// onactionIsExecute, false by default, is handed to the PCL with the field; if the PCL
			// rejects the field, this becomes a configuration error naming the node.
			pcl.add(field,
					Getter.getBooleanAttribute(node, "onactionIsExecute", false));
		} catch (IllegalArgumentException e) {
			throw new CfgException(node, "Unable to add field. " + e.getMessage(), e);
		}
	}

	@Override
	public void dismiss() {
		// getComponent must not be called after dismiss, since it reads field.
		field = null;
		super.dismiss();
	}

	@Override
	public JComponent getComponent() {
		return field.getLayoutComponent();
	}
}
