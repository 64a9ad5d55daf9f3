/*
 * A dialog field that edits a directory path as text in a history-capable text field, with a
 * folder button that opens a directory chooser and a clear button, both placed beside the field in
 * an AddonButtonPanel. createComponent must run before most other methods, because it builds the
 * text field, the buttons and the panel that they dereference. Edits reach the registered document
 * listener, and pressing Enter notifies the owning dialog and runs the configured action. getValue
 * returns the raw text, and validate checks the required flag and, by default, that the text names
 * an existing directory. The two-argument setValue and restoreState run inside
 * HistoryDocumentListener.execute so that document events can be suppressed.
 */
package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.IFocusOwner;
import com.valrotra.client.gui.dialog.AttributeValueConverter;
import com.valrotra.client.gui.dialog.HistoryJText;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.validator.AttributeFieldVerifier;
import com.valrotra.client.gui.tools.AddonButtonPanel;
import com.valrotra.client.gui.tools.RememberDirectoryFileChooser;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.Attribute;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.translator.Translations;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

import org.apache.log4j.Logger;

@SuppressWarnings({ "serial", })
public class DirectorySelectionField extends AttributeField implements IFocusOwner {

    // Protected because FileSelectionField reads and writes it directly in its own chooser,
    // validation and value code.
    protected HistoryJText textfield;
    private static Logger log = Logger.getLogger(DirectorySelectionField.class);
    // Panel that wraps the text field together with the folder and clear buttons;
    // getLayoutComponent returns the panel itself, while getComponent returns the field it wraps.
    private AddonButtonPanel<HistoryJText> layoutComponent;
    // Kept as a field so that restoreState and setValue can pass the same listener to
    // HistoryDocumentListener.execute.
    private HistoryDocumentListener documentListener;
    private JButton button;
    private JButton clearButton;

    @Override
    public JComponent getComponent() {
        return layoutComponent.getField();
    }

    @Override
    public JComponent getComponentForFocus() {
        return textfield;
    }

    @Override
    public JComponent getLayoutComponent() {
        return layoutComponent;
    }

    @Override
    public void createComponent(Translations translations, IView parentView, IGuiContext context) {
        super.createComponent(translations, parentView, context);
        // The local settings are loaded for this attribute's node and reused for the text field,
        // its help configuration and the button panel.
        ILocal local = context.getManager().loadLocal(attributeComponent.getNode());

        // When the parameter is absent, the fallback -1 is handed to the factory unchanged.
        int maxInputLength = attributeComponent.getIntParameter("maxInputLength", -1);
        textfield = ComponentFactory.TEXT.createWithHistory(context, local, 5, attributeComponent
                .getAttributeKey(),
                "", "", maxInputLength, attributeComponent);
        // Only a positive "columns" parameter overrides the width; the fallback -1, or a
        // configured zero, keeps the column count from the factory.
        int colums = attributeComponent.getIntParameter("columns", -1);
        if (colums > 0) {
            textfield.setColumns(colums);
        }
        textfield.setHistoryEnabled(getAttributeType().isHistoryEnabled());
        textfield.setName(getAttributeType().getName());
        // Swing calls the input verifier when focus is about to leave the text field.
        textfield.setInputVerifier(new AttributeFieldVerifier(this, dialog));

        documentListener = new HistoryDocumentListener(this, dialog);
        // Registered on the document, so text set by chooseDirectory, clear or setValue reaches
        // this listener, not only typed text.
        textfield.getDocument().addDocumentListener(documentListener);

        textfield.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Uses the inherited eventsDisabled flag: while it is set, Enter neither notifies
                // the dialog nor runs the configured action.
                if (eventsDisabled)
                    return;
                dialog.actionPerformed(DirectorySelectionField.this);
                // The dialog is told about this field first; then the component's action runs with
                // its validate flag, using the text field as the source component.
                dialog.performAction(getAttributeComponent().getAction(), getAttributeComponent().isValidate(),
                        (Component) e.getSource());
            }
        });

        ComponentFactory.configureFieldHelp(textfield, context, local, attributeComponent);

        // Layout
        layoutComponent = new AddonButtonPanel<HistoryJText>(textfield, context, local);

        // The icon is loaded with the text field's font passed along with the path.
        button = new JButton(ResourceLoader.getInstance()
                .loadImageIcon("icons/16x16/folder.png", textfield.getFont()));
        layoutComponent.addButton(button);
        button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                chooseDirectory();
            }
        });

        CopyAndPastePopupAddon.install(textfield, getAttributeComponent(), context);

        clearButton = new JButton(ResourceLoader.getInstance()
                .loadImageIcon("icons/16x16/garbage_empty.png", textfield.getFont()));
        layoutComponent.addButton(clearButton);
        clearButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                clear();
            }
        });

        // Only the exact string "true" enables hover, and it is also the default when the
        // parameter is absent; a value such as "TRUE" or "yes" turns hover off.
        boolean hover = getAttributeComponent().getParameter("enableHover", "true").equals("true");
        layoutComponent.setButtonsVisibleOnMouseOver(hover);
        // The same uiSettingsProvider listens to focus changes and is handed to the text field;
        // setComponentBackgroundColor and restoreState also route through it when it is non-null.
        textfield.addFocusListener(uiSettingsProvider);
        textfield.setUISettingsProvider(uiSettingsProvider);
    }

    /** @see com.valrotra.client.gui.IFocusOwner#indicateFocus() */
    @Override
    public boolean indicateFocus() {
        // A read-only or disabled field returns false, so focus is indicated only when the field
        // is both editable and enabled.
        return textfield.isEditable() && textfield.isEnabled();
    }

    /** @see com.valrotra.client.gui.IFocusOwner#ownsFocus() */
    @Override
    public boolean ownsFocus() {
        return textfield.hasFocus();
    }

    @Override
    public void doSetComponentBackgroundColor(Color color) {
        textfield.setBackground(color);
    }

    /**
     * Choose a file or directory by displaying the FileChooser
     */
    public void chooseDirectory() {
        // FileSelectionField passes this same key string.
        JFileChooser fileChooser = new RememberDirectoryFileChooser("DirectoryFileChooserDirectory", null);
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // Cancelling or closing the chooser leaves the text unchanged.
        if (fileChooser.showOpenDialog(textfield) == JFileChooser.APPROVE_OPTION) {
            try {
                // Stores the canonical form of the path, which resolves relative parts such as
                // "a/../b". If that fails, the IOException is logged and the text stays as it was.
                textfield.setText(fileChooser.getSelectedFile().getCanonicalPath());
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    @Override
    public Object getValue() {
        // Returns the text as typed, without converting it back through AttributeValueConverter;
        // it can be an empty string.
        return textfield.getText();
    }

    @Override
    public void setValue(Attribute attribute) {
        // A null attribute value clears the field; any other value is converted to text according
        // to the attribute type.
        Object value = attribute.getValue();
        if (value != null) {
            String s = AttributeValueConverter.convertValueToString(value, getAttributeType());
            textfield.setText(s);
        } else {
            textfield.setText("");
        }
    }

    @Override
    public void clear() {
        // The document is only changed when there is text to remove.
        if (!"".equals(textfield.getText()))
            textfield.setText("");
    }

    @Override
    public Color getComponentBackgroundColor() {
        return textfield.getBackground();
    }

    @Override
    public void setComponentBackgroundColor(Color color) {
        // When a provider exists, it is handed the colour instead of the field painting it
        // directly through doSetComponentBackgroundColor.
        if (uiSettingsProvider != null) {
            uiSettingsProvider.setComponentBackground(color);
        } else {
            doSetComponentBackgroundColor(color);
        }
    }

    @Override
    public void setEditable(boolean editable) {
        // The attribute type's editable flag is updated even before createComponent, while
        // textfield is still null.
        getAttributeType().setEditable(editable);
        if (textfield != null) {
            textfield.setEditable(editable);
        }
    }

    @Override
    public void stopEditing() {
        super.stopEditing();
        textfield.stopEditing();
    }

    @Override
    public boolean validate(IDialogInfo form) {
        // The required check runs first: null or whitespace-only text such as "  " fails.
        if (getAttributeType().isRequired()) {
            if (textfield.getText() == null || textfield.getText().trim().isEmpty()) {
                return false;
            }
        }
        // Non-blank text is checked on the file system unless the "validate" parameter is false.
        // For example, a path to a regular file or to a nonexistent location fails because
        // isDirectory returns false. Blank text in an optional field passes.
        if (textfield.getText() != null && !textfield.getText().trim().isEmpty()
                && getAttributeComponent().getBooleanParameter("validate", true)) {
            return new File(textfield.getText()).isDirectory();
        }
        return true;
    }

    @Override
    public boolean containsComponent(Container comp) {
        // Besides the inherited components, the history popup list and anything inside it count as
        // part of this field. A missing addon or popup list yields false.
        if (super.containsComponent(comp))
            return true;
        if (textfield.getHistoryAddon() == null) {
            return false;
        }
        if (textfield.getHistoryAddon().getPopupList() == null) {
            return false;
        }
        return textfield.getHistoryAddon().getPopupList() == comp
                || textfield.getHistoryAddon().getPopupList().isAncestorOf(comp);
    }

    @Override
    public void restoreState(final FieldState state, final boolean extendedRestore) {
        // Suppress document events during the restore if configured
        HistoryDocumentListener.execute(documentListener, HistoryDocumentListener
                .isSuppressValueModifiedDuringRestoreState(), new Runnable() {
            public void run() {
                DirectorySelectionField.super.restoreState(state, extendedRestore);
                if (uiSettingsProvider != null)
                    uiSettingsProvider.storeComponentBackground(textfield.getBackground());
            }
        });
    }

    @Override
    public void setValue(final Attribute attr, final boolean disableEvents) {
        // Suppress document events while setting the value if requested
        HistoryDocumentListener.execute(documentListener, disableEvents, new Runnable() {
            public void run() {
                DirectorySelectionField.super.setValue(attr, disableEvents);
            }
        });
    }

    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        textfield.setEnabled(b);
        // The text field, the folder button and the clear button are enabled or disabled together.
        button.setEnabled(b);
        clearButton.setEnabled(b);

        // The provider stores the text field's background as it stands after the enabled state has
        // changed.
        if (uiSettingsProvider != null)
            uiSettingsProvider.storeComponentBackground(textfield.getBackground());
    }

}
