package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.IFocusOwner;
import com.valrotra.client.gui.dialog.AttributeValueConverter;
import com.valrotra.client.gui.dialog.HistoryJText;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.validator.AttributeFieldVerifier;
import com.valrotra.client.gui.dialog.validator.DoubleValidator;
import com.valrotra.client.gui.dialog.validator.IntegerValidator;
import com.valrotra.client.gui.dialog.validator.LongValidator;
import com.valrotra.client.gui.dialog.validator.ValueFieldValidatorImpl;
import com.valrotra.client.gui.tools.borderfactory.BorderManager;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.datamodel.ValidationException;
import com.valrotra.tools.translator.Translations;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Implementation of AttributeField using a single line text field with history.
 */
public class TextFieldField extends AttributeField implements IFocusOwner, ButtonDecorator.ICommandCallback {

	private HistoryJText component;

	private ButtonDecorator decorator;

	// keep track of value modifications
	private HistoryDocumentListener documentListener;

	// font settings restored when the editable state changes, null until updateDefaultFontSettings
	private Font defaultFont;
	/**
	 * Set together with defaultFont and read only while defaultFont is not null.
	 */
	private Color defaultFontColor;

	@Override
	public JComponent getComponent() {
		return component;
	}

	/**
	 * The text field, or the panel holding it and its buttons when buttons are configured.
	 */
	@Override
	public JComponent getLayoutComponent() {
		return decorator == null ? component : decorator.getComponent();
	}

	public JTextField getTextField() {
		return component;
	}

	/**
	 * The function create and initialize text field component and stores form listener in the component in case of user input
	 */
	@Override
	public void createComponent(Translations translations, IView parentView, IGuiContext context) {
		super.createComponent(translations, parentView, context);
		ILocal local = context.getManager().loadLocal(attributeComponent.getNode());

		boolean historyLanguage = attributeComponent.getBooleanParameter("historyLanguage", false);
		// -1 is passed on when the parameter is absent and leaves the length unlimited.
		int maxInputLength = attributeComponent.getIntParameter("maxInputLength", -1);
		component = ComponentFactory.TEXT.createWithHistory(context, local, 5, attributeComponent.getAttributeKey(),
				attributeComponent.getParameter("historyContext", ""), historyLanguage ? dialog.getClientLanguage() : "",
				maxInputLength, attributeComponent);
		int columns = attributeComponent.getIntParameter("columns", -1);
		// Only a positive column count overrides the width the factory gave the field.
		if (columns > 0) {
			component.setColumns(columns);
		}
		component.setHistoryEnabled(getAttributeType().isHistoryEnabled());
		component.setName(getAttributeType().getName());
		// Taken from the attribute type, so a setEditable call made before creation still applies.
		component.setEditable(getAttributeType().isEditable());
		BorderManager.installBorder(context, local, component, component);
		// The verifier runs when focus leaves the field, so invalid text is caught before the user
		// moves on.
		component.setInputVerifier(new AttributeFieldVerifier(this, dialog));

		documentListener = new HistoryDocumentListener(this, dialog);
		component.getDocument().addDocumentListener(documentListener);

		component.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Enter in the field is ignored while events are disabled, so programmatic changes
				// trigger no dialog action.
				if (eventsDisabled)
					return;
				dialog.actionPerformed(TextFieldField.this);
				// The dialog is told about this field first, then the configured action runs with
				// its validate flag and the field as source.
				dialog.performAction(getAttributeComponent().getAction(), getAttributeComponent().isValidate(), (Component) e.getSource());
			}
		});

		ComponentFactory.configureFieldHelp(component, context, local, attributeComponent);
		boolean selectTextOnFocusGained = attributeComponent.getBooleanParameter("selectTextOnFocusGained", false);
		CopyAndPastePopupAddon.install(component, attributeComponent, context, selectTextOnFocusGained, selectTextOnFocusGained);

		// The decorator is null when no button is configured; getLayoutComponent then returns the
		// bare text field.
		decorator = ButtonDecorator.create(this, component, dialog, context, local, this);
		if (decorator != null) {
			// The buttons start in step with the attribute type. setEnabled keeps them in step
			// afterwards.
			decorator.setButtonEnabled(getAttributeType().isEnabled());
		}
		component.addFocusListener(uiSettingsProvider);
		// The provider is both a focus listener and known to the history field itself.
		component.setUISettingsProvider(uiSettingsProvider);
	}

	@Override
	public void commandExecuted(Object returnValue) {
		// Command results other than a String or a ValidValueObject are ignored and leave the
		// field unchanged.
		if (returnValue instanceof String || returnValue instanceof ValidValueObject) {
			// Goes through setValue, so the value is converted like any other. It is marked
			// modified because it did not come from typing.
			setValue(new Attribute(returnValue));
			setModified(true);
		}
	}

	@Override
	public boolean indicateFocus() {
		// Both editable and enabled are required, unlike TextAreaField, which checks editability
		// only.
		return component.isEditable() && component.isEnabled();
	}

	@Override
	public boolean ownsFocus() {
		return component.hasFocus();
	}

	@Override
	public void doSetComponentBackgroundColor(Color color) {
		component.setBackground(color);
	}

	/**
	 * The text; for an integer, long or double attribute the number it reads as (null when empty),
	 * text that is no such number as it is, which the validation refuses.
	 */
	@Override
	public Object getValue() {
		String text = component.getText();
		AttributeType type = getAttributeType();
		if (!type.isInteger() && !type.isLong() && !type.isDouble()) {
			return text;
		}
		// Only exactly empty text maps to null. Text with blanks still goes to the parser.
		if (text.isEmpty()) {
			return null;
		}
		try {
			// For example, for an integer attribute "12" yields the parsed number, while "12a" is
			// returned as the string "12a" for the validator to reject.
			if (type.isInteger()) {
				return AttributeValueConverter.parseIntegerString(text, type);
			}
			if (type.isLong()) {
				return AttributeValueConverter.parseLongString(text, type);
			}
			// Reached only for a double attribute, since the earlier check returned for every type
			// that is neither integer, long nor double.
			return AttributeValueConverter.parseDoubleString(text, type);
		} catch (ParseException e) {
			return text;
		}
	}

	@Override
	public void setValue(Attribute attribute) {
		Object value = attribute.getValue();
		if (value != null) {
			component.setText(AttributeValueConverter.convertValueToString(value, getAttributeType()));
		} else {
			component.setText("");
		}
		// The start of the text is shown, not its end.
		component.setCaretPosition(0);
	}

	@Override
	public void clear() {
		// Setting text only when it is not empty avoids a needless document event on an already
		// empty field.
		if (!"".equals(component.getText()))
			component.setText("");
	}

	@Override
	public Color getComponentBackgroundColor() {
		return component.getBackground();
	}

	@Override
	public void setComponentBackgroundColor(Color color) {
		// With a settings provider the colour goes through it so it can restore it later; without
		// one it is applied directly.
		if (uiSettingsProvider != null) {
			uiSettingsProvider.setComponentBackground(color);
		} else {
			doSetComponentBackgroundColor(color);
		}
	}

	@Override
	public void setEditable(boolean editable) {
		getAttributeType().setEditable(editable);
		// The attribute type is updated even before createComponent has built the text field.
		if (component == null)
			return;
		component.setEditable(editable);
		// Font and colour stored by updateDefaultFontSettings are put back, so a field styled by its
		// owner keeps that style whatever the look and feel does for the editable state.
		if (defaultFont != null) {
			component.setFont(defaultFont);
			component.setForeground(defaultFontColor);
		}
		if (uiSettingsProvider != null) {
			uiSettingsProvider.storeComponentBackground(component.getBackground());
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// No null check here, so this is valid only after createComponent.
		component.setEnabled(enabled);
		if (decorator != null) {
			decorator.setButtonEnabled(enabled);
		}
	}

	@Override
	public void stopEditing() {
		super.stopEditing();
		// The field's own editing is stopped after the superclass's.
		component.stopEditing();
	}

	@Override
	public boolean validate(IDialogInfo form) {
		// Length and pattern are checked first; if they fail, the value validator (for a number
		// attribute the one that parses the text) is never run and only one error is reported.
		if (!validateText(component.getText(), getAttributeType(), dialog)) {
			return false;
		}
		AttributeType type = getAttributeType();
		// Checked in the order integer, long, double, and the first match wins.
		ValueFieldValidatorImpl validator = type.isInteger() ? new IntegerValidator() : type.isLong() ? new LongValidator()
				: type.isDouble() ? new DoubleValidator() : new ValueFieldValidatorImpl();
		return validator.validate(this, form);
	}

	/**
	 * Checks the text against the length and pattern of the attribute type and reports a failure
	 * to the dialog.
	 */
	public static boolean validateText(String text, AttributeType attributeType, IDialogInfo dialog) {
		try {
			attributeType.validateLengthAndPattern(text);
		} catch (ValidationException e) {
			// Only the first violation is reported, since the check stops at the exception.
			dialog.error(e.getMessage());
			return false;
		}
		return true;
	}

	@Override
	public boolean isComponentSupportingDynamicToolTip() {
		return true;
	}

	/**
	 * Stores the current font and colour of the field as the ones to keep.
	 */
	public void updateDefaultFontSettings() {
		// Call this after styling the field. Until then, setEditable leaves the font and colour as
		// the look and feel sets them.
		defaultFont = component.getFont();
		defaultFontColor = component.getForeground();
	}

	@Override
	public boolean containsComponent(Container comp) {
		if (super.containsComponent(comp))
			return true;
		// The history popup lives outside the field's own hierarchy, so clicks in it must still
		// count as inside this field.
		if (component.getHistoryAddon() == null || component.getHistoryAddon().getPopupList() == null) {
			return false;
		}
		// Covers both the popup list itself and any component nested inside it.
		return component.getHistoryAddon().getPopupList() == comp
				|| component.getHistoryAddon().getPopupList().isAncestorOf(comp);
	}

	@Override
	public void restoreState(final FieldState state, final boolean extendedRestore) {
		// Suppress document events during the restore if configured
		HistoryDocumentListener.execute(documentListener, HistoryDocumentListener.isSuppressValueModifiedDuringRestoreState(), new Runnable() {
			@Override
			public void run() {
				TextFieldField.super.restoreState(state, extendedRestore);
				if (uiSettingsProvider != null)
					uiSettingsProvider.storeComponentBackground(component.getBackground());
			}
		});
	}

	@Override
	public void setValue(final Attribute attribute, final boolean disableEvents) {
		// Suppress document events while setting the value if requested
		HistoryDocumentListener.execute(documentListener, disableEvents, new Runnable() {
			@Override
			public void run() {
				TextFieldField.super.setValue(attribute, disableEvents);
			}
		});
	}
}
