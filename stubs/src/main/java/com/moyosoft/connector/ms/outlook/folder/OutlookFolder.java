/*
 * Stand-in for the Outlook connector's com.moyosoft.connector.ms.outlook.folder.OutlookFolder
 * (Windows/COM only, not to be had here), written from its caller OutlookHandler: a mail folder
 * (a directory) in which new items are created.
 */
package com.moyosoft.connector.ms.outlook.folder;

import java.io.File;

import com.moyosoft.connector.ms.outlook.item.ItemType;
import com.moyosoft.connector.ms.outlook.item.OutlookItem;
import com.moyosoft.connector.ms.outlook.mail.OutlookMail;

public class OutlookFolder {

	private final File directory;

	public OutlookFolder(File directory) {
		this.directory = directory;
	}

	public OutlookItem createItem(ItemType itemType) {
		if (itemType != ItemType.MAIL) {
			throw new IllegalArgumentException("unsupported item type " + itemType);
		}
		return new OutlookMail(directory);
	}
}
