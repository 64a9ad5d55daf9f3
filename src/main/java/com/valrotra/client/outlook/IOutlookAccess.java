/*
 * Declares access to mail items: a validity check, initialisation from a preferred root, and
 * export of given mails with a flag for attachment files.
 */
package com.valrotra.client.outlook;

public interface IOutlookAccess
{

    public final static String MAILS_PARAMETER = "mails";

    public boolean isValid();

    public IOutlookMail[] init(String preferedRoot);

    public IOutlookMail[] export(IOutlookMail[] outlookMails, boolean explicitAttachmentFiles);

}
