package com.valrotra.client.gui.dialog;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.dialog.fields.FieldState;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.translator.Translations;

import javax.swing.JButton;

/**
 * Main callback class to provide various
 * context informations to dialog related builder
 * 
 *
 */
public interface IDialogProvider {
	/**
	 * Returns the IDialogInfo instance used to start actions etc...
	 * @return the used IDialogInfo
	 */
	public IDialogInfo getDialogInfo();
	/**
	 * Indicates that the created form gets used in the {@link DialogPanel} as info area.
	 * @return <code>true</code> if this form will be used for infos
	 */
	public boolean isForInfo();
	/**
	 * Returns a parent view if available
	 * @return the parent view or <code>null</code>
	 */
	public IView getParentView();
	/**
	 * Register a button
	 * @param field
	 */
	public void registerButton(IValueField field);
	/**
	 * Set the default action button
	 * @param button
	 */
	public void setDefaultActionButton(JButton button);
	/**
	 * Register a value field for a given attribute
	 * @param valueField the value field to register
	 * @param autoRemoveOnDeregister if set to <code>true</code>, the field will
	 * automatically removed from the {@link DialogForm} if the
	 * field gets deregistered
	 * @param attributeComponent the attribute component the field is registered for,
	 * <code>null</code> if no attribute component is available
	 */
	public void registerField(IValueField valueField,
			boolean autoRemoveOnDeregister, AttributeComponent attributeComponent);
	/**
	 * Deregister a value field for a given attribute
	 * @param valueField the value field to deregister
	 * @param storeState if set to <code>true</code>, the field state
	 * will be stored
	 * @param attributeComponent the attribute component the field is registered for,
	 * <code>null</code> if no attribute component is available
	 * @param autoRemove if set to <code>true</code>, the field is automatically
	 * removed from the {@link DialogForm}.
	 * @return the currently stored FieldState or <code>null</code>
	 */
	public FieldState deregisterField(IValueField valueField,
			boolean storeState, AttributeComponent attributeComponent,
			boolean autoRemove);
	
	/**
	 * Returns the component factory
	 * @return the component factory
	 */
	public ComponentFactory getComponentFactory();
	/**
	 * Returns the used translations
	 * @return the translations
	 */
	public Translations getTranslations();
	/**
	 * Returns the used gui plaf context
	 * @return the gui plaf context
	 */
	public IGuiContext getGuiContext();
	
	/**
	 * Returns the preset dialog info
	 * @return the preset dialog info
	 */
	public Dialog getPresetDialog();
	/**
	 * Indicates that the provided attribute key has a context field
	 * @param attrKey the attribute key to check
	 * @return <code>true</code> if the attribute has a dialog context field
	 */
	public boolean hasAttributeField(final AttributeKey attrKey);
  /**
   * Returns the type for the underlying dialog
   * @return the type for the underlying dialog
   */
  public EntityType getType();
	/**
	 * Indicates to the {@link DialogForm} that it
	 * should stop all editable components.
	 */
	public void stopEditing();
	/**
	 * reloads the dialog form after a new form model gets set
	 * @param formModel
	 */
	public void reloadForm(FormComponent formModel);
	/**
	 * Returns the FormComponent model
	 * @return the FormComponent model
	 */
	public FormComponent getFormModel();
	/**
	 * Update the dialog with the current values from the components
	 * @return the dialog with the values
	 */
	public Dialog getDialogValues();
	
	/**
	 * Returns the handler that decides which layout edits the form allows; NoEditHandler allows
	 * none.
	 */
	public IEditHandler getEditHandler();
	
}
