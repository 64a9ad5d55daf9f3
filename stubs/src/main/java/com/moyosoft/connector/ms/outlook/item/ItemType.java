/*
 * Stand-in for the Outlook connector's com.moyosoft.connector.ms.outlook.item.ItemType
 * (Windows/COM only, not to be had here), written from its caller OutlookHandler: the kinds of
 * item a folder can create.
 */
package com.moyosoft.connector.ms.outlook.item;

public enum ItemType {
	MAIL
}
