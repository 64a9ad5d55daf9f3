/*
 * A Swing field that collects several files as a horizontal list of FileWithNaming entries, with a
 * text field at the end for typing more. A typed path is added when Space or Enter is pressed or
 * when focus leaves the text field. A typed path is also added through the listener's paste and
 * drop handling. getValue turns the list into ValidValueObjects, and validate checks that every
 * listed file still exists and is readable. createInputComponent must run before
 * addValueFromTextFieldIfValid, because it is the only place that assigns textField.
 */
package com.valrotra.client.core.fields.multiobjecttextfield.multiplefileselection;

import com.valrotra.client.core.fields.multiobjecttextfield.MultiObjectTextField;
import com.valrotra.client.core.fields.multiobjecttextfield.horizontallist.DisabledSelectionModel;
import com.valrotra.client.core.fields.multiobjecttextfield.horizontallist.HistoryJTextWithBackgroundText;
import com.valrotra.client.core.fields.multiobjecttextfield.horizontallist.HorizontalListWithInput;
import com.valrotra.client.core.fields.multiobjecttextfield.horizontallist.MouseOverIndicator;
import com.valrotra.client.core.fields.multiobjecttextfield.horizontallist.UniqueElementListModel;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.IParameterProvider;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.ValidValueObject;

import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ListModel;

public class MultipleFileSelectionField extends MultiObjectTextField {

    private HistoryJTextWithBackgroundText textField;

    @Override
    protected void configureList(HorizontalListWithInput list) {
        super.configureList(list);
        // The list gets its own model and a selection model that blocks selection, so entries are
        // only shown and added, never selected.
        list.setModel(new UniqueElementListModel());
        list.setSelectionModel(new DisabledSelectionModel());
        list.setPrototypeCellValue(new FileWithNaming(new File("Prototype"), "Prototype"));
        MouseOverIndicator mouseOverIndicator = new MouseOverIndicator(list);
        list.setCellRenderer(new MultipleFileSelectionRenderer(mouseOverIndicator, darkTheme));
        // This call comes after the renderer is set and replaces the prototype given a few lines
        // above, so this value is the one in effect.
        list.setPrototypeCellValue(new FileWithNaming(new File(""), "PrototypeValue"));
    }

    @Override
    public Object getValue() {
        // Keeps list order: entry i becomes element i, with the naming as display text and the
        // File itself as the value.
        ListModel model = list.getModel();
        int size = model.getSize();
        ValidValueObject[] validValueObjects = new ValidValueObject[size];
        for (int i = 0; i < size; i++) {
            FileWithNaming entry = (FileWithNaming) model.getElementAt(i);
            validValueObjects[i] = new ValidValueObject(entry.getNaming(), entry.getFile());
        }
        return validValueObjects;
    }

    @Override
    public void setValue(Attribute attribute) {
    }

    /**
     * Stops at the first entry that is missing or unreadable; an empty list passes and returns
     * true.
     */
    public boolean validate(IDialogInfo info) {
        ListModel model = list.getModel();
        for (int i = 0; i < model.getSize(); i++) {
            FileWithNaming fileWithNaming = ((FileWithNaming) model.getElementAt(i));
            if (!fileWithNaming.getFile().exists() || !fileWithNaming.getFile().canRead()) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected JComponent createInputComponent() {
        // The attribute key names the history field, and parameters are looked up through this
        // field's attribute component.
        textField = new HistoryJTextWithBackgroundText(
                getAttributeComponent().getAttributeKey(), 
                10,
                "",
                "",
                -1, 
                new IParameterProvider() {
                    @Override
                    public String getParameter(String key, String defaultValue) {
                        return MultipleFileSelectionField.this.getAttributeComponent().getParameter(key, defaultValue);
                    }
        });

        ComponentFactory.TEXT.configure(textField, context, local);
        // History is configured for auto-complete and for pushing list items back to the text
        // field, but it is then switched off.
        textField.getHistoryAddon().setStoreOnlyValidValueObjects(false);
        textField.getHistoryAddon().setAutoCompleteInfo(getDialogInfo());
        textField.getHistoryAddon().setPropergateListToTexfieldAction(true);
        textField.setHistoryEnabled(false);

        // One listener object handles right-click menus, file drops and focus loss for the text
        // field, and it writes into the same list model.
        MultipleFileSelectionInputListener listener = new MultipleFileSelectionInputListener(textField, list, context,
                local, this);
        textField.addMouseListener(listener);
        DropTarget dt = new DropTarget(textField, listener);
        textField.setDropTarget(dt);
        textField.addFocusListener(listener);

        // Space and Enter both run the same "addValue" action, so pressing either one commits the
        // typed path.
        InputMap inputMap = textField.getInputMap(JComponent.WHEN_FOCUSED);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "addValue");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "addValue");
        ActionMap actionMap = textField.getActionMap();
        actionMap.put("addValue", new AbstractAction(){
            @Override
            public void actionPerformed(ActionEvent e) {
                addValueFromTextFieldIfValid();
            }
        });

        textField.setBorder(BorderFactory.createEmptyBorder());

        return textField;
    }

    public void addValueFromTextFieldIfValid() {
        String text = textField.getText();
        text = text.trim().replace("\\", "//");
        File file = new File(text);
        if (file.exists() && file.isFile()) {
            list.getModel().addElement(new FileWithNaming(file, file.getName()));
            textField.setText("");
        }
    }
}
