/*
 * Shows information about the context entity in an info view: optionally fetches it from a server
 * service, optionally loads dialog values, merges form defaults and displays the dialog on the
 * Swing thread. performAction picks or clones the target view, clears relation areas, builds
 * expand attributes from the browser's lookahead session configuration extended with the dialog's
 * attributes, calls showInfo and, for summary views, then shows or clears the relation area. A
 * target that is not an info view is only logged before the command finishes.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.RelationBrowserConfig;
import com.valrotra.client.gui.dialog.FormConfiguration;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IInfoView;
import com.valrotra.client.gui.views.ISummaryView;
import com.valrotra.client.gui.views.ITabbedView;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewUtils;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.client.webservice.SessionConfiguration;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.restful.ExpandAttributes;
import com.valrotra.datamodel.result.EntityResult;

import org.apache.log4j.Logger;

/**
 * Display an information panel (explorer or summary view)
 * with information about the target entity.
 * Extra information may be used by enabling an information dialog.
 */
public class Summary extends DefaultExecutable
{
	private static Logger log = Logger.getLogger( Summary.class );
	
    /**
     * Boolean parameter, default false; when true the dialog values are loaded from the server
     * with the "dialogValuesCommand" service (default "Info"), otherwise an empty Dialog is used.
     */
    public static final String GET_DIALOG_VALUES_PARAMETER = "getDialogValues";
    /**
     * Read twice with different defaults: true before showing, where it clears the parent's
     * relation area, and false afterwards, where it clears the summary view's own area instead of
     * showing relations. When absent, the parent is cleared and relations are shown.
     */
    public static final String CLEAR_RELATION_AREA = "clearRelationArea";
    
	@Override
	public void performAction( Command command, CommandContext context ) throws CommandException
	{
		IView target = context.getTargetView(false);
		if(target instanceof IInfoView){
			// Summary views are never cloned; any other info view is replaced by a clone only when
			// temporary views are enabled for this context.
			if(!(target instanceof ISummaryView) && ViewUtils.isCreateTemporaryView(context)){
				// if temporary view is enabled and any but summary target is requested, clone the view.
				target = cloneAndSetAsAlternateTargetView(command, context);
				CommandTools.clearCloneView(context, context.getDialogValues());
			}else{
				context.getTargetView(true);
			}
         
			if ( context.getCommandParameter().getBooleanParameter( CLEAR_RELATION_AREA, true ) )
			{
				clearParentRelations( target );
			}
			boolean getDialogInfo = context.getCommandParameter().getBooleanParameter( GET_DIALOG_VALUES_PARAMETER, false );
			// The entity's system selects which expand attributes are built; without a session
			// configuration expandAttributes stays null and getInfo uses the plain service call.
			String system = context.getEntity().getType().getSystem();
			SessionConfiguration sessionConfiguration = getSessionConfiguration( command, context );
			ExpandAttributes expandAttributes = null;
			if ( sessionConfiguration != null )
			{
				expandAttributes = sessionConfiguration.buildExpandAttributesForSystem( system );
			}
			showInfo( command, context, (IInfoView)target, getDialogInfo, expandAttributes );

			if ( target instanceof ISummaryView )
			{
				if ( context.getCommandParameter().getBooleanParameter( CLEAR_RELATION_AREA, false ) )
				{
					((ITabbedView)target).clearRelationArea();					
				}
				else
				{
					String relationViewName = ((ITabbedView)target).getRelationViewName();
					// A "relationview" parameter overrides the relation view name of the summary
					// view.
					RelationBrowserConfig config = context.getRelationBrowserConfig( context.getParameter( "relationview", relationViewName ) );
					ShowRelationArea.showRelations( context, (ITabbedView)target, config );
				}
			}
		}else{
			if (log.isDebugEnabled()){
				log.debug( "target is not instanceof IInfoView");	
			}
		}
		context.commandFinished();
	}
	
	/**
	 * Returns null when the handle's view is not a browser or its config has no name; otherwise
	 * takes the lookahead session configuration of the browser config found for the entity's type
	 * and that name, with the dialog's attributes added.
	 */
	protected SessionConfiguration getSessionConfiguration ( Command command, CommandContext context)
	{
		EntityHandle entityHandle = context.getEntityHandle();
		IBrowser browser = entityHandle.getEntityView() instanceof IBrowser ? (IBrowser)entityHandle.getEntityView() : null;
		String browserViewName = browser != null ? browser.getBrowserConfigForHandle( entityHandle ).getName() : null;
		if ( browserViewName == null ) return null;
		BrowserConfig browserConfig = Application.instance().getTypeConfigurationLoader().getBrowserConfig( entityHandle.getEntity().getType(), browserViewName );
		SessionConfiguration sessionConfiguration = browserConfig.getLookaheadSessionConfiguration();
		addDialogAttributesToSessionConfiguration( command, context, sessionConfiguration );		
		return sessionConfiguration;
	}
	
	/**
	 * Adds one expand attribute per attribute of the command's empty dialog, all keyed to the
	 * context entity's type.
	 */
	protected void addDialogAttributesToSessionConfiguration( Command command, CommandContext context, SessionConfiguration sessionConfiguration )
	{
		Dialog emptyDialog = FormConfiguration.getEmptyDialog( command.getDialogPath() );
		Attribute[] dialogAttributes = emptyDialog.getDialogAttributes();
		for ( Attribute dialogAttribute : dialogAttributes )
		{
			sessionConfiguration.addExpandAttributes( context.getEntityHandle().getEntity().getType(), dialogAttribute.getKey() );
		}
	}
	
	/**
	 * Only a parent that is a summary view is cleared; any other parent, or none, is left alone.
	 */
	private void clearParentRelations( IView target )
	{
		IView parent = target.getParent();
		if ( !(parent instanceof ISummaryView) )
			return; // do nothing
		
		((ITabbedView)parent).clearRelationArea();
	}
	
	/**
	 * Entities whose ID is not persistent skip the server and get a result wrapping the entity
	 * itself; showInfo does not keep the returned result.
	 */
	private static EntityResult getInfo( EntityType type, Entity entity, String serverCommand, ExpandAttributes expandAttributes ) throws CommandException
	{
		if ( log.isDebugEnabled() )
		{	
			log.debug( "getInfo ::: Call "+
					serverCommand+
					" for "+
					type+
					" "+
					entity.getID() );
		}
		if ( !entity.getID().isPersistant() )
		{
			log.warn("IGNORING 'getInfo' on an non-persistent entity (id is not persistent).");
			// we cannot talk with service with non-persistent-ids (since this won't work)
			return new EntityResult( entity );
		}
		
		// With expand attributes the overload that carries them is used.
		if ( expandAttributes == null )
		{
			return ServerApi.getClient().callObjectService( EntityResult.class, serverCommand, type, entity );
		}
		else
		{
			return ServerApi.getClient().callObjectService( EntityResult.class, expandAttributes, serverCommand, type, entity );
		}
	}
	
	/**
	 * Server calls run on the calling thread; only infoView.show is handed to the Swing thread,
	 * after defaults generated for the dialog path have been written over the dialog.
	 */
	private static void getDialogValuesIfRequiredAndShowInfoView(final  Command command, final CommandContext context, final IInfoView infoView, 
			boolean getDialogValues) throws CommandException {
		Dialog dialog = getDialogValues 
				? ServerApi.getClient().getDialogValues( getDialogValuesCommand( context ), context.getEntity().getID(), context.getEntity().getType(),
					FormConfiguration.getEmptyDialog( command.getDialogPath() ) )
				: new Dialog();
		Dialog defaults = FormConfiguration.generateDefaultsForDialog( command.getDialogPath(), dialog, command.getCommandEntityType());
		dialog.overwriteAttributes( defaults, true );
		SwingThreadRunner.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				infoView.show( command, context, context.getEntityHandle(), dialog );
			}
		} );
	}

	/**
	 * Same as the five-argument form with no expand attributes.
	 */
	public static void showInfo( final Command command, final CommandContext context, final IInfoView infoView, boolean getDialogValues ) throws CommandException
	{
		showInfo(command, context, infoView, getDialogValues, null);
	}

	public static void showInfo( final Command command, final CommandContext context, final IInfoView infoView, boolean getDialogValues, ExpandAttributes expandAttributes ) throws CommandException
	{
		// "performInfo" defaults to true; when false the info service is skipped and only the
		// dialog is prepared and shown.
		boolean performInfo = command.getParameter().getBooleanParameter("performInfo", true);
		if (performInfo) {
			getInfo( command.getCommandEntityType(), context.getEntity(), getServerCommand( context ), expandAttributes );
		}
		
		getDialogValuesIfRequiredAndShowInfoView(command, context, infoView, getDialogValues);
	}
	
    /**
     * No longer supported; always throws a CommandException.
     */
    public static void showInfoWithDialog( final Command command, final CommandContext context, final IInfoView infoView,
                boolean getDialogValues, Dialog additionalDialog ) throws CommandException
    {
    		throw new CommandException("No longer supported"); 
    }	
	
	private static String getDialogValuesCommand( CommandContext context )
	{
		// Service used to load dialog values, "Info" unless the "dialogValuesCommand" parameter
		// names another.
		return context.getParameter( "dialogValuesCommand", "Info" );
	}
	private static String getServerCommand( CommandContext context )
	{
		// Info service name, "EAService.getInfo" unless the "serverCommand" parameter names
		// another.
		return context.getParameter( "serverCommand", "EAService.getInfo" );
	}
}
