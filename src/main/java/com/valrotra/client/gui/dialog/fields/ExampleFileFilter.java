package com.valrotra.client.gui.dialog.fields;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that accepts directories and files with one of the added extensions, in any
 * case. The description lists the extensions, after the set description if there is one, for
 * example "Images (*.png, *.jpg)".
 */
public class ExampleFileFilter extends FileFilter
{
	private final List<String> extensions = new ArrayList<String>();

	private String description;

	/**
	 * Adds an extension without the dot, for example "xml".
	 */
	public void addExtension(String extension)
	{
		// Stored in lower case so that accept matches any case. Duplicates are kept and listed
		// twice in the description.
		extensions.add(extension.toLowerCase(Locale.ENGLISH));
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public boolean accept(File file)
	{
		if (file.isDirectory())
		{
			return true;
		}
		String name = file.getName();
		// Only the part after the last dot counts, so "a.tar.gz" matches "gz" but not "tar.gz". A
		// name without a dot is rejected.
		int dot = name.lastIndexOf('.');
		return dot >= 0 && extensions.contains(name.substring(dot + 1).toLowerCase(Locale.ENGLISH));
	}

	@Override
	public String getDescription()
	{
		StringBuilder list = new StringBuilder();
		for (String extension : extensions)
		{
			list.append(list.length() == 0 ? "*." : ", *.").append(extension); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// With no extensions added, this gives "()" or "Images ()".
		return description == null ? "(" + list + ")" : description + " (" + list + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
