/*
 * View that returns the files currently selected, as an array.
 */
package com.valrotra.client.gui.views;

import java.io.File;

public interface IFileChooser extends IView
{
	public File[] getSelectedFiles();
}
