/*
 * Lays out a horizontal bar of dialog controls (attribute fields with labels, buttons and popups)
 * inside a scrollable panel that is placed in the centre of a given button panel. createButtonBar
 * makes the JGoodies ButtonBarBuilder, then calls accept on each field component, which routes
 * back into the matching visit method. Each visit method builds its field through the dialog
 * provider's component factory, registers it with the provider and appends it to the shared
 * builder. The builder field is only set inside createButtonBar, so the visit methods rely on
 * being reached from that loop.
 */
package com.veltaren.client.gui.dialog.model;

import com.veltaren.client.gui.dialog.ButtonBarAttributeListener;
import com.valrotra.client.Application;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.dialog.DialogForm;
import com.valrotra.client.gui.dialog.IDialogProvider;
import com.valrotra.client.gui.dialog.fields.AttributeField;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.client.gui.dialog.model.ButtonComponent;
import com.valrotra.client.gui.dialog.model.PopupComponent;
import com.valrotra.client.gui.dialog.model.grid.IFieldComponent;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.tools.configuration.CfgNode;
import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jidesoft.swing.SimpleScrollPane;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ButtonBarLayoutVisitor implements ComponentVisitor
{
	/**
	 * Created anew on each createButtonBar call and used by the visit methods while that call's
	 * loop runs.
	 */
	private ButtonBarBuilder builder;
	private IDialogProvider dialogForm;

	public ButtonBarLayoutVisitor(IDialogProvider dialogForm)
	{
		this.dialogForm = dialogForm;
	}

	public void createButtonBar(JPanel buttonPanel, IFieldComponent[] fields, CfgNode node)
	{
		IGuiContext context = dialogForm.getGuiContext();
		ILocal local = context.getManager().loadLocal(node);
		JPanel centeredPanel = ComponentFactory.PANEL.create(context, local, null);
		SimpleScrollPane scroller = ComponentFactory.PANEL.createSimpleScrollPane(context, local, centeredPanel);
		buttonPanel.add(scroller, BorderLayout.CENTER);
		// The leading glue takes the spare width, so the fields added by the loop sit at the
		// right-hand end of the bar.
		builder = new ButtonBarBuilder(centeredPanel);
		builder.addGlue();
		for (IFieldComponent field : fields)
		{
			// Double dispatch: the component calls visitAttribute, visitButton or visitPopup on
			// this visitor, which appends to the builder in array order.
			field.accept(this);
		}
		builder.addRelatedGap();
		// The inner panel copies the host panel's background and is made opaque so the scroll area
		// matches the surrounding bar.
		centeredPanel.setBackground(buttonPanel.getBackground());
		centeredPanel.setOpaque(true);
	}

	public void visitAttribute(AttributeComponent component)
	{
		AttributeType attributeType = component.getAttributeType();
		AttributeField field = dialogForm.getComponentFactory().createAttributeField(component,
				dialogForm.isForInfo(), false, dialogForm.getDialogInfo(), dialogForm.getParentView(),
				dialogForm.getGuiContext());
		// The parameter is inverted: by default (missing or false) the field is registered as a
		// parameter, and only "registerAsAttribute" = true registers it as an attribute.
		boolean registerAsParameter = !component.getBooleanParameter("registerAsAttribute", false);
		dialogForm.registerField(field, registerAsParameter, component);
		IGuiContext context = dialogForm.getGuiContext();
		ILocal local = context.getManager().loadLocal(component.getNode());
		String title = dialogForm.getTranslations().translate(attributeType.getLabel());
		JLabel maxItemsLabel = ComponentFactory.LABEL.create(context, local, title);
		// Each attribute gets a wide gap before it and a narrow gap between its label and its
		// field, both added at their natural fixed widths.
		builder.addUnrelatedGap();
		builder.addFixedNarrow(maxItemsLabel);		
		builder.addRelatedGap();
		builder.addFixedNarrow(field.getLayoutComponent());
		
		// The edit listener is only attached when the provider is a DialogForm and the
		// "form-editing-enabled" setting is on (default true).
		if(dialogForm instanceof DialogForm)
		{
			String perspective = dialogForm.getParentView().getPerspective().getPerspectiveName();
			boolean editingEnabled = GuiGetter.getBoolean(dialogForm.getGuiContext(),Application.getLocal(),"form-editing-enabled",true);
			if (editingEnabled)
			{
				maxItemsLabel.addMouseListener(new ButtonBarAttributeListener(perspective,component,(DialogForm)dialogForm));
			}
		}
	}

	public void visitButton(ButtonComponent component)
	{
		IGuiContext context = dialogForm.getGuiContext();
		IView parentView = dialogForm.getParentView();
		IValueField field = dialogForm.getComponentFactory().createNonAttributeValueField("button",
				component, dialogForm.isForInfo(), dialogForm.getDialogInfo(), parentView,
				context);
		dialogForm.registerButton(field);
		JButton button = (JButton) field.getComponent();

		// The button's local settings inherit from the parent view's local when there is a parent
		// view; without one, a null parent is passed.
		ILocal local = context.getManager().loadLocal(parentView == null ? null : parentView.getLocal(),
				component.getNode());
		Font font = GuiGetter.getFont(context, local, "button-font");
		button.setFont(font);

		// A default button is set apart by a wide gap; other buttons get a narrow gap.
		if (component.isDefaultButton())
		{
			builder.addUnrelatedGap();
		}
		else
		{
			builder.addRelatedGap();
		}
		// Small buttons keep their natural width; the rest are added as gridded entries, which the
		// builder gives a common width.
		if (component.isSmall())
		{
			builder.addFixedNarrow(field.getLayoutComponent());
		}
		else
		{
			builder.addGridded(field.getLayoutComponent());
		}
		if (component.isDefaultButton())
		{
			dialogForm.setDefaultActionButton(button);
		}
	}

	@Override
	public void visitPopup(PopupComponent component)
	{
		// Popups are created with the "popup" type and registered through registerButton, the same
		// way as buttons.
		IValueField field = dialogForm.getComponentFactory().createNonAttributeValueField("popup",
				component, dialogForm.isForInfo(), dialogForm.getDialogInfo(),
				dialogForm.getParentView(), dialogForm.getGuiContext());
		dialogForm.registerButton(field);
		builder.addRelatedGap();
		if(component.isSmall())
		{
			builder.addFixedNarrow(field.getLayoutComponent());
		}
		else
		{
			builder.addGridded(field.getLayoutComponent());
		}
		IGuiContext context = dialogForm.getGuiContext();
		ILocal local = context.getManager().loadLocal(component.getNode());

		// The popup's content is built after its field has been added to the bar, using the popup
		// node's own local settings.
		component.createContent(dialogForm, context, local);
	}

}
