/*
 * Stand-in for the Outlook connector's com.moyosoft.connector.ms.outlook.item.OutlookItem
 * (Windows/COM only, not to be had here), written from its caller OutlookHandler: an item a folder
 * creates; display() shows it to the user.
 */
package com.moyosoft.connector.ms.outlook.item;

public abstract class OutlookItem {

	public abstract void display();
}
