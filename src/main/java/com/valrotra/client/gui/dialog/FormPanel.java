/*
 * Builds a form panel from a configuration node and exposes it to its fields through the inner
 * FormInfo class. The static get factories construct the panel and then call layoutForm, so
 * callers always receive a laid-out form. FormInfo routes field events (modification, action,
 * focus loss, validation) through the field's validators and on to the FormActionListener. The
 * panel has no backing entity, so entity, handle, job and parent-view lookups return null. The
 * shared state is the entity type, resource loader, component factory and action listener;
 * focusOwner is captured in performAction and restored later.
 */
package com.valrotra.client.gui.dialog;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.dialog.fields.AttributeField;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewUtils;
import com.valrotra.client.kernel.AttributeTypeConfiguration;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.kernel.Job;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import java.awt.Component;
import java.util.List;
import java.util.Locale;

import javax.swing.FocusManager;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

/**
 * Gui Component for a dynamic Form based on a Cfg Object
 * 
 */
public class FormPanel extends AbstractFormPanel {

    private static Logger            log           = Logger.getLogger(FormPanel.class);

    private ResourceLoader           loader;
    FormActionListener               actionListener;
    EntityType type;
    ComponentFactory factory;
    /**
     * Create a new dynamic Form
     * 
     * @param guiContext
     *            An component context
     * @param cfg
     *            configuration node, which holds all definitions.
     * @param forInfo
     *            Set this flag, if you want to view information about the dialog instead of
     *            editing the dialog.
     */
    private FormPanel(IGuiContext guiContext, CfgNode cfg, boolean forInfo, AttributeTypeConfiguration attributeTypeConfig, final FormActionListener actionListener, ResourceLoader loader, EntityType type, Translations translations, IEditHandler editHandler){
        super(guiContext, guiContext.getManager().loadLocal(cfg), forInfo, translations);

        // This runs after the super constructor but before the fields below are assigned, so
        // anything it triggers sees actionListener, loader, type and factory still null.
        createFormComponentPanel(guiContext, guiContext.getManager().loadLocal(cfg));

        this.actionListener = actionListener;
        this.loader = loader;
        this.type = type;
        // The same factory instance is handed out by both the panel's and FormInfo's
        // getComponentFactory.
        factory = new ComponentFactory(attributeTypeConfig, translations);
        this.editHandler = editHandler;
    }

    public static FormPanel get(IGuiContext guiContext, FormComponent dialog, CfgNode formPanelCfg, final EntityType type, Dialog dialogCfg, boolean forInfo, final AttributeTypeConfiguration attributeTypeConfig, final FormActionListener actionListener, ResourceLoader loader, Translations translations){
        // Uses NoEditHandler.instance() as the default edit handler when the caller supplies none.
        return get(guiContext, dialog, formPanelCfg, type, dialogCfg, forInfo, attributeTypeConfig, actionListener, loader, translations, NoEditHandler.instance());
    }

    public static FormPanel get(IGuiContext guiContext, FormComponent dialog, CfgNode formPanelCfg, final EntityType type, Dialog dialogCfg, boolean forInfo, final AttributeTypeConfiguration attributeTypeConfig, final FormActionListener actionListener, ResourceLoader loader, Translations translations, IEditHandler editHandler){
        FormPanel dialogForm = new FormPanel(guiContext, formPanelCfg, forInfo, attributeTypeConfig, actionListener, loader, type, translations, editHandler);
        dialogForm.layoutForm(dialog, dialogCfg);
        return dialogForm;
    }

    @Override
    public ChangeListener initTabListener(CfgNode cfg, JTabbedPane jTabbedPane, int w) {
        // Supplies no tab change listener for this kind of form.
        return null;
    }

    @Override
    IDialogProvider getDialogProvider() {
        // The panel serves as its own dialog provider.
        return this;
    }
    
    @Override
    protected Attribute getEntityAttribute(AttributeKey key){
        // A standalone form has no entity behind it, so no attribute is resolved by key.
        return null;
    }

    /**
     * The IDialogInfo view of this panel; getDialogInfo creates a new instance on every call, so
     * each instance holds its own focusOwner.
     */
    public class FormInfo implements IDialogInfo {

        /**
         * Set in performAction and used to restore focus, either after a failed validation or
         * later in commandFinished.
         */
        Component focusOwner;

        @Override
        public Dialog getDialog() {
            return getDialogValues();
        }

        @Override
        public EntityHandle getSelectedHandle() {
            return null;
        }

        @Override
        public String getListCommand() {
            return null;
        }

      
        @Override
        public EntityType getEntityType() {
            return type;
        }

        @Override
        public void performAction(String code, boolean isValidate, Component sourceComponent) {
            // A null code means "default action": it clicks the default button if one exists. An
            // empty code does nothing.
            if (code == null) {
                if (getDefaultButton() != null) {
                    getDefaultButton().doClick();
                }
                return;
            }
            if (code.equals("")) {
                return;
            }

            // Buttons are switched off before validation or the action runs, and every path below
            // switches them back on.
            enableButtons(false);
            stopEditing();
            boolean valOK = true;

            if (isValidate) {
                // Without isValidate the action runs with no dialog validation, because valOK
                // stays true.
                valOK = validateDialog(true, true);
            }

            // remember the focus owner so it can be restored later
            focusOwner = FocusManager.getCurrentManager().getFocusOwner();

            if (valOK) {
                try {
                    // A runtime exception from the listener is logged and rethrown, and the
                    // finally block still re-enables the buttons.
                    actionListener.performAction(code, sourceComponent, FormPanel.this);
                } catch (RuntimeException e) {
                    log.error(e.getMessage(), e);
                    throw e;
                } finally {
                    // enable buttons, even if exception occured.
                    enableButtons(true);
                }
            } else {
                // On failed validation the action is skipped, the buttons come back and focus
                // returns to the component captured just before.
                enableButtons(true);
                ViewUtils.requestFocus(focusOwner);
            }
        }
      


        @Override
        public void error(String text) {
            log.error(text);

        }

        @SuppressWarnings("unchecked")
        @Override
        public Future getComboboxItems(EntityType entityHandle, IDialogInfo dialogInfo, AttributeKey key,String id, IValueField valueField) {
            return actionListener.getComboboxItems(entityHandle, dialogInfo, key);
        }

        @Override
        public ResourceLoader getResourceLoader() {
            return loader;
        }

        /**
         * The field is marked modified and its error is cleared first, then field-level and
         * form-level on-modified validators run, then the listener is notified, and conditions are
         * updated last so they see the result of all of these.
         */
        @Override
        public void valueModified(IValueField field) {
            field.setModified(true);
            field.setValidationError(false);
            validate(field.getFieldComponent().getOnModifiedValidators(), field, this);
            getFormModel().getOnModifiedValidator().validate(field, this);
            actionListener.valueModified(field);
            updateConditions(field); 
        }

        @Override
        public void actionPerformed(IValueField field) {
            validate(field.getFieldComponent().getOnActionValidators(), field, this);
            actionListener.actionPerformed(field);
        }
        @Override
        public boolean hasLinkAction(AttributeField field) {
            return false;
        }

        @Override
        public void linkActionPerformed(AttributeField field) {
            throw new IllegalAccessError("Not implenmented");
        }

        @Override
        public void focusLost(IValueField field) {
            // The focus-lost validators run both before and after the listener, so any change the
            // listener makes to the field is validated as well.
            validate(field.getFieldComponent().getOnFocusLostValidators(), field, this);
            actionListener.focusLost(field);
            validate(field.getFieldComponent().getOnFocusLostValidators(), field, this);
            if(field.getFieldComponent() instanceof AttributeComponent){
                final AttributeComponent a = (AttributeComponent) field.getFieldComponent();
                // For remember-last-value attributes, the current value and image are stored as an
                // Attribute snapshot in FieldHistoryStore under the key and the configured name.
                if(a.isRememberLastValue()){
                    Attribute snapshot = new Attribute(a.getAttributeKey(), field.getValue());
                    snapshot.setImage(field.getImage());
                    FieldHistoryStore.getInstance().storeObject(a.getAttributeKey(), a.getRememberLastValueName(), snapshot);
                }
            }
        }

        @Override
        public boolean validateField(IValueField field, Object value, boolean onlyBorder) {
            // The listener is informed first; the returned result comes only from
            // validateValueField.
            actionListener.validateField(field, value);
            return AbstractFormPanel.validateValueField(field, this, onlyBorder, getTranslations());
        }

        public void commandFinished() {
            stopEditing(); // editing is not allowed after a command
            // Focus is restored through SwingThreadRunner.invokeLater, so the request is queued
            // instead of running inside the current call.
            SwingThreadRunner.invokeLater(new Runnable() {

                @Override
                public void run() {
                    ViewUtils.requestFocus(focusOwner);
                }
            });
        }

        @Override
        public void disableAllFields() {
            FormPanel.this.disableAllFields();

        }
        
        @Override
        public Job getJob(){
                return null;
        }

        @Override
        public IValueField getValueField(AttributeKey key) {
            // get(key) yields the fields registered for the key; the first one is returned, or
            // null when there are none.
            if(get(key) == null) return  null;
            return get(key).getFirst();
        }

        @Override
        public IValueField getButtonField(String action) {
            return FormPanel.this.getButtonField(action);
        }

        @Override
        public List<IValueField> getButtonFields() {
            return FormPanel.this.getButtonFields();
        }

        @Override
        public String getClientLanguage() {
            // Takes the language from the JVM default locale, e.g. "de_DE", not from the
            // translations.
            return Locale.getDefault().toString();
        }

        @Override
        public ComponentFactory getComponentFactory(){
            return factory;
        }
    }

    /**
     * This form does not propagate values after dialog presets are applied.
     */
    @Override
    protected void propagateValueAfterSetDialogPresets(List<AttributeField> fieldsToPropagate) {
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public IDialogInfo getDialogInfo() {
        return new FormInfo();
    }

    @Override
    public IView getParentView() {
        return null;
    }

    @Override
    public ComponentFactory getComponentFactory() {
        return factory;
    }
}
