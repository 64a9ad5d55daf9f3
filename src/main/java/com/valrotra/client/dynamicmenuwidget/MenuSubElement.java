/*
 * Holds one private command; the class declares no way to read or set it.
 */
package com.valrotra.client.dynamicmenuwidget;

import com.valrotra.client.kernel.Command;

public class MenuSubElement
{
    private Command command;
}
