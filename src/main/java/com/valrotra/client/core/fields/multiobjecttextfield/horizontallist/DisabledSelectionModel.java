/*
 * List selection model that drops every setSelectionInterval request and always reports
 * single-selection mode.
 */
package com.valrotra.client.core.fields.multiobjecttextfield.horizontallist;

import javax.swing.DefaultListSelectionModel;

public class DisabledSelectionModel extends DefaultListSelectionModel
{
    public void setSelectionInterval(int index0, int index1)
    {
    	// Disable selecting elements
    }

    public int getSelectionMode()
    {
        return SINGLE_SELECTION;
    }
}
