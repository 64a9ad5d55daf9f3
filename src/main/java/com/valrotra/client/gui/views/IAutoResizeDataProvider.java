/*
 * Supplies a preferred size and a hash string for the current content.
 */
package com.valrotra.client.gui.views;

import java.awt.Dimension;

public interface IAutoResizeDataProvider
{

   Dimension getPreferredSize();

   String getContentHash();

}
