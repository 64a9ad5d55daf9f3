package com.veltaren.client.gui.views.filebrowser;

import java.io.File;
import java.util.Arrays;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Directory node of the file browser tree. Its subdirectories are read on the first explore, so
 * the tree is loaded branch by branch as the user opens it.
 */
public class FileTreeNode extends DefaultMutableTreeNode
{
	private boolean explored = false;

	public FileTreeNode(File file)
	{
		super(file);
	}

	public File getFile()
	{
		return (File) getUserObject();
	}

	/**
	 * A directory counts as a branch even before it is explored, so it can be expanded.
	 */
	@Override
	public boolean isLeaf()
	{
		// A file that is not a directory is a leaf unless children were added to it.
		return !getFile().isDirectory() && getChildCount() == 0;
	}

	/**
	 * Adds the subdirectories in name order; later calls do nothing. Nodes given children by add,
	 * such as the virtual root above the drives, are not read from disk.
	 */
	public void explore()
	{
		// Children that were added from outside mark the node as explored, so disk entries are
		// never mixed in.
		if (explored || getChildCount() > 0)
		{
			explored = true;
			return;
		}
		explored = true;
		// Only directories become nodes. listFiles gives null for an unreadable directory, which
		// then stays empty and is not read again.
		File[] children = getFile().listFiles(File::isDirectory);
		if (children == null)
		{
			return;
		}
		// File order, which is case insensitive on Windows and case sensitive on Unix.
		Arrays.sort(children);
		for (File child : children)
		{
			add(new FileTreeNode(child));
		}
	}

	@Override
	public String toString()
	{
		return getFile().getName().isEmpty() ? getFile().getPath() : getFile().getName();
	}
}
