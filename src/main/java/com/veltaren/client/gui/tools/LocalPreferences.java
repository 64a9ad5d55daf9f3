/*
 * Builds a modal dialog from the form configured at commands/changesettings/settings/dialog, fills
 * its fields from the application's current settings, and writes changes back as local settings.
 * The form panel's dialog values are the shared state: the constructor loads them once, and the
 * button handler reads them on OK or replaces them with configuration defaults on reset.
 */
package com.veltaren.client.gui.tools;

import com.valrotra.client.Application;
import com.valrotra.client.gui.DesktopFrame;
import com.valrotra.client.gui.dialog.FormActionAdapter;
import com.valrotra.client.gui.dialog.FormPanel;
import com.valrotra.client.gui.dialog.fields.ButtonField;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.kernel.AttributeTypeConfiguration;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import java.awt.BorderLayout;
import java.awt.HeadlessException;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JDialog;

import org.apache.log4j.Logger;

/**
 *	This dialog shows preference options for local preferences
 *
 */

public class LocalPreferences extends JDialog {
    private static Logger log = Logger.getLogger(LocalPreferences.class);
	
    FormPanel formPanel;
    
    public LocalPreferences(DesktopFrame owner, IGuiContext context) throws HeadlessException {
        super(owner, Translations.get("edit.local.preferences"), true);
        
        CfgNode loginNode = Application.getConfiguration().get("commands/changesettings/settings/dialog");
        FormComponent form = new FormComponent(loginNode);
        // The form is loaded against the CORE/Root entity type with an empty Dialog; the current
        // values are filled in by loadPreferences before the dialog is packed.
        form.load(loginNode, EntityType.getInstance("CORE", "Root"), new Dialog(), false, null);
        formPanel = FormPanel.get(context, form, loginNode, EntityType.getInstance("CORE", "Root"), new Dialog(), false, new AttributeTypeConfiguration(Application.getConfiguration()), new ActionAdapter(), ResourceLoader.getInstance(), Translations.getTranslator());
        
        JComponent loginPanel = formPanel.getFormComponent();
        // Must run after formPanel is created, since it reads and presets that panel's dialog
        // values.
        loadPreferences();
        getContentPane().add(loginPanel, BorderLayout.CENTER);
        
        pack();
    }
    
    private void loadPreferences() {
         Dialog d = formPanel.getDialogValues();
         Iterator<Attribute> it = d.getAttributes();
         while (it.hasNext()) {
        	 Attribute attribute = it.next();
        	 // Each attribute's key name doubles as the setting name; a missing setting becomes an
        	 // empty string.
        	 attribute.setValue(Application.instance().getSetting(attribute.getKey().getName(), ""));
         }
         formPanel.setDialogPresets(d);
    }
    
    class ActionAdapter extends FormActionAdapter {
        @Override
        public void actionPerformed(IValueField field) {
            if (field instanceof ButtonField) {
                // Buttons are told apart by their action string; the three checks are independent,
                // so a button whose action matches none of them is only logged.
                if (field.getFieldComponent().getAction().equals("okButtonPressed")) {
                	Dialog d = formPanel.getDialogValues();
                    Iterator<Attribute> it = d.getAttributes();
                    while (it.hasNext()) {
                   	 Attribute attribute = it.next();
                   	 // Only attributes marked modified are saved, so untouched fields keep
                   	 // whatever setting they had; this is why reset marks every attribute
                   	 // modified.
                   	 if(attribute.isModified())
                   		Application.instance().setLocalSetting(attribute.getKey().getName(), attribute.getStringValue());
                    }
                    
                    dispose();
                }

                if (field.getFieldComponent().getAction().equals("cancelButtonPressed")) {
                    dispose();
                }
                if (field.getFieldComponent().getAction().equals("resetDefaultPreferences")) {
                	Dialog d = formPanel.getDialogValues();
                    Iterator<Attribute> it = d.getAttributes();
                    while (it.hasNext()) {
                   	 Attribute attribute = it.next();
                   	 // Reset only changes the form: values come from the configuration defaults,
                   	 // empty when absent, and are pushed into the panel, but nothing is saved
                   	 // until OK.
                   	 attribute.setValue(Application.instance().getConfigurationDefaultSetting(attribute.getKey().getName(), ""));
                   	 attribute.setModified(true);
                   	 formPanel.setDialogAttributeValue(attribute);
                    }
                 }
                
            } 
            // Logs every field action, whether from a button or not.
            log.info("Action " + field);
        }
    }
}
