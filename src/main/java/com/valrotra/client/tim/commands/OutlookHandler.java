/*
 * Drafts Outlook mail through the connector library and shows it to the user. A lazily created
 * singleton holds an OutlookProxy, which wraps one Outlook instance and replaces it once when a
 * COM error occurs while opening a default folder. cleanup disposes that instance and clears the
 * singleton, so the next getInstance call builds a fresh one. createMail creates an item in the
 * outbox, sets recipients, subject, body and attachments, and displays it without sending.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.webservice.CommandException;
import com.moyosoft.connector.com.ComponentObjectModelException;
import com.moyosoft.connector.exception.LibraryNotFoundException;
import com.moyosoft.connector.ms.outlook.Outlook;
import com.moyosoft.connector.ms.outlook.folder.FolderType;
import com.moyosoft.connector.ms.outlook.folder.OutlookFolder;
import com.moyosoft.connector.ms.outlook.item.ItemType;
import com.moyosoft.connector.ms.outlook.mail.OutlookMail;

import java.io.File;

import org.apache.log4j.Logger;

public class OutlookHandler {

	public static final Logger logger = Logger
			.getLogger(OutlookHandler.class);

	private static OutlookHandler handler;

	private OutlookProxy outlookApplication;

	private static class OutlookProxy {

		private Outlook outlook;

		private OutlookProxy() throws CommandException {
			outlook = null;
			createNewOutlook();
		}

		private void createNewOutlook() throws CommandException {
			try {
				// A missing native connector library surfaces as a CommandException.
				outlook = new Outlook();
			} catch (LibraryNotFoundException e) {
				throw new CommandException(e);
			}
		}

		public void dispose() {
			outlook.dispose();
		}

		/**
		 * On a COM error the Outlook object is rebuilt and the lookup tried once more; a second
		 * COM error is not caught here.
		 */
		public OutlookFolder getDefaultFolder(FolderType type) throws CommandException {
			try {
				return outlook.getDefaultFolder(type);
			} catch (ComponentObjectModelException e) {
				// try to handle com exception -> new Outlook!
				createNewOutlook();
				return outlook.getDefaultFolder(type);
			}
		}
	}

	public static OutlookHandler getInstance() throws CommandException {
		// Builds the handler on first use; if the Outlook library cannot be loaded, the exception
		// propagates and handler stays null, so the next call tries again.
		if (handler == null)
			handler = new OutlookHandler();
		return handler;
	}

	public static void cleanup() {
		if (handler != null) {
			if (handler.outlookApplication != null) {
				handler.outlookApplication.dispose();
			}
			// Clearing the reference lets the next getInstance call open a new Outlook connection.
			handler = null;
		}
	}

	private OutlookHandler() throws CommandException {
		outlookApplication = new OutlookProxy();
	}

	public void createMail(String to, String cc, String subject, String body,
			File... attachments) throws CommandException {
		
		OutlookMail mail = (OutlookMail) outlookApplication.getDefaultFolder(
				FolderType.OUTBOX).createItem(ItemType.MAIL);
		mail.setTo(to);
		mail.setCC(cc);
		// Recipients are resolved right after To and CC are set, before the subject and body are
		// filled.
		mail.getRecipients().resolveAll();

		// subject
		mail.setSubject(subject);
		mail.setBody(body);

		// Attachments are added in argument order; an empty varargs array adds none.
		for (File attachment : attachments) {
			mail.getAttachments().add(attachment);
		}

		// display only opens the item for the user; nothing here sends it.
		mail.display();
	}
}
