package com.veltaren.client.gui.views.filebrowser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Contents of the directory selected in the file browser tree: directories first, then files,
 * each in name order, with size and date of last change. The virtual "My Computer" folder lists
 * the drives.
 */
public class FileBrowserTableModel extends AbstractTableModel
{
	/**
	 * Folder that stands for the computer as root above all drives on Windows.
	 */
	public static final String MY_COMPUTER_FOLDER_PATH = System.getProperty("java.io.tmpdir") + File.separator + "My Computer"; //$NON-NLS-1$ //$NON-NLS-2$

	private static final String[] COLUMN_NAMES = { "Name", "Size", "Modified" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * Must match COLUMN_NAMES index by index; getValueAt returns these types per column.
	 */
	private static final Class<?>[] COLUMN_CLASSES = { DiskObject.class, Long.class, Date.class };

	private List<DiskObject> rows = new ArrayList<DiskObject>();

	public static File[] getRoots()
	{
		return File.listRoots();
	}

	/**
	 * Lists the directory of the node; null empties the table.
	 */
	public void setTableData(FileTreeNode node)
	{
		List<DiskObject> newRows = new ArrayList<DiskObject>();
		if (node != null)
		{
			File directory = node.getFile();
			// The virtual folder is not a real directory, so it lists the drives. listFiles gives
			// null for an unreadable directory, which leaves the table empty.
			File[] files = new File(MY_COMPUTER_FOLDER_PATH).equals(directory) ? getRoots() : directory.listFiles();
			if (files != null)
			{
				// false sorts before true, and directories map to false, so they come first; names
				// then compare ignoring case.
				Arrays.sort(files, Comparator.comparing((File file) -> !file.isDirectory()).thenComparing(File::getName, String.CASE_INSENSITIVE_ORDER));
				for (File file : files)
				{
					newRows.add(new DiskObject(file));
				}
			}
		}
		// The list is filled completely before it is assigned, and listeners are told afterwards,
		// so the table never sees a partly filled list.
		rows = newRows;
		fireTableDataChanged();
	}

	public DiskObject getDiskObject(int row)
	{
		// Out-of-range rows, e.g. -1 for no selection, give null instead of throwing.
		return (row >= 0 && row < rows.size()) ? rows.get(row) : null;
	}

	@Override
	public int getRowCount()
	{
		return rows.size();
	}

	@Override
	public int getColumnCount()
	{
		return COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int column)
	{
		return COLUMN_NAMES[column];
	}

	@Override
	public Class<?> getColumnClass(int column)
	{
		return COLUMN_CLASSES[column];
	}

	/**
	 * Directories have no size.
	 */
	@Override
	public Object getValueAt(int row, int column)
	{
		DiskObject diskObject = rows.get(row);
		File file = diskObject.getFile();
		switch (column)
		{
			case 0:
				return diskObject;
			case 1:
				// Null leaves the size cell blank for directories.
				return file.isDirectory() ? null : Long.valueOf(file.length());
			default:
				// Every column past 1 is the date; lastModified is 0 when the file is gone, which
				// shows as the epoch.
				return new Date(file.lastModified());
		}
	}
}
