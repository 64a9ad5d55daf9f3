/*
 * Stand-in for the Outlook connector's com.moyosoft.connector.ms.outlook.Outlook (Windows/COM
 * only, not to be had here), written from its caller OutlookHandler. Instead of a COM connection
 * to Outlook it works on a folder of mail drafts: the outbox is the directory named by the system
 * property "outlook.outbox" (default: "outlook-outbox" in the temporary directory). A mail
 * displayed there is written as an RFC 822 draft (.eml, "X-Unsent: 1") with its attachments and
 * opened with the desktop's mail program where there is one.
 */
package com.moyosoft.connector.ms.outlook;

import java.io.File;

import com.moyosoft.connector.com.ComponentObjectModelException;
import com.moyosoft.connector.exception.LibraryNotFoundException;
import com.moyosoft.connector.ms.outlook.folder.FolderType;
import com.moyosoft.connector.ms.outlook.folder.OutlookFolder;

public class Outlook {

	private final File outbox;
	private boolean disposed;

	public Outlook() throws LibraryNotFoundException {
		outbox = new File(System.getProperty("outlook.outbox", new File(System.getProperty("java.io.tmpdir"), "outlook-outbox").getPath()));
		if (!outbox.isDirectory() && !outbox.mkdirs() || !outbox.canWrite()) {
			throw new LibraryNotFoundException("mail outbox not available: " + outbox);
		}
	}

	public OutlookFolder getDefaultFolder(FolderType type) {
		if (disposed) {
			throw new ComponentObjectModelException("connection disposed");
		}
		return new OutlookFolder(outbox);
	}

	public void dispose() {
		disposed = true;
	}
}
