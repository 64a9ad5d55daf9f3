/*
 * Declares no members of its own beyond those inherited from IView.
 */
package com.valrotra.client.gui.views;

public interface IFileBrowser extends IView
{

}
