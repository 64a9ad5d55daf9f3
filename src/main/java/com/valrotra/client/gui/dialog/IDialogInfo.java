package com.valrotra.client.gui.dialog;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.dialog.fields.AttributeField;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.dialog.fields.IValueFieldValidator;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.kernel.Job;
import com.valrotra.client.kernel.StatusHidePolicy;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.tools.ResourceLoader;

import java.awt.Component;
import java.util.Collections;
import java.util.List;

/**
 * This interface is used to provide
 * different context informations to the
 * action and function handler related
 * to dialog actions.
 * 
 *
 */
public interface IDialogInfo {
	/**
	 * Returns the Dialog with the dialog values and
	 * modified attributes.
	 * @return the Dialog with the dialog values and
	 * modified attributes.
	 */
	public Dialog getDialog();
	/**
	 * Returns the EntityHandle
	 * on which an action was started
	 * @return the selected EntityHandle
	 */
	public EntityHandle getSelectedHandle();

	/**
	 * Returns the listcommand
	 * @return the listcommand
	 */
	public String getListCommand();
	/**
	 * Returns the entityType for which an
	 * action was started
	 * @return the entityType
	 */
	public EntityType getEntityType();
	/**
	 * Trigger an action.
	 * 
	 * @param name the action name
	 * @param validate should map the validate property of the action
	 * @param triggeredBy the component that trigger the action
	 */
	public void performAction(final String name, boolean validate, final Component triggeredBy );
	/**
	 * pass back the alert message to the info
	 * @param message
	 */
	public void error(final String message);
	

	/**
	 * Returns the result for the Combobox-Command
	 * @param type
	 * @param dlgInfo
	 * @param comboKey
	 * @param getAllListValues
	 * @param field
	 * @return the Future
	 */
	public Future getComboboxItems(final EntityType type, final IDialogInfo dlgInfo, final AttributeKey comboKey, final String getAllListValues, IValueField field);
	
	/**
	 * retrieves the resource loader for the dialog form
	 * @return
	 */
	public ResourceLoader getResourceLoader();
	/**
	 * 
	 * @param field
	 */
	public void valueModified(final IValueField field);
  /**
   * 
   * @param field
   */
  public void actionPerformed(IValueField field); 
	
	/**
	 * Checks if the provided attribute field has a link action
	 * which should be performed when clicking on the link
	 * @param field
	 * @return <code>true</code> if the given field has a linkAction
	 */
	public boolean hasLinkAction(final AttributeField field);
	/**
	 * Trigger the link action for the given field
	 * @param field
	 */
	public void linkActionPerformed(final AttributeField field);
	
	/**
	 * Triggered on focus Lost
	 * @param field
	 */
	public void focusLost(final IValueField field);
	/**
	 * Validates the field and its value.
	 * @param field the field that should
	 * be validated
	 * @param value the current value for the field
	 * @param markInvalidField <code>true</code> if
	 * an error message should be created and the field
	 * should be set to be validation error
	 * @return <code>true</code> if the field
	 * is valid
	 */
	public boolean validateField(IValueField field, Object value, boolean markInvalidField);
	/**
	 * Returns the value field for the provided attribute key
	 * @param key
	 * @return the AttributeField instance or <code>null</code>
	 */
	public IValueField getValueField(final AttributeKey key);
	/**
	 * Returns the value field for the provided button name
	 * @param buttonName
	 * @return the IValueField instance or <code>null</code>
	 */
	public IValueField getButtonField(final String buttonName);
  /**
   * Returns all known button fields
   * @return the list of button fields
   */
  public List<IValueField> getButtonFields();
	
	/**
	 * Returns the user client language
	 * @return the language
	 */
	public String getClientLanguage();
	/**
	 * Returns the component factory
	 * @return the component factory
	 */
	public ComponentFactory getComponentFactory();
	/**
	 * disable all fields
	 */
	public void disableAllFields();
	
	/**
	 * Return the current job or null
	 * of none
	 * @return
	 */
	public Job getJob();
	
	/**
	 * Minimal IDialogInfo for use outside a full dialog form: actions, field lookups and
	 * validation do nothing or give empty results.
	 */
	public static class DefaultDialogInfo implements IDialogInfo{
		private Dialog dialog;
		private EntityHandle entity;
		private String listCommand;
		private EntityType entityType;
		private IValueField valueField;
		private AttributeKey editKey;
		private EntityHandle selectedHandle;
		/**
		 * Creates a new Dialog Info
		 * @param dialog
		 * @param entity
		 * @param listCommand
		 * @param entityType
		 * @param editAttribute: used only for the unique entity-input-text-field
		 */
		public DefaultDialogInfo(final Dialog dialog, final EntityHandle entity, final String listCommand, final EntityType entityType,
				final IValueField valueField, final AttributeKey editAttribute, final EntityHandle selectedHandle) {
			super();
			this.dialog = dialog;
			this.entity = entity;
			this.listCommand = listCommand;
			this.entityType = entityType;
			this.valueField = valueField;
			editKey = editAttribute;
			this.selectedHandle=selectedHandle;
		}

		public Dialog getDialog() {
			// When a value field is set, its current value is written into the editKey attribute
			// on each call, so the dialog always carries the latest input.
			if(valueField!=null){
				dialog.getAttribute(editKey).setValue(valueField.getValue());
			}
			return dialog;
		}

		/**
		 * This returns the entity given to the constructor, not the selectedHandle field; that
		 * field is only used for combo box commands.
		 */
		public EntityHandle getSelectedHandle() {
			return entity;
		}

		public String getListCommand() {
			return listCommand;
		}

		public EntityType getEntityType() {
			return entityType;
		}

		public void performAction(final String name, boolean validate, final Component triggeredBy ) {
			// nothing should happen here
		}
    
		public void error(final String message) {
		  Application.instance().getStatusContext().error( message, getJob(), StatusHidePolicy.JOB_REMOVED);
		}

		public ResourceLoader getResourceLoader() {
			// should be the default
			return ResourceLoader.getInstance();
		}

		/**
		 * Marking the field modified also clears any earlier validation error before the
		 * on-modified validators run again.
		 */
		public void valueModified(IValueField field) {
			field.setModified(true);
			field.setValidationError(false);
			for(IValueFieldValidator validator:field.getFieldComponent().getOnModifiedValidators())
				validator.validate(field, this);
		}

    public void actionPerformed(IValueField field) {
    }

		public boolean hasLinkAction(AttributeField field) {
			// Link actions come from the "link" browser configuration of the entity type with a
			// "*" wildcard; without that configuration no field has a link action.
			BrowserConfig config = Application.instance().getTypeConfigurationLoader().getBrowserConfig(entityType, "*", "link");
			if(config==null)
				return false;
			return config.hasOnLinkClick(field.getAttributeComponent().getAttributeKey());
		}

		public void linkActionPerformed(AttributeField field) {
			BrowserConfig config = Application.instance().getTypeConfigurationLoader().getBrowserConfig(entityType, "*", "link");
			if(config==null)
				return;
			
			
			Command[] commands = config.getOnLinkClick(Application.instance().getCurrentPerspectiveName(),field.getAttributeComponent().getAttributeKey(), ""+field.getValue());
			for(Command command:commands){
				// set sub entity from provided value if applied
				EntityHandle handle=this.getSelectedHandle();
				// A value wrapping a ClientIDAttribute makes the command run against a new entity
				// built from that ID and display name instead of the selected handle.
				if(field.getValue() instanceof ValidValueObject &&
						((ValidValueObject)field.getValue()).getValue() instanceof ClientIDAttribute){
					Entity e=new Entity();
					ValidValueObject value=(ValidValueObject) field.getValue();
					e.setID((ClientIDAttribute) value.getValue());
					e.addAttribute("DisplayedName", value.getDisplayedValue());
					handle=new EntityHandle(e);
				}
				// Each command gets the link value, the field and the current perspective as
				// parameters before it runs.
				CommandParameter parameter = command.getParameter(handle);
				parameter.setParameter("linkValue", field.getValue());
				parameter.setParameter("linkField", field);
				parameter.setParameter("linkView", Application.instance().getCurrentPerspective());
				command.execute();
			}
			
		}

		public void focusLost( final IValueField field ) {
			// intentionally does nothing
			
		}

		public boolean validateField(IValueField field, Object value,
				boolean markInvalidField) {
			// Every value is accepted because this info has no validation rules.
			return true;
		}

    public IValueField getValueField( AttributeKey key ) {
      
      return null;
    }
    public IValueField getButtonField( String buttonName ) {
      return null;
    }

    public List<IValueField> getButtonFields() {
      return Collections.emptyList();
    }

		public String getClientLanguage() {
			return Application.instance().getLanguage();
		}

		public ComponentFactory getComponentFactory() {
			return Application.getComponentFactory();
		}

    public com.valrotra.client.kernel.Future getComboboxItems( EntityType type, IDialogInfo dlgInfo, AttributeKey comboKey, String getAllListValues, IValueField field ) {
      // The combo box command uses the selectedHandle given to the constructor, not the entity
      // returned by getSelectedHandle.
      return DialogForm.getComboBoxCommand(type, dlgInfo, comboKey, this.selectedHandle, getAllListValues, null, field, null).execute();
    }

    public void disableAllFields() {
      
    }

    public Job getJob() {
      return null;
    }
	}
}
