/*
 * A variant of the directory field that picks and validates regular files instead of directories.
 * When the "blob" parameter is set, it returns the file's content as a BlobAttribute instead of
 * the path text. Everything else, including component creation, is inherited.
 */
package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.tools.RememberDirectoryFileChooser;
import com.valrotra.datamodel.BlobAttribute;
import com.valrotra.tools.FileUtils;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;

import org.apache.log4j.Logger;

public class FileSelectionField extends DirectorySelectionField {

    private static Logger log = Logger.getLogger(FileSelectionField.class);

    /**
     * {@inheritDoc}
     * 
     * @see com.valrotra.client.gui.dialog.fields.DirectorySelectionField#chooseDirectory()
     */
    @Override
    public void chooseDirectory() {
        // Uses the same key string as the directory field, but only files can be selected.
        JFileChooser fileChooser = new RememberDirectoryFileChooser("DirectoryFileChooserDirectory", null);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (fileChooser.showOpenDialog(textfield) == JFileChooser.APPROVE_OPTION) {
            try {
                textfield.setText(fileChooser.getSelectedFile().getCanonicalPath());
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.valrotra.client.gui.dialog.fields.DirectorySelectionField#validate(com.valrotra.client.gui.dialog.IDialogInfo)
     */
    @Override
    public boolean validate(IDialogInfo form) {
        if (getAttributeType().isRequired()) {
            if (textfield.getText() == null || textfield.getText().trim().isEmpty()) {
                return false;
            }
        }
        if (textfield.getText() != null && !textfield.getText().trim().isEmpty()
                && getAttributeComponent().getBooleanParameter("validate", true)) {
            // A path that names a directory fails here, just as a nonexistent path does.
            return new File(textfield.getText()).isFile();
        }
        return true;
    }

    /** @see com.valrotra.client.gui.dialog.fields.DirectorySelectionField#getValue() */
    @Override
    public Object getValue() {
        // In blob mode a null text or a path that does not exist gives an empty BlobAttribute; for
        // example, an empty text fails the exists check. A read failure is logged and the method
        // falls through to return null.
        if (getAttributeComponent().getBooleanParameter("blob", false)) {
            try {
                if (textfield.getText() == null || !new File(textfield.getText()).exists())
                    return new BlobAttribute();

                return new BlobAttribute(FileUtils.getContent(new File(textfield.getText())));
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        } else {
            // Without blob mode, the value is the path text from the directory field.
            return super.getValue();
        }
        return null;
    }

}
