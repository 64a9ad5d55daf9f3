package com.valrotra.client.gui;

import java.awt.Color;

/**
 * A Component with a disabled text color that can be configured
 * by using configuration information
 */
public interface IConfigurableComponent
{

    /**
     * @return the textcolor of this component when it 's disabled
     */
    public Color getDisabledTextColor();

    /**
     * Configure the color of the text for disabled components
     * @param disabledTextColor the disabledTextColor to set
     */
    public void setDisabledTextColor(Color disabledTextColor);
}
