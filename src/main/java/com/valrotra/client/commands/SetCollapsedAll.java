/*
 * Collapses or expands all entries of the target history view, driven by the "collapsed"
 * parameter, which defaults to true. The command is available only when the base check passes and
 * a non-empty history view exists.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.views.IHistoryView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;

public final class SetCollapsedAll extends DefaultExecutable
{
    public static final String COLLAPSED_PARAMETER = "collapsed";

    public boolean isAvailable( Command command, CommandContext context )
    {
        if( !super.isAvailable( command, context ) )
        {
            return false;
        }
        // Looks the view up without showing it, so checking availability does not change the
        // layout.
        IHistoryView view = getHistoryView( context, false );
        return view != null && !view.isEmpty();
    }

    public void performAction( Command command, final CommandContext context ) throws CommandException
    {
        // The view is shown unless the context disables showing the target view; with no view the
        // command still finishes.
        IHistoryView historyView = getHistoryView( context, !context.isShowTargetViewDisabled() );
        if(historyView != null) {
            historyView.setCollapsedAll( context.getCommandParameter().getBooleanParameter( COLLAPSED_PARAMETER, true ) );
        }
        context.commandFinished();
    }
    
    private IHistoryView getHistoryView(CommandContext context, boolean show) {
        return (IHistoryView)context.getTargetView( show );
    }
}
