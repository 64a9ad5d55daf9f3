package com.valrotra.client.kernel;

/**
 * <p>
 * Listener for commands. If method commandFinished is called, it has finished.
 * </p>
 */
public interface CommandListener
{
    /**
     * Method is called after command execution finished.
     * If Null is transfered, the command finished successfully.
     * Otherwise an error occured. 
     * @param cause Error of the command execution or null
     */
    void commandFinished(Throwable cause);
}
