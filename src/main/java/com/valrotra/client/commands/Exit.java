/*
 * Closes the application. When a user is logged in, the optional exit plugin decides whether to
 * ask, and an OK/Cancel dialog with a remember-choice setting can cancel the command. Unless
 * canceled, it stops the single-instance listener and background services, then aborts all
 * commands while a watchdog thread waits. The watchdog's finish method is shared by the normal
 * path and the 30-second timeout; its flag makes the shutdown run at most once.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.Starter;
import com.valrotra.client.gui.tools.OptionDialog;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.translator.Translations;

import org.apache.log4j.Logger;

public final class Exit extends DefaultExecutable
{
    private static Logger log = Logger.getLogger(Exit.class);

    WatchDogThread watchDogThread;
    
    @CommandPlugin(required=false)
    public IExitPlugin plugin;
    
    @Override
    public void performAction(Command command, final CommandContext context) throws CommandException
    {
        try
        {
            // Stays true when no plugin is configured; when nobody is logged in, no dialog is
            // shown and the exit goes ahead.
            boolean askToExit = true;
            if (Application.isLoggedIn())
            {
                if (plugin != null)
                {
                    askToExit = plugin.exit(command, context);
                }
                
                if (askToExit)
                {
                // invokeAndWait blocks until the user answers, so the isCanceled check below sees
                // the choice.
                SwingThreadRunner.invokeAndWait(new Runnable(){
                    @Override
                    public void run()
                    {
                        if (! OptionDialog.getOkCancelRememberChoice(
                            Translations.get("command.exit.confirm.name"), 
                            Translations.get("command.exit.confirm.text"),
                            true,
                            "ProfileSetting.ShowCloseDialog"))
                        {
                            context.commandCanceled();
                        }
                    }
                });
                }
            }
        }
        catch (Throwable e)
        {
            // Any error while asking is only logged; the exit then continues unless the command
            // was canceled.
            log.error(e.getMessage(), e);
        }
        // Checked after the catch: a cancel can interrupt the wait for the dialog.
        if (context.isCanceled())
        {
            return;
        }

        try
        {
            Starter.stopSingleInstanceListener();
            Application.instance().getBackgroundServiceHelper().stop();
    
            // start watch dog thread that shuts the application down in case we get stuck
            watchDogThread = new WatchDogThread();
            // Started before aborting commands so that a hang in abortAllCommands still ends in a
            // shutdown after 30 seconds.
            watchDogThread.start();
            try
            {
                CommandFactory.abortAllCommands();
            }
            finally
            {
                // Runs even when abortAllCommands throws, shutting down at once; the sleeping
                // watchdog later finds the flag set and does nothing.
                watchDogThread.finish();
            }
        }
        catch (NoClassDefFoundError e){
            // A NoClassDefFoundError during shutdown is logged and the JVM is ended with status 0.
            log.error(e.getMessage(), e);
            System.exit(0);
        }
    }


    /**
     * Shuts the application down after 30 seconds unless finished earlier.
     */
    static class WatchDogThread extends Thread
    {
        /**
         * volatile together with the synchronized finish makes the first caller, the timer or the
         * command, the only one to call Application.shutdown.
         */
        volatile boolean finished = false;
        
        @Override
        public void run()
        {
            try
            {
                Thread.sleep(30000);
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the wait early and leads straight to shutdown.
                log.error(e.getMessage(), e);
            }
            
            finish();
        }
        
        public synchronized void finish()
        {
            if (finished) 
            {
                return;
            }
            
            finished = true;
            Application.shutdown();
        }
    }
}
