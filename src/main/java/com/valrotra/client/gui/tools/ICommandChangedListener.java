package com.valrotra.client.gui.tools;

import com.valrotra.client.kernel.Command;

import java.util.EventListener;

/**
 * Bean like Event-Listener like Command-Listener. Gets informed if active command object gets set
 *
 */
public interface ICommandChangedListener extends EventListener
{
    /**
     * Tells listeners that the active command object changed in the parent component
     * @param newCommand the new active command
     */
    public void activeCommandChanged(final Command newCommand);
}
