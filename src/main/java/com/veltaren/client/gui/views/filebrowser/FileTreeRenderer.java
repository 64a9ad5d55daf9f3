package com.veltaren.client.gui.views.filebrowser;

import com.valrotra.client.gui.views.FileBrowser;

import java.awt.Component;
import java.io.File;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Shows the file browser tree with the icons of the file browser: the computer for the virtual
 * root above the drives, a drive for file system roots and a folder for directories.
 */
public class FileTreeRenderer extends DefaultTreeCellRenderer
{
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus)
	{
		// Default rendering first; only the icon is replaced.
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		if (value instanceof FileTreeNode)
		{
			File file = ((FileTreeNode) value).getFile();
			// Compared by path, and checked before the root test, so the virtual folder always
			// gets the computer icon.
			if (new File(FileBrowserTableModel.MY_COMPUTER_FOLDER_PATH).equals(file))
			{
				setIcon(FileBrowser.computerIcon);
			}
			else
			{
				// No parent means a file system root, shown as a drive; all other nodes are
				// folders, since explore adds only directories.
				setIcon(file.getParentFile() == null ? FileBrowser.driverIcon : FileBrowser.folderIcon);
			}
		}
		return this;
	}
}
