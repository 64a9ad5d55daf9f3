/*
 * A view that loads and displays the PDF produced for a given entity.
 */
package com.valrotra.client.tim.views;

import com.valrotra.client.gui.views.IView;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;

public interface IPDFViewer extends IView
{
	public void showPdfForEntity(Entity entity) throws CommandException;
}
