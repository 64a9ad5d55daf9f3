package com.valrotra.client.gui.dialog;

import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.kernel.Future;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.EntityType;

import java.awt.Component;
import java.util.Map;

/**
 * Callbacks from generated form fields and buttons to the code that handles their behaviour.
 */
public interface FormActionListener
{
    /**
     * Action routine for different Buttons on the forms.
     */
    public void performAction(String functionName, Component component, FormPanel formInfo);

    /**
     * Provides the items of a combobox for the given attribute.
     * 
     * @param entityType
     * @param dialogInfo
     * @param attributeKey
     */
    public Future getComboboxItems(EntityType entityType, IDialogInfo dialogInfo, AttributeKey attributeKey);

    /**
     * method may be fired for any field on a "modified" event
     * @param field
     */
    public void valueModified(IValueField field);

    public void actionPerformed(IValueField field);
    
    public void focusLost(IValueField field);
    
    /**
     * Called to validate a field against the given object.
     */
    public void validateField(IValueField field, Object obj);
    
    /**
     * Lets the listener add entries to the map passed in as the environment for scripts.
     */
    public void customizeScriptEnvironment(Map<String, Object> environment);

}
