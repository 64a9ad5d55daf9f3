/*
 * Concrete edit handler: stores grid changes through EditFormCommand and refreshes the parent
 * view's personalized indicator, opens the add-attribute dialog for the form's and preset's entity
 * types, and routes messages to the application status context. isPersistChangesInEditMode returns
 * true here, so configChanged stores every change it is given.
 */
package com.valrotra.client.gui.dialog;

import com.valrotra.client.Application;
import com.valrotra.client.commands.EditFormCommand;
import com.valrotra.client.gui.dialog.grid.GridContainer;
import com.valrotra.client.gui.tools.AddAttributeDialog;
import com.valrotra.client.gui.tools.DefaultAttributeTypeProvider;
import com.valrotra.client.gui.views.IDialogFormContainer;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.ServerLogEntry;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class DefaultEditHandler extends AbstractEditHandler
{
	private static Logger log = Logger.getLogger( DefaultEditHandler.class );

	public DefaultEditHandler( boolean editingEnabled )
	{
		super( editingEnabled );
	}

	@Override
	public void configChanged( GridContainer container )
	{
		// The edit-mode skip applies only where isPersistChangesInEditMode returns false; with
		// this class's true the else branch always runs.
		if( container.isEditMode() && !isPersistChangesInEditMode() )
			log.info( "configChanged ::: GridContainer is in edit mode, ignoring change" );
		else
		{
			IDialogProvider dialogProvider = container.getDialogProvider();
			// The configuration is reloaded and stored first, then the indicator is updated, but
			// only when the parent view is a dialog form container.
			EditFormCommand.reloadAndStoreConfig( dialogProvider );
			IView view = dialogProvider.getParentView();
			if( view instanceof IDialogFormContainer )
			{
				IDialogFormContainer dialogFormContainer = (IDialogFormContainer) view;
				dialogFormContainer.updatePersonalizedIndicator( dialogFormContainer.getDialogForm() );
			}
		}
	}

	@Override
	public boolean isPersistChangesInEditMode()
	{
		return true;
	}

	@Override
	public void showAddAttributeDialog( IDialogProvider dialogForm, AddAttributeDialog.Listener listener )
	{
		Dialog typeDialog = dialogForm.getPresetDialog();
		ArrayList<EntityType> allTypes = new ArrayList<EntityType>();
		// The preset's type is listed, and the form's own type is placed first when it differs
		// from it.
		allTypes.add( typeDialog.getType() );

		if( allTypes.contains( dialogForm.getType() ) == false )
			allTypes.add( 0, dialogForm.getType() );
		AddAttributeDialog dialog = new AddAttributeDialog( allTypes, listener,
				new DefaultAttributeTypeProvider( ServerApi.getClient() ) );
		// The preset's attribute types are passed only when non-empty; an empty list leaves the
		// dialog's own types in place.
		if( !typeDialog.getAttributeTypes().isEmpty() )
		{
			dialog.setAttributeTypes( typeDialog.getAttributeTypes() );
		}
		dialog.setVisible( true );
	}

	@Override
	protected void showMessage( ServerLogEntry.Status level, String message )
	{
		// Logged with the given level; the three further arguments are passed as null.
		Application.instance().getStatusContext().log( level, message, null, null, null );

	}
}
