/*
 * Fills the target tabbed view with relation tabs from the RelationBrowserConfig named by the
 * "relationview" parameter, which defaults to the view's own relation view name. With
 * "enableTabsOnly" set, it only enables tabs from the testRelations result. Otherwise it stores a
 * clone of the command in the view and loads the tabs through showRelations, which is public and
 * static.
 */
package com.valrotra.client.commands;

import com.valrotra.client.configuration.RelationBrowserConfig;
import com.valrotra.client.gui.views.ITabbedView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.configuration.CfgException;

import java.io.Serializable;

/**
 * insert additional relation tabs
 *
 */
public final class ShowRelationArea extends DefaultExecutable
{
    /**
     * name of the parameter for selecting the relationView
     */
    public static final String RELATIONVIEW_PARAMETER = "relationview";

    /**
     * Index of the tab to activate after loading; showRelations passes -1 when it is absent.
     */
    public static final String ACTIVATE_TAB_PARAMETER = "activateTab";

    @Override
    public void performAction( Command command, CommandContext context ) throws CommandException
    {
        ITabbedView relationsView = (ITabbedView) context.getTargetView( true );
        String relationViewName = relationsView.getRelationViewName();
        // The parameter, when present, overrides the relation view the tabbed view names.
        RelationBrowserConfig config = context.getRelationBrowserConfig( context.getParameter( RELATIONVIEW_PARAMETER, relationViewName ) );
        if( command.getCommandContext().getCommandParameter().getBooleanParameter( "enableTabsOnly", false ) )
        {
            // The testRelations result is read with String keys and Serializable values, combined
            // with the current selection and perspective.
            relationsView.enableTabs( CommandTools.testRelations( context, config ).getValue( String.class, Serializable.class ), context.getCommandParameter().getSelection(), context.getPerspectiveName() );
            context.commandFinished();
            return;
        }
        
        // The view keeps its own copy of this command before the tabs are loaded.
        relationsView.setShowRelationAreaCommand( command.cloneCommand(false) );
        showRelations( context, relationsView, config );
        context.commandFinished();
    }

    public static void showRelations( CommandContext context, ITabbedView relationsView, RelationBrowserConfig config ) throws CommandException
    {
        try
        {
            // Defaults to false when the parameter is absent.
            boolean disableOnRelatedClick = context.getCommandParameter().getBooleanParameter( "disableOnRelatedClick", false );
            relationsView.loadRelationTabs( config, context.getEntityHandle(),disableOnRelatedClick, context.getCommandParameter().getIntegerParameter( ACTIVATE_TAB_PARAMETER, -1 ));
            // Tabs are enabled only after loading, and by default; "enableTabs" set to false
            // leaves them as loaded.
            if( context.getCommandParameter().getBooleanParameter( "enableTabs", true )){
                relationsView.enableTabs( CommandTools.testRelations( context, config ).getValue( String.class, Serializable.class ), context.getCommandParameter().getSelection(), context.getPerspectiveName() );
            }
        }
        catch( CfgException e )
        {
            // Configuration errors from loading the tabs surface as CommandException.
            throw new CommandException( e );
        }
    }
}
