/*
 * Pairs a file with the name shown for it; equality compares only the file, so two entries for the
 * same file with different names count as equal.
 */
package com.valrotra.client.core.fields.multiobjecttextfield.multiplefileselection;

import java.io.File;

public class FileWithNaming {

    private File file;
    private String naming;

    public FileWithNaming(File file, String naming) {
        this.file = file;
        this.naming = naming;
    }

    public File getFile() {
        return file;
    }

    public String getNaming() {
        return naming;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FileWithNaming) {
            return file.equals(((FileWithNaming) obj).file);
        } else {
            return false;
        }
    }
}
