/*
 * Shows, hides or toggles the target view, as chosen by the "action" parameter, which is
 * case-insensitive and defaults to show. Showing means asking the context for the target view with
 * show set. Hiding closes the view's dockable frame and, by default, aborts a form's command. An
 * unknown action changes nothing but still finishes the command.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.views.IForm;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewUtils;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;
import com.jidesoft.docking.DockableFrame;

import java.util.Locale;

public final class ShowView extends DefaultExecutable
{
    public static final String ACTION_PARAMETER = "action";
    public static final String ACTION_SHOW = "show";
    public static final String ACTION_HIDE = "hide";
    public static final String ACTION_TOGGLE = "toggle";
    public static final String ABORT_FORM_COMMAND_PARAMETER = "abortFormCommand";
    
    public void performAction( Command command, CommandContext context )
                    throws CommandException
    {
        // Lowercasing with Locale.ENGLISH makes "HIDE" or "Toggle" match whatever the default
        // locale is.
        String action = context.getParameter( ACTION_PARAMETER, ACTION_SHOW ).toLowerCase( Locale.ENGLISH );

        if( action.equals( ACTION_SHOW ) )
        {
            showView( context );
        }
        else if( action.equals( ACTION_HIDE ) )
        {
            // Defaults to true, so hiding a form aborts its command unless "abortFormCommand" is
            // false.
            boolean closeForm = command.getParameter().getBooleanParameter( ABORT_FORM_COMMAND_PARAMETER, true );
            hide( getTargetView( context ), closeForm );
        }
        else if( action.equals( ACTION_TOGGLE ) )
        {
            IView view = getTargetView( context );
            // Toggling hides a view the user can see and shows it otherwise.
            if( view.isVisibleForUser() )
            {
                boolean closeForm = command.getParameter().getBooleanParameter( ABORT_FORM_COMMAND_PARAMETER, true );
                hide( view, closeForm );
            }
            else
            {
                showView( context );
            }
        }
        context.commandFinished();
    }

    private static IView getTargetView( CommandContext context )
    {
        // Looks the view up without showing it.
        return context.getTargetView( false );
    }
    
    private void hide( IView view, boolean closeForm )
    {
        // Only a view that is its own enclosing dockable is hidden; a view nested in another
        // dockable is left alone and its form command is not aborted.
        if( view != ViewUtils.getEnclosingDockable( view ) )
        {
            return;
        }
        DockableFrame frame = view.getDockableFrame();
        if( frame.isAutohideShowing() )
        {
            // An autohide frame that is showing is hidden as the active autohide frame
            frame.getDockingManager().hideActiveAutohideFrame();
        }
        else
        {
            // A frame that is not showing as autohide is hidden through the docking manager by its
            // key.
            frame.getDockingManager().hideFrame( frame.getKey() );
        }
        
        // A form's command is aborted only after its frame is hidden, and only when closeForm is
        // set.
        if (closeForm && view instanceof IForm) {
            IForm form = (IForm)view;
            form.abortCommandExternal();
        }
    }
    
    private void showView( CommandContext context )
    {
        // Asking for the target view with show set is what makes it visible; the returned view is
        // not needed.
        context.getTargetView( true );
    }
}
