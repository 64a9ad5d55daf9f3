/*
 * Base for dialog fields bound to one AttributeComponent. It holds the component model, the owning
 * dialog, the modified and validation-error flags, and an eventsDisabled flag that subclasses
 * check before notifying the dialog. The expected order is setFieldComponent, then
 * createComponent, which builds uiSettingsProvider and errorBackground, then value and state
 * calls. A validation error switches the background to errorBackground and restores the first
 * background seen once it clears. getState and restoreState snapshot and reapply the value and
 * flags, and static helpers read a field's value in internal, display or auto mode.
 */
package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.IFocusOwner;
import com.valrotra.client.gui.IInputUISettingsProvider;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.client.gui.dialog.model.ComponentProperty;
import com.valrotra.client.gui.dialog.model.IComponentProperties;
import com.valrotra.client.gui.dialog.model.grid.IFieldComponent;
import com.valrotra.client.gui.dialog.validator.EmptyValidator;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeTools;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.ImageAttribute;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.translator.Translations;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.FocusListener;
import java.util.Map;
import java.util.Objects;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

public abstract class AttributeField implements IValueField
{

	private static Logger log = Logger.getLogger(AttributeField.class);

	protected AttributeComponent attributeComponent;
	private boolean validationError = false;
	protected Color originalBGColor;
	protected Color errorBackground;
	protected IInputUISettingsProvider uiSettingsProvider;
	private boolean modified = false;
	protected IDialogInfo dialog;
	private Map<String, Object> defaultParameter;

	@Override
	public boolean isModified()
	{
		return modified;
	}

	@Override
	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	@Override
	public AttributeType getAttributeType()
	{
		return attributeComponent.getAttributeType();
	}

	public AttributeComponent getAttributeComponent()
	{
		return attributeComponent;
	}

	@Override
	public void setValidationError(boolean failture)
	{
		// The original color is captured only on the first call, so later errors cannot overwrite
		// it with the error color.
		if (originalBGColor == null)
		{ // save original color.
			originalBGColor = getComponentBackgroundColor();
		}
		validationError = failture;
		if (failture)
		{
			setComponentBackgroundColor(getErrorBackground());
		}
		else
		{
			// Clearing the error goes through uiSettingsProvider, so createComponent must have run
			// before this.
			uiSettingsProvider.setComponentBackground(originalBGColor);
		}
	}

	protected Color getErrorBackground()
	{
		return errorBackground;
	}

	protected AttributeField()
	{
	}

	@Override
	public void setFieldComponent(IFieldComponent attributeComponent, IDialogInfo dialog)
	{
		// Only an AttributeComponent is accepted; any other IFieldComponent fails this cast with a
		// ClassCastException.
		this.attributeComponent = (AttributeComponent) attributeComponent;
		this.dialog = dialog;
	}

	@Override
	@Deprecated
	public Object getInternalValue()
	{
		return getValue();
	}

	@Override
	public boolean hasValue()
	{
		// An empty string counts as no value, just like null.
		return getValue() != null && !getValue().equals("");
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// This changes only the attribute type's flag, not the Swing component itself.
		getAttributeType().setEnabled(enabled);
	}

	public void setComponentBackgroundColor(Color color)
	{
		getComponent().setBackground(color);
	}

	public Color getComponentBackgroundColor()
	{
		return getComponent().getBackground();
	}

	@Override
	public void stopEditing()
	{
	}

	@Override
	public boolean isValidationError()
	{
		return validationError;
	}

	@Override
	public IFieldComponent getFieldComponent()
	{
		return attributeComponent;
	}

	@Override
	public FieldState getState()
	{
		return new SimpleValueState(
				validationError,
				modified,
				getAttributeType().isEditable(),
				getAttributeType().isEnabled(),
				getAttributeType().isRequired(),
				getValue());
	}

	@Override
	public void restoreState(FieldState state, boolean extendedRestore)
	{
		SimpleValueState simpleState = (SimpleValueState) state;
		// The snapshot value is rebuilt as a new Attribute that carries its displayed text.
		// Modified is set after setValue, so the snapshot's flag is the one that remains.
		Attribute value = new Attribute(simpleState.getValue());
		value.setDisplayedValue(simpleState.getDisplayedValue());
		setValue(value);
		setModified(simpleState.modified);
		if (extendedRestore)
		{
			restoreExtended(simpleState.editable, simpleState.enabled, simpleState.required);
		}
		// The error state is applied last, but any extended restore is only queued at this point
		// and finishes later.
		setValidationError(simpleState.validationError);
	}

	protected void restoreExtended(final boolean editable, final boolean enabled, final boolean required)
	{
		// The model properties are updated first and then applied to the field. Because
		// invokeLater is used, this happens on the Swing thread after restoreState returns.
		Runnable runnable =
				new Runnable()
				{

					@Override
					public void run()
					{
						IComponentProperties properties = getAttributeComponent().getProperties();
						properties.set(ComponentProperty.EDITABLE, editable);
						properties.set(ComponentProperty.ENABLED, enabled);
						properties.set(ComponentProperty.REQUIRED, required);
						getAttributeComponent().setProperties(properties);
						setEditable(editable);
						setEnabled(enabled);
						setRequired(required);
					}
				};
		SwingThreadRunner.invokeLater(runnable);
	}

	protected void setRequired(boolean required)
	{
		getAttributeType().setRequired(required);
	}

	@Override
	public void addFocusListener(FocusListener listener)
	{
		getComponent().addFocusListener(listener);
	}

	@Override
	public boolean containsComponent(Container component)
	{
		return getLayoutComponent().isAncestorOf(component);
	}

	public void setOriginalBGColor(Color originalBGColor)
	{
		this.originalBGColor = originalBGColor;
	}

	@Override
	public void createComponent(Translations translations, IView parentView, IGuiContext context)
	{
		ILocal local = context.getManager().loadLocal(attributeComponent.getNode());
		final boolean required = attributeComponent.getAttributeType().isRequired();
		// A field that implements IFocusOwner serves as its own owner. Other fields get an adapter
		// that delegates to this field's component and flags.
		if (this instanceof IFocusOwner)
		{
			uiSettingsProvider = ComponentFactory.createUISettingsProvider(context, local, (IFocusOwner) this);
		}
		else
		{
			uiSettingsProvider = ComponentFactory.createUISettingsProvider(context, local, new IFocusOwner()
			{

				@Override
				public void doSetComponentBackgroundColor(Color color)
				{
					AttributeField.this.setComponentBackgroundColor(color);
				}

				@Override
				public boolean ownsFocus()
				{
					return AttributeField.this.getComponent().hasFocus();
				}

				@Override
				public boolean indicateFocus()
				{
					return AttributeField.this.getComponent().isEnabled();
				}

				@Override
				public boolean isValidationError()
				{
					return AttributeField.this.isValidationError();
				}

				@Override
				public boolean isRequired()
				{
					return AttributeField.this.isRequired();
				}
			});
		}
		// The required flag selects which error-color key to read, so required fields can show a
		// different error background.
		errorBackground = GuiGetter.getColor(context, local, required ? "input-required-errorbackground" : "input-errorbackground");
	}

	@Override
	public JComponent getComponentForFocus()
	{
		return getComponent();
	}

	@Override
	public ImageAttribute getImage()
	{
		return null;
	}


	@Override
	public void setDefaultParameter(Map<String, Object> parameter)
	{
		this.defaultParameter = parameter;
	}


	@Override
	public IValueFieldValidator getDefaultValidator()
	{
		// The validator class name comes from the "defaultValidator" parameter and defaults to
		// EmptyValidator. A new instance is made on each call through the no-argument constructor,
		// and lookup failures become CfgRuntimeException tied to the node.
		String validator = getAttributeComponent().getParameter("defaultValidator",EmptyValidator.class.getName());
		try
		{
			return  (IValueFieldValidator)ResourceLoader.getInstance().classForName(validator).newInstance();
		}
		catch (ClassNotFoundException e)
		{
			throw new CfgRuntimeException(getAttributeComponent().getNode(), "Unable to find defaultValidator "+validator);
		}
		catch (IllegalAccessException e)
		{
			throw new CfgRuntimeException(getAttributeComponent().getNode(), "Unable to instantiate defaultValidator "+validator);
		}
		catch (InstantiationException e)
		{
			throw new CfgRuntimeException(getAttributeComponent().getNode(), "Unable to instantiate defaultValidator "+validator);
		}
	}


	@Override
	public Map<String, Object> getDefaultParameter()
	{
		return defaultParameter;
	}

	@Override
	public boolean isComponentSupportingDynamicToolTip()
	{
		return false;
	}

	@Override
	public void setToolTipText(String text)
	{
		JComponent component = getComponent();
		if (component != null)
			component.setToolTipText(text);
	}
	
	@Override
	public JComponent getLayoutComponent()
	{
		return getComponent();
	}
	
	/**
	 * Subclass listeners read this flag to suppress dialog notifications while a value is set
	 * programmatically.
	 */
	protected boolean eventsDisabled = false;
	
	@Override
	public void setValue(Attribute attribute, boolean disableEvents) {
		try{
			// The finally block resets the flag to false rather than to its prior value, so a
			// nested call leaves events enabled.
			eventsDisabled = disableEvents;
			setValue(attribute);
		}finally{
			eventsDisabled = false;
		}
	}
	
	@Override
	public boolean isEventsDisabled() {
		return eventsDisabled;
	}


	/**
	 * Returns the field's value, or a ValidValueObject if two reads of the value differ.
	 */
	public static Object getValue(AttributeField field)
	{
		Object value = field.getValue();
		// The value is read twice. If both reads agree, the first is returned; otherwise a
		// ValidValueObject is built from two further reads.
		return !Objects.equals(value, field.getValue()) ? getValidValue(field) : value;
	}
	
	public static ValidValueObject getValidValue(AttributeField field)
	{
		Object value = field.getValue();
		// The display text comes from the first read's toString and the internal value from a
		// second read. The image is null in this base class.
		ValidValueObject vvo = new ValidValueObject(value == null ? null : value.toString(), field.getValue(), field.getImage());
		return vvo;
	}
	
	public static Object getValue(AttributeField field, AttributeTools.ValueMode valueMode)
	{
		switch (valueMode)
		{
		case INTERNAL:
			return field.getValue();
		case DISPLAY:
			// For DISPLAY, a ValidValueObject yields its displayed value and anything else is
			// concatenated to a string, so a null value yields the text "null".
			return field.getValue() instanceof ValidValueObject ? ((ValidValueObject)field.getValue()).getDisplayedValue() : ("" + field.getValue());
		case AUTO:
			return getValue(field);
		default:
			throw new IllegalArgumentException("Invalid value mode: " + valueMode);
		}
	}
	
	@Override
	public void setPreferredSize(Dimension preferredSize)
	{
		JComponent component = getLayoutComponent();
		if (component != null)
		{
			component.setPreferredSize(preferredSize);
		}
	}
	
	public boolean isRequired()
	{
		AttributeType attributeType = getAttributeType();
		// A missing attribute type counts as not required.
		return attributeType == null ? false : attributeType.isRequired();
	}
	
	/**
	 * Configure control for read only display
	 */
	public void configureForReadOnly()
	{
		// Read-only means the component is not editable and the attribute type is disabled.
		setEditable(false);
		setEnabled(false);
	}

	/**
	 * This is an empty hook that subclasses may override to adjust themselves when used inside a
	 * table.
	 */
	public void configureForTableEditor()
	{
		
	}
	
	@Override
	public String getLabel()
	{
		return getFieldComponent().getLabel();
	}
	
	@Override
	public void setLabel(String label)
	{
		getFieldComponent().setLabel(label);
	}
	
	@Override
	public IDialogInfo getDialogInfo() {
		return dialog;
	}
	
	
}
