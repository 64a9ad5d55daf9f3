package com.valrotra.client.gui.views;

import com.valrotra.client.kernel.Command;
import com.valrotra.datamodel.Entity;

/**
 * View that shows an image rendered by the server, for example the state of an item's workflow.
 */
public interface IFxImageView extends IView
{
	/**
	 * Removes the image shown.
	 */
	void clear();

	/**
	 * Shows the encoded image (PNG, JPEG or GIF) of the entity; the command is the one that produced
	 * it and can produce it again.
	 */
	void setImage(byte[] image, Entity entity, Command command);
}
