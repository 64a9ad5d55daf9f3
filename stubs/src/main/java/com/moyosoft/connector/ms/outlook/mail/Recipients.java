/*
 * Stand-in for the recipients collection of the Outlook connector's mail item (Windows/COM only,
 * not to be had here), written from its caller OutlookHandler: resolveAll checks the To and CC
 * entries (separated by ";" or ",") against the form of a mail address.
 */
package com.moyosoft.connector.ms.outlook.mail;

public class Recipients {

	private final OutlookMail mail;

	Recipients(OutlookMail mail) {
		this.mail = mail;
	}

	/**
	 * Whether every given recipient is a mail address.
	 */
	public boolean resolveAll() {
		boolean resolved = true;
		for (String list : new String[] {mail.getTo(), mail.getCC()}) {
			if (list == null) {
				continue;
			}
			for (String recipient : list.split("[;,]")) {
				String address = recipient.trim();
				if (!address.isEmpty() && !address.matches("[^@\\s]+@[^@\\s]+")) {
					resolved = false;
				}
			}
		}
		return resolved;
	}
}
