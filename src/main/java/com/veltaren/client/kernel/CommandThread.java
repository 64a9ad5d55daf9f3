/*
 * Runs one command on its own thread. The constructor captures the command, its context and its
 * listener, and decides whether failures abort and whether a wait cursor shows. run marks the
 * context's job busy and registers it with the status context, then invokes the executable's
 * method named by commandName through reflection. Any thrown exception is routed to the context,
 * the log, or a session-timeout logout; afterwards the job is cleared, the listener is notified
 * and the thread is deregistered. A thread-local holds the running CommandThread so code executing
 * inside the command can reach its job through getThreadJob.
 */
package com.veltaren.client.kernel;

import com.valrotra.client.Application;
import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.CommandListener;
import com.valrotra.client.kernel.Job;
import com.valrotra.client.webservice.ArgumentValidationFailed;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.client.webservice.SessionTimedOutException;
import com.valrotra.tools.translator.Translations;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

/**
 * This class is the thread that runs every command.
 */
public class CommandThread extends Thread implements IStackTraceProvider
{
    private static Logger log = Logger.getLogger( CommandThread.class );
    String commandName;
    String trace;
    String invocationStackTrace;
    boolean showWaitCursor = true;
    boolean abortOnFailture;
    boolean aborted = false;
    CommandContext context;
    Command command;
    CommandListener listener;
    /**
     * Set at the start of run and removed at its end, so getThreadJob returns a job only for code
     * running on a command thread while that command runs.
     */
    static ThreadLocal<CommandThread> currentCommand = new ThreadLocal<CommandThread>();

    public String getCommandName()
    {
        return commandName;
    }

    public CommandContext getContext()
    {
        return context;
    }

    public CommandThread( Command command, String commandName, CommandContext context, String trace, String invocationStackTrace, CommandListener listener )
    {
        this.invocationStackTrace = invocationStackTrace;

        // Failures are reported to the context as failed or canceled only when the command is
        // performAction or its parameters set abortOnFailure to true; otherwise they are only
        // logged.
        abortOnFailture = commandName.equals( "performAction" ) || context.getCommandParameter().getBooleanParameter( "abortOnFailure", false );
        this.listener = listener;
        this.commandName = commandName;
        this.context = context;
        this.trace = trace;
        this.command = command;
        // The executable decides per command whether a wait cursor shows; the value is stored here
        // and applied to the job when run starts.
        showWaitCursor = context.getExecutable().isShowWaitCursor( context, commandName );
    }

    @Override
    public void run()
    {
        currentCommand.set(this);
        Job job = this.command.getCommandContext().getJob();
        job.setShowWaitCursor( showWaitCursor );
        job.setBusy( true );
        job.setThread( this );

        // addJob reports whether the job was newly registered, and only in that case is the
        // listener that removes the finished job started.
        boolean added = Application.instance().getStatusContext().addJob( job );
        if( added )
        {
            command.getCommandContext().startRemoveJobWhenFinishedListener();
        }

        // If we're running a command with an extension of 'suppressStandardOutput' ignore "performing xxx" messages.
        if( !command.getConfiguration().isSuppressStandardOutput() && Application.showProgressMessage() )
        {
            String display = command.getConfiguration().getLogDisplay();
            Application.instance().getStatusContext().info( Translations.get( "command.started", display ) );
        }

        // Stays null when the command completes normally and is passed to the listener, so the
        // listener can tell success from failure.
        Throwable invocationException = null;

        try
        {
            invoke();
        }
        catch( Throwable exception )
        {
            invocationException = exception;
            boolean completedValidationException = false;

            if( invocationException instanceof ArgumentValidationFailed )
            {
                // The executable may fully handle a validation failure, in which case none of the
                // failure reporting below runs; the session-timeout check afterwards still does.
                completedValidationException = context.getExecutable().handleArgumentValidationFailed( context, ( ArgumentValidationFailed ) invocationException );
            }

            if( !completedValidationException )
            {
                if( abortOnFailture )
                {
                    if( invocationException instanceof AbortException )
                    {
                        // An abort is reported as a cancellation rather than a failure
                        log.warn( Translations.get( "command.aborted", command.getConfiguration().getLogDisplay() ), invocationException );
                        context.commandCanceled();
                    }
                    else
                        context.commandFailed( invocationException );
                }
                else
                {
                    log.error( invocationException.getMessage(), invocationException );

                    // If the command is still running at the time of the exception, then log the
                    // failure.
                    if( context.isRunning() )
                        context.logFailureResult( invocationException );
                }
            }

            // Commands with the session timed out exception must be logged out.
            if( invocationException instanceof SessionTimedOutException )
            {
                // Any command that fails with a session timeout triggers the LogoutTimedOutSession
                // command; a CommandException from that logout is only logged, so the timeout
                // warning below still appears.
                Command c = CommandFactory.getInstance().get( "LogoutTimedOutSession" );
                try
                {
                    c.execute().getValue();
                }
                catch( CommandException e )
                {
                    log.warn( e.getMessage(), e );
                }

                Application.instance().getStatusContext().warning( Translations.get( "SESSION_TIMED_OUT" ) );
            }
        }

        // do cleanup
        context.getJob().setBusy( false );
        // Cleanup always runs because every Throwable from invoke is caught above; the listener
        // receives null on success and the exception otherwise.
        if( listener != null )
            listener.commandFinished( invocationException );
        context.getJob().setThread( null ); // ok to null the thread after commandFinished since no
                                            // other threads will be doing anything with this thread
                                            // since it already finished its job (for better or for worse)
        CommandFactory.removeFromCommandThreadList( this );
        // Clears the thread-local so that getThreadJob on this thread returns null from here on.
        currentCommand.remove();
    }

    /**
     * Invokes the named command method on the executable via reflection and rethrows the target's exception.
     */
    public Object invoke() throws Throwable
    {
        try
        {
            // Looks up a public method named commandName that takes (Command, CommandContext) on
            // the executable's class; if none exists, NoSuchMethodException propagates and run
            // treats it like any other failure.
            Method method = context.getExecutable().getClass().getMethod( commandName, Command.class, CommandContext.class );
            return method.invoke( context.getExecutable(), command, context );
        }
        catch( InvocationTargetException e )
        {
            // Unwraps the reflection wrapper so that run's instanceof checks see the command's own
            // exception, such as ArgumentValidationFailed or SessionTimedOutException.
            throw e.getTargetException();
        }
    }

    public Command getCommand()
    {
        return command;
    }

    /**
     * Returns the job of the command running on the calling thread, or null when the caller is not
     * inside CommandThread.run.
     */
    public static Job getThreadJob()
    {
        if( currentCommand.get() != null )
        {
            return currentCommand.get().getContext().getJob();
        }

        return null;
    }

    @Override
    public String getInvocationStackTrace()
    {
        return invocationStackTrace;
    }
}
