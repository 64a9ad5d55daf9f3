/*
 * Supplies top and bottom tab background colors, each picked by whether mirrored painting is
 * requested.
 */
package com.valrotra.client.gui.views;

import java.awt.Color;

public interface ITabColorProvider {
	public abstract Color getTopBackground(boolean paintMirror);

	public abstract Color getBottomBackground(boolean paintMirror);

}
