/*
 * Empties the structure comparison view targeted by the command and, by default, hides the
 * floating view that encloses it, then finishes the command.
 */
package com.valrotra.client.core.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.views.IFloatingView;
import com.valrotra.client.gui.views.ViewUtils;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.structurecomparison.IStructureComparisonView;
import com.valrotra.client.webservice.CommandException;

/**
 * Clear the side by side comparison data from the result view. Hides the enclosing
 * floating view, unless the parameter "hideEnclosingFloatingView" is false.
 * 
 */
public class ClearComparisonResult extends DefaultExecutable
{
    /** {@inheritDoc} */
    public void performAction( Command command, CommandContext context ) throws CommandException
    {
        final IStructureComparisonView comparisonView = (IStructureComparisonView)context.getTargetView(
            IStructureComparisonView.class, false );
        comparisonView.clear();
        // The parameter defaults to true, so a command configured without
        // "hideEnclosingFloatingView" still hides the floating view.
        if( context.getCommandParameter().getBooleanParameter( "hideEnclosingFloatingView", true ) )
        {
            IFloatingView floatingView = ViewUtils.getEnclosingFloatingView( comparisonView );
            // When no enclosing floating view is found, only the clear takes effect.
            if ( floatingView != null )
            {
                floatingView.hide();
            }
        }
        context.commandFinished();
    }
}
