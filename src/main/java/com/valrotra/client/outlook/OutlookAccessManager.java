/*
 * Holds one process-wide IOutlookAccess behind synchronized static methods, so reads and
 * replacements are serialized on the class. A private inner implementation fills the slot at class
 * load and again whenever setOutlookAccess receives null. That implementation reports isValid as
 * false and returns null from init and export. As a result, getOutlookAccess never returns null,
 * and isOutlookAccessible is false until a valid access is set.
 */
package com.valrotra.client.outlook;

import org.apache.log4j.Logger;

public class OutlookAccessManager
{

    private static Logger log = Logger.getLogger(OutlookAccessManager.class);

    private OutlookAccessManager()
    {
    }

    private static IOutlookAccess outlookAccess = null;

    static {
        outlookAccess = new NoOutlookAccess();
    }

    public static synchronized boolean isOutlookAccessible()
    {
        return outlookAccess != null && outlookAccess.isValid();
    }

    public static synchronized IOutlookAccess getOutlookAccess()
    {
        return outlookAccess;
    }

    public static synchronized void setOutlookAccess(IOutlookAccess access)
    {
        outlookAccess = access == null ? new NoOutlookAccess() : access;
    }

    private static class NoOutlookAccess
            implements IOutlookAccess
    {

        @Override
        public boolean isValid()
        {
            return false;
        }

        @Override
        public IOutlookMail[] export(IOutlookMail[] outlookMails, boolean explicitAttachmentFiles)
        {
            return null;
        }

        @Override
        public IOutlookMail[] init(String preferedRoot)
        {
            return null;
        }

    }
}
