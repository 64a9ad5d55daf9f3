/*
 * Describes a mail item as a file together with its attachment files.
 */
package com.valrotra.client.outlook;

import java.io.File;

public interface IOutlookMail
{

    public File getFile();

    public File[] getAttachments();

}
