package com.valrotra.client.commands;

import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.FailedException;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.webservice.CommandException;

import java.util.Iterator;

/**
 * <p/>
 * This command takes a list of commands an executes them sequentially.
 * <p/>
 * Note: whether the command is executed with a wait cursor depends on the parameter {@link #SHOW_WAIT_CURSOR_PARAMETER}.
 */
public final class CommandSequence extends DefaultExecutable {

    /**
     * A boolean command parameter defining whether the command should be executed with a wait cursor or not (default is true).
     */
    public static final String SHOW_WAIT_CURSOR_PARAMETER = "showWaitCursor";

    /**
     * When true, the sequence acts as a list of alternatives: the first available command that
     * completes ends the sequence.
     */
    @CommandPlugin(required = false, defaultValue = "false")
    public Boolean skipRemainingCommandsOnSuccess = false;

    /**
     * If skipRemainingCommandsOnSuccess, then the command is allowed if any of the
     * sequence commands is available.
     * If not skipRemainingCommandsOnSuccess, then only the super implementation applies.
     */
    @Override
    public boolean isAvailable(final Command command, final CommandContext context) {
        if (!super.isAvailable(command, context)) {
            return false;
        }

        // In this mode the sequence is offered only if at least one command in it could run.
        if (skipRemainingCommandsOnSuccess) {
            final Command[] commandSequence = CommandTools.getCommandSequence(command, context);
            for (final Command cmd : commandSequence) {
                if (isCommandAvailable(cmd, context)) {
                    return true;
                }
            }
            return false;
        }
        else {
            return true;
        }
    }


    /**
     * This method takes a list of commands an executes them sequentially.
     */
    @Override
    public void performAction(final Command command, final CommandContext context) throws CommandException {
        final Command[] commandSequence = CommandTools.getCommandSequence(command, context);

        if (skipRemainingCommandsOnSuccess) {
            for (final Command cmd : commandSequence) {
                try {
                    // Command parameters and selection are copied into the sequence command before
                    // its availability is checked.
                    if (!isCommandAvailable(cmd, context)) {
                        continue;
                    }
                    execute(cmd, context);
                    // The first command that completes finishes the sequence. An AbortException
                    // moves on to the next available command.
                    context.commandFinished();
                    return;
                }
                catch (final AbortException e) { // Fail silently and continue with next sequence command
                }
            }

        }
        else {
            // In normal mode every command runs, and an abort or failure of any one ends the
            // sequence, because the exception propagates out of performAction.
            for (final Command cmd : commandSequence) {
                execute(cmd, context);
            }
        }

        // This is also reached when every alternative was unavailable or aborted, so the command
        // still finishes normally.
        context.commandFinished();
    }


    /**
     * Execute the given sequence command. The selection of the parent command is passed to the command to be
     * executed as its source handles. All command parameters of the parent command are transferred if the
     * command does not have its own parameter of the same name.
     *
     * @throws FailedException As defined by execution of the commands.
     * @throws AbortException  As defined by execution of the commands.
     */
    private static void execute(Command sequenceCommand, final CommandContext context) throws AbortException, FailedException {

        // The parent's selection becomes the source handles of the child command. The child's own
        // parameters take precedence over inherited ones.
        sequenceCommand.getParameter().setSourceHandles(context.getCommandParameter().getSelection());

        final Iterator<Object> sequenceParameterNames = context.getCommandParameter().getParameter().keySet().iterator();
        while (sequenceParameterNames.hasNext()) {
            final String name = (String) sequenceParameterNames.next();
            if (!sequenceCommand.getParameter().hasParameter(name)) {
                sequenceCommand.getParameter().setParameter(name, context.getCommandParameter().getParameter(name));
            }
        }

        // getValue waits for the command's result, so the commands run strictly one after another
        // and their exceptions reach the caller.
        sequenceCommand.execute().getValue();
    }


    /**
     * Check whether the given sequence command is available. The selection and command parameters of the parent
     * command are transferred in the same manner as for {@link #execute(Command, CommandContext)}.
     */
    private static boolean isCommandAvailable(Command sequenceCommand, final CommandContext context) {

        // This mutates the child command's parameters, and execute later re-applies the same
        // values.
        sequenceCommand.getParameter().setSourceHandles(context.getCommandParameter().getSelection());

        final Iterator<Object> sequenceParameterNames = context.getCommandParameter().getParameter().keySet().iterator();
        while (sequenceParameterNames.hasNext()) {
            final String name = (String) sequenceParameterNames.next();
            if (!sequenceCommand.getParameter().hasParameter(name)) {
                sequenceCommand.getParameter().setParameter(name, context.getCommandParameter().getParameter(name));
            }
        }

        return sequenceCommand.isAvailable();
    }


    @Override
    public boolean isShowWaitCursor(final CommandContext context, final String commandName) {
        // The wait cursor is shown unless showWaitCursor is set to false.
        return context.getCommandParameter().getBooleanParameter(SHOW_WAIT_CURSOR_PARAMETER, true);
    }

}
