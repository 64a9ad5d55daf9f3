/*
 * Implements every FormActionListener callback as a no-op, so a listener can extend it and
 * override only the events it handles.
 */
package com.valrotra.client.gui.dialog;

import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.kernel.Future;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.EntityType;

import java.awt.Component;
import java.util.Map;

/**
 * Adapter for FormActionListener. 
 */
public class FormActionAdapter implements FormActionListener
{

    @Override
    public void performAction(String functionName, Component component, FormPanel formInfo)
    {
    }

    /**
     * Returns null, so a listener that does not override this supplies no combobox items.
     */
    @Override
    public Future getComboboxItems(EntityType entityType, IDialogInfo dialogInfo, AttributeKey attributeKey)
    {
        return null;
    }

    @Override
    public void valueModified(IValueField field)
    {
    }

    @Override
    public void actionPerformed(IValueField field)
    {
    }

    @Override
    public void focusLost(IValueField field)
    {

    }

    @Override
    public void validateField(IValueField field, Object obj)
    {

    }
    
    @Override
    public void customizeScriptEnvironment(Map<String, Object> para1) {
    	
    }


}
