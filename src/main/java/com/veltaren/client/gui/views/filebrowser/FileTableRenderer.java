package com.veltaren.client.gui.views.filebrowser;

import com.valrotra.client.gui.views.FileBrowser;

import java.awt.Component;
import java.io.File;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a file browser table entry by name, with the drive, folder or file icon of the file
 * browser.
 */
public class FileTableRenderer extends DefaultTableCellRenderer
{
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		// Colors, border and text are set here from the value's toString, which is the name; only
		// the icon is set afterwards.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (value instanceof DiskObject)
		{
			File file = ((DiskObject) value).getFile();
			// A file without a parent is a file system root, as listed for the virtual folder, and
			// gets the drive icon.
			setIcon(file.getParentFile() == null ? FileBrowser.driverIcon : file.isDirectory() ? FileBrowser.folderIcon : FileBrowser.fileIcon);
		}
		else
		{
			// Cleared because the same renderer component is reused for every cell.
			setIcon(null);
		}
		return this;
	}
}
