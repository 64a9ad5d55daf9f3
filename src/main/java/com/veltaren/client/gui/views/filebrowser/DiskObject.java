package com.veltaren.client.gui.views.filebrowser;

import java.io.File;

/**
 * A file or directory listed in the file browser table.
 */
public class DiskObject
{
	private final File file;

	public DiskObject(File file)
	{
		this.file = file;
	}

	public File getFile()
	{
		return file;
	}

	/**
	 * The file name; for a file system root, which has no name, its path.
	 */
	@Override
	public String toString()
	{
		// A root such as "/" has an empty name, so its path is shown instead.
		return file.getName().isEmpty() ? file.getPath() : file.getName();
	}
}
