/*
 * Builds an editable or pick-only combo box field with a history list for one dialog attribute and
 * connects it to the dialog. createComponent reads the attribute component's parameters to
 * configure the combo, its renderer, autocompletion, document listener, button decorator and UI,
 * then calls installListener when a dialog exists. installListener adds a HistoryComboBoxListener
 * plus action listeners and Enter key bindings that forward changes and the configured action to
 * the dialog, all guarded by the eventsDisabled flag. getValue and setValue convert between combo
 * items and ValidValueObject, and getState and restoreState snapshot and reinstate the model, the
 * selection and the flags.
 */
package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.IFocusOwner;
import com.valrotra.client.gui.dialog.AttributeValueConverter;
import com.valrotra.client.gui.dialog.HistoryComboBox;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.tools.ECSComboBoxUI;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.ImageAttribute;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.swing.AutoCompletion;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.io.Serializable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;

import org.apache.log4j.Logger;

/**
 * workhorse class for the implementation of editable ComboBoxes. Can be overridden to implement more elaborate behaviours.
 * 
 */
public class HistoryComboBoxField extends AttributeField implements ButtonDecorator.ICommandCallback, IFocusOwner {

	private static Logger log = Logger.getLogger(HistoryComboBoxField.class);

	/**
	 * Created in createComponent; most methods below dereference it, so they need createComponent
	 * to have run first.
	 */
	HistoryComboBox component;
	/**
	 * Kept together with actionListener and editorListener so that installListener can remove the
	 * previous set before adding new ones.
	 */
	HistoryComboBoxListener listener;
	ActionListener actionListener;
	ActionListener editorListener;
	/**
	 * Created in createComponent before installListener runs, because both the
	 * HistoryComboBoxListener and the combo box receive it there.
	 */
	protected HistoryDocumentListener documentListener;
	/**
	 * May stay null when ButtonDecorator.create returns null; every use checks for that.
	 */
	private ButtonDecorator decorator;

	@Override
	public JComponent getComponent() {
		return component;
	}

	@Override
	public JComponent getLayoutComponent() {
		// With a decorator the laid-out component is the decorator's wrapper around the combo;
		// without one it is the bare combo.
		return decorator == null ? component : decorator.getComponent();
	}

	/**
	 * Creates the AttributeField internally.
	 * 
	 * @param translations The translations to use to translate the label
	 * @param parentView The view that contains this form
	 * @param context The GUI context
	 */
	@Override
	public void createComponent(Translations translations, IView parentView, IGuiContext context) {
		super.createComponent(translations, parentView, context);
		ILocal l = context.getManager().loadLocal(attributeComponent.getNode());

		// When historyLanguage is set, the dialog's client language goes to createWithHistory;
		// otherwise an empty string is passed.
		boolean historyLanguage = attributeComponent.getBooleanParameter("historyLanguage", false);
		boolean adjustWidth = attributeComponent.getBooleanParameter("adjustPopupWidth", false);
		// -1 is the value used when the maxPopupWidth parameter is absent.
		int maxWidth = attributeComponent.getIntParameter("maxPopupWidth", -1);

		component =
				ComponentFactory.COMBO.createWithHistory(context, l, attributeComponent.getAttributeKey(), attributeComponent
						.getParameter("historyContext", ""), historyLanguage ? dialog.getClientLanguage() : "",
						adjustWidth, maxWidth, getAttributeComponent());

		setHistoryEnabled(getAttributeType().isHistoryEnabled());

		// A copy is taken so that only the width is replaced and the height kept, e.g. a preferred
		// size of 120x22 with a preferred width of 200 becomes 200x22.
		Dimension d = new Dimension(component.getPreferredSize());
		if (attributeComponent.getPreferredWidth() > 0) {
			d.setSize(attributeComponent.getPreferredWidth(), d.getHeight()); // override it
		}
		component.setPreferredSize(d);

		// The pickboxRows parameter defaults to "5"; a non-numeric value makes parseInt throw
		// NumberFormatException out of createComponent.
		component.setPreferredRowCount(Integer.parseInt(getAttributeComponent().getParameter(
				"pickboxRows", "5")));

		boolean darkTheme = ComponentFactory.isDarkTheme(component);
		// The renderer needs the theme flag to pick the icon variant for items that carry an
		// image.
		component.setRenderer(new ComboboxRenderer(darkTheme));
		ToolTipManager.sharedInstance().registerComponent(component);

		// Non-strict autocompletion keeps typed text even when it matches no list item.
		AutoCompletion c = new AutoCompletion(component);
		c.setStrict(false);

		// The cast assumes createWithHistory installed a HelpSupportingComboBoxEditorTextField
		// editor; any other editor throws ClassCastException here.
		documentListener = new HistoryDocumentListener(this, dialog);
		HistoryComboBox.HelpSupportingComboBoxEditorTextField editor = (HistoryComboBox.HelpSupportingComboBoxEditorTextField) component.getEditor()
				.getEditorComponent();
		editor.getDocument().addDocumentListener(documentListener);

		// Without a dialog no popup filling, key or item forwarding and no Enter bindings are
		// installed.
		if (dialog != null) {
			installListener(dialog);
		}

		component.setEditable(getAttributeType().isEditable());
		component.setEnabled(getAttributeType().isEnabled());
		component.setRequired(getAttributeType().isRequired());
		component.setSort(attributeComponent.isSortField());
		// Boolean.valueOf yields true only for the text "true" in any letter case, so any other
		// parameter text disables the empty value.
		component.setEnableEmptyValue(Boolean.valueOf(getAttributeComponent().getParameter(
				"enableEmptyValue", "true")));

		ComponentFactory.configureFieldHelp(component, context, l, attributeComponent);

		// This field is passed as the command callback, so the decorator's command result comes
		// back through commandExecuted.
		decorator = ButtonDecorator.create(this, component, dialog, context, l, this);
		if (decorator != null) {
			decorator.setButtonEnabled(getAttributeType().isEnabled());
		}
		CopyAndPastePopupAddon.install(component, getAttributeComponent(), context);
		component.setUI(new ECSComboBoxUI(context, l, attributeComponent.getAttributeKey()));
		// The listener is added to both the editor and the combo so the settings provider sees
		// focus on whichever part receives it.
		editor.addFocusListener(uiSettingsProvider);
		component.addFocusListener(uiSettingsProvider);
		component.setUISettingsProvider(uiSettingsProvider);
	}

	@Override
	public boolean indicateFocus() {
		// Focus is indicated only while the editor text field is editable; the same editor cast as
		// in createComponent applies.
		HistoryComboBox.HelpSupportingComboBoxEditorTextField editor =
				(HistoryComboBox.HelpSupportingComboBoxEditorTextField) component.getEditor().getEditorComponent();
		boolean editable = editor.isEditable();
		return editable;
	}

	@Override
	public boolean ownsFocus() {
		// Focus is checked on the editor component, not on the combo itself.
		return component.getEditor().getEditorComponent().hasFocus();
	}

	@Override
	public void doSetComponentBackgroundColor(Color color) {
		// Both get the color because the editor component is painted on top of the combo's own
		// area.
		component.setBackground(color);
		component.getEditor().getEditorComponent().setBackground(color);
	}

	public void setHistoryEnabled(boolean enabled) {
		component.setHistoryEnabled(enabled);
	}

	/**
	 * Installs an ActionListener and a PopupMenuListener to the combo box to update it when it must be opened.
	 */
	public void installListener(final IDialogInfo form) {
		// On a repeated call every listener and binding added last time is removed first, so the
		// events are not delivered twice.
		if (listener != null) {
			component.removePopupMenuListener(listener);
			component.removeItemListener(listener);
			component.getEditor().getEditorComponent().removeKeyListener(listener);
			component.removeActionListener(actionListener);
			component.getEditor().removeActionListener(editorListener);
			// The Enter actions put below are taken out too, so the new ones wrap the earlier bindings
			// and not the previous installation's.
			((JComponent) component.getEditor().getEditorComponent()).getInputMap().remove(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
			component.getActionMap().remove("enterPressed");
			listener = null;
			actionListener = null;
		}

		// The form goes in both as dialogForm and dialogInfo; a non-null dialogForm turns on the
		// value filter in HistoryComboBoxListener.filter.
		listener =
				new HistoryComboBoxListener(form, attributeComponent.getAttributeKey(), this, getAttributeType(), form,
						documentListener);

		component.addPopupMenuListener(listener);
		component.addItemListener(listener);
		component.setHistoryDocumentListener(documentListener);
		component.getEditor().getEditorComponent().addKeyListener(listener);

		actionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Returns early while eventsDisabled is set, so changes made with events disabled
				// do not reach the form.
				if (eventsDisabled) {
					return;
				}
				form.actionPerformed(HistoryComboBoxField.this);
			}
		};

		editorListener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (eventsDisabled) {
					return;
				}

				form.actionPerformed(HistoryComboBoxField.this);

			}
		};

		// --- enterpressed for editor
		if (component.getEditor().getEditorComponent() instanceof JComponent) {
			JComponent editor = (JComponent) component.getEditor().getEditorComponent();
			final Action oldAction; 
			// A null input means the editor had no Enter binding; the new action then runs only
			// the dialog action.
			Object oldInput = editor.getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
			if ( oldInput == null )
			{
				oldAction = null;
			}
			else
			{
				oldAction = editor.getActionMap().get(oldInput);
			}
			
			
			// Enter in the editor runs the configured dialog action only when neither the popup
			// nor the history list is showing, so pressing Enter to pick from an open list does
			// not also trigger it; the earlier binding runs afterwards in both cases.
			editor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "perform_ok_action");
			editor.getActionMap().put("perform_ok_action", new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// --- run the dialog action only if neither the popup nor the history list is showing
					if ( component.isPopupVisible() == false &&  component.isHistoryVisible() == false )
					{
						dialog.performAction(getAttributeComponent().getAction(), getAttributeComponent().isValidate(), (Component) e.getSource());
					}
					if ( oldAction != null )
					{
						oldAction.actionPerformed(e);
					}
						
					
				}
			});

		}
		
		// --- enter pressed for entire combobox
		final Action oldAction = component.getActionMap().get("enterPressed");
		component.getActionMap().put( "enterPressed", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// --- not editable and neither popup nor history list showing: run the dialog action
				if (component.isEditable() == false && component.isPopupVisible() == false
						&& component.isHistoryVisible() == false) {
					dialog.performAction(getAttributeComponent().getAction(), getAttributeComponent().isValidate(),
							(Component) e.getSource());
				}
				if ( oldAction != null )
				{
					oldAction.actionPerformed(e);
				}

			}
		});

		component.addActionListener(actionListener);
		component.getEditor().addActionListener(editorListener);
	}

	/**
	 * Returns the current value of the combo box as a ValidValueObject.
	 */
	@Override
	public Object getValue() {
		// Pick-only combos use the selected item, e.g. a selected String "Berlin" becomes a
		// ValidValueObject with text "Berlin" and value "Berlin".
		Object item = component.getSelectedItem();
		if (!getAttributeType().isEditable()) {
			if (item instanceof ValidValueObject) {
				return item;
			}
			// A plain item is wrapped so callers always receive a ValidValueObject; no selection
			// gives the empty text, so a required field fails validation.
			return new ValidValueObject(item == null ? "" : item + "", item);
		}
		// In editable combos the editor text wins whenever it differs from the selection, e.g. a
		// selected item X with typed text "abc" yields a ValidValueObject with text "abc" and
		// value "abc".
		Object value2 = component.getEditor().getItem();
		if (!value2.equals(item)) {
			item = value2;
		}
		if (item instanceof ValidValueObject) {
			return item;
		}
		return new ValidValueObject(item + "", item);
	}

	@Override
	public ImageAttribute getImage() {
		// The image comes from the selected item only; typed editor text has none.
		Object item = component.getSelectedItem();
		if (item instanceof ValidValueObject) {
			return ((ValidValueObject) item).getImage();
		}
		return null;
	}

	/**
	 * Sets the combo box from the attribute. An Object[] value becomes the model,
	 * other values are wrapped in a ValidValueObject.
	 */
	@Override
	public void setValue(Attribute attribute) {
		Object value = attribute.getValue();
		try {
			// Null and the empty string skip the conversion below and are handed straight to
			// setSelectedItem, which deselects or selects them as given.
			if (value != null && !value.equals("")) {
				if (value instanceof Object[]) {
					// An array replaces the whole list with its elements and leaves the selection
					// to the new model.
					component.setModel(new DefaultComboBoxModel((Object[]) value));
				} else if (value instanceof Boolean) {
					ValidValueObject object =
							new ValidValueObject(AttributeValueConverter.convertValueToString(value, getAttributeType()),
									attribute.getValue());
					component.setModel(new DefaultComboBoxModel(new Object[] { object }));
				} else {
					if (!(value instanceof ValidValueObject)) {
						String display = attribute.getDisplayedValue();
						// Without an explicit displayed value, the display text is derived from
						// the value by the attribute type's converter.
						if (!attribute.hasDisplayedValue()) {
							display = AttributeValueConverter.convertValueToString(attribute.getValue(), getAttributeType());
						}
						value = new ValidValueObject(display, attribute.getValue(), attribute.getImage());
					}
					// A pick-only combo can only show items from its model, so its model is
					// reduced to this single value before it is selected.
					if (!component.isEditable()) {
						component.setModel(new DefaultComboBoxModel(new Object[] { value }));
					}
					component.setSelectedItem(value);
				}
			} else {
				component.setSelectedItem(value);
			}
		} catch (Exception e) {
			// Conversion or selection failures are logged and not rethrown; the repaint below runs
			// in either case.
			log.error(e.getMessage(), e);
		}
		component.repaint();
	}

	/**
	 * Clears the combo box and sets the selected item to null.
	 */
	@Override
	public void clear() {

		// Only parts that are not already empty are changed, so clearing an empty field makes no
		// redundant selection or editor update.
		if (component.getSelectedItem() != null) {
			component.setSelectedItem(null);
		}
		if (!"".equals(component.getEditor().getItem())) {
			component.getEditor().setItem("");
		}
		component.hidePopup();

	}

	@Override
	public void setComponentBackgroundColor(Color color) {
		// When a settings provider exists the color goes to it; otherwise it is applied directly
		// through doSetComponentBackgroundColor.
		if (uiSettingsProvider != null) {
			uiSettingsProvider.setComponentBackground(color);
		} else {
			doSetComponentBackgroundColor(color);
		}
	}

	@Override
	public Color getComponentBackgroundColor() {
		// Reads the editor's background, which doSetComponentBackgroundColor sets together with
		// the combo's.
		return component.getEditor().getEditorComponent().getBackground();
	}

	@Override
	public void setEditable(boolean editable) {
		// The attribute type is updated too, because getValue and getState read editability from
		// it rather than from the combo.
		getAttributeType().setEditable(editable);
		component.setEditable(editable);
		if (uiSettingsProvider != null) {
			// The combo background is stored again after the change so the settings provider keeps
			// the color that matches the new state.
			uiSettingsProvider.storeComponentBackground(component.getBackground());
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		getAttributeType().setEnabled(enabled);
		component.setEnabled(enabled);
		if (decorator != null) {
			decorator.setButtonEnabled(enabled);
		}
		if (uiSettingsProvider != null) {
			uiSettingsProvider.storeComponentBackground(component.getBackground());
		}
	}

	/**
	 * Validates the combo box.
	 */
	@Override
	public boolean validate(IDialogInfo form) {
		// Validates the text form of getValue with the same rules that text fields use.
		String text = (getValue() != null ? getValue().toString() : null);
		return TextFieldField.validateText(text, getAttributeType(), dialog);
	}

	/**
	 * Holds the model object in use at snapshot time, so restoreState can reinstate it even after
	 * setValue has installed another model.
	 */
	static class HistoryValueState extends SimpleValueState {
		ComboBoxModel comboBoxModel;
		Object selectedItem;

		public HistoryValueState(boolean validationError, boolean modified, boolean editable, boolean enabled,
				boolean required, Serializable value, ComboBoxModel comboBoxModel) {
			super(validationError, modified, editable, enabled, required, value);
			this.comboBoxModel = comboBoxModel;
		}

	}

	@Override
	public void restoreState(final FieldState state, final boolean extendedRestore) {
		// The restore runs through HistoryDocumentListener.execute with the restore suppression
		// setting; the model is set before the selection so the restored value is chosen from the
		// restored list.
		HistoryDocumentListener.execute(documentListener,
				HistoryDocumentListener.isSuppressValueModifiedDuringRestoreState(), new Runnable() {
					@Override
					public void run() {
						HistoryValueState simpleState = (HistoryValueState) state;
						component.setModel(simpleState.comboBoxModel);
						component.setSelectedItem(simpleState.getValue());
						if (extendedRestore) {
							restoreExtended(simpleState.editable, simpleState.enabled, simpleState.required);
						}
						setValidationError(simpleState.validationError);
						setModified(simpleState.modified);
						if (uiSettingsProvider != null) {
							uiSettingsProvider.storeComponentBackground(component.getBackground());
						}
					}
				});
	}

	@Override
	public void setValue(final Attribute attribute, final boolean disableEvents) {
		// The base setValue runs inside HistoryDocumentListener.execute, so editor document
		// changes during the update follow disableEvents.
		HistoryDocumentListener.execute(documentListener, disableEvents, new Runnable() {

			@Override
			public void run() {
				HistoryComboBoxField.super.setValue(attribute, disableEvents);

			}
		});
	}

	@Override
	public FieldState getState() {
		// The selected item is cast to Serializable; an item that is not Serializable throws
		// ClassCastException here.
		return new HistoryValueState(isValidationError(), isModified(), getAttributeType().isEditable(), getAttributeType()
				.isEnabled(), getAttributeType().isRequired(), (Serializable) component.getSelectedItem(), component.getModel());
	}

	@Override
	public void commandExecuted(Object returnValue) {
		// Only String and ValidValueObject results are taken over; any other result, including
		// null, leaves the field unchanged.
		if (returnValue instanceof String || returnValue instanceof ValidValueObject) {
			this.setValue(new Attribute(returnValue));
			setModified(true);
		}
	}

	@Override
	public void addFocusListener(FocusListener listener) {
		super.addFocusListener(listener);
		// Registered on the editor as well, since in an editable combo the text field, not the
		// combo, holds focus.
		component.getEditor().getEditorComponent().addFocusListener(listener);
	}

	@Override
	public boolean containsComponent(Container comp) {
		// Besides the base check, the history popup list and any component inside it count as part
		// of this field.
		if (super.containsComponent(comp)) {
			return true;
		}
		if (component.getHistoryAddon() == null) {
			return false;
		}
		if (component.getHistoryAddon().getPopupList() == null) {
			return false;
		}

		return (component.getHistoryAddon().getPopupList() == comp || component.getHistoryAddon().getPopupList()
				.isAncestorOf(comp));
	}

	/**
	 * Renders items with the default list renderer, sets the list tooltip from the cell text and
	 * adds the ValidValueObject image as icon.
	 */
	static class ComboboxRenderer extends DefaultListCellRenderer {

		static class ForegroundFilter extends Container {
			public ForegroundFilter() {
			}

			public void setForeground() {
				// nop
			}
		}

		private final boolean darkTheme;
		
		public ComboboxRenderer(boolean darkTheme) {
			this.darkTheme = darkTheme;
		}
		
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			ForegroundFilter filteredc = new ForegroundFilter();
			filteredc.add(c);

			// Uses the text the default renderer just set for this cell, so the tooltip follows
			// the cell being rendered.
			ComponentFactory.setToolTip(this.getText(), list);
			
			if (c instanceof JLabel) {
				JLabel l = (JLabel) c;
				if (value instanceof ValidValueObject) {
					// Only items with an image get an icon here; other cells keep what the default
					// renderer set.
					if (((ValidValueObject) value).getImage() != null) {
						l.setIcon(((ValidValueObject) value).getImage().getIcon(ResourceLoader.getInstance(), l.getFont(),darkTheme));
					}
				}
			}
			return c;
		}
	}

}
