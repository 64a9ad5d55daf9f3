/*
 * Stand-in for the attachments collection of the Outlook connector's mail item (Windows/COM only,
 * not to be had here), written from its caller OutlookHandler: the files attached to the mail.
 */
package com.moyosoft.connector.ms.outlook.mail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Attachments {

	private final List<File> files = new ArrayList<File>();

	Attachments() {
	}

	public void add(File file) {
		if (file == null || !file.isFile()) {
			throw new IllegalArgumentException("no such file: " + file);
		}
		files.add(file);
	}

	List<File> getFiles() {
		return files;
	}
}
