/*
 * Stand-in for the Outlook connector's com.moyosoft.connector.ms.outlook.folder.FolderType
 * (Windows/COM only, not to be had here), written from its caller OutlookHandler: the default
 * folders of the mail program.
 */
package com.moyosoft.connector.ms.outlook.folder;

public enum FolderType {
	OUTBOX
}
