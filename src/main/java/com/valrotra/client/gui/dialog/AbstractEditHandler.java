/*
 * Implements the grid-editing operations of a dialog form: each can* check decides from the hit
 * position and its container whether a move, add, remove, resize, default or property change is
 * allowed, and the matching action wraps the change in an IEditAction run by execute. execute
 * snapshots the grid configuration before and after the action and calls the abstract
 * configChanged only when the two serialized forms differ. On an exception it logs the error and
 * redraws the layout instead. Compatibility mode, meaning a ROW grid, turns off horizontal moves,
 * resizing and grid changes, and makes added components go in without a cell position. Subclasses
 * supply change handling, the persistence flag, the add-attribute dialog and message display.
 */
package com.valrotra.client.gui.dialog;

import com.valrotra.client.Application;
import com.valrotra.client.commands.EditFormCommand;
import com.valrotra.client.gui.dialog.grid.GridContainer;
import com.valrotra.client.gui.dialog.grid.IPositionInfo;
import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.client.gui.dialog.model.IComponentProperties;
import com.valrotra.client.gui.dialog.model.IComponentProperty;
import com.valrotra.client.gui.dialog.model.grid.GridComponent;
import com.valrotra.client.gui.dialog.model.grid.GridComponentType;
import com.valrotra.client.gui.dialog.model.grid.GridDirection;
import com.valrotra.client.gui.dialog.model.grid.IFieldComponent;
import com.valrotra.client.gui.dialog.model.grid.IGridContainerComponent;
import com.valrotra.client.gui.tools.AddAttributeDialog;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.ServerLogEntry;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.translator.Translations;

import java.awt.Point;

import org.apache.log4j.Logger;

public abstract class AbstractEditHandler implements IEditHandler
{
	private static Logger log = Logger.getLogger( AbstractEditHandler.class );

	/**
	 * True unless the boolean constructor sets it; isEditingEnabled reports it unchanged.
	 */
	protected boolean editingEnabled = true;

	protected AbstractEditHandler()
	{
	}

	protected AbstractEditHandler( boolean editingEnabled )
	{
		this.editingEnabled = editingEnabled;
	}

	/**
	 * Reaches the container through the grid hit at the position; the action methods use it to get
	 * the dialog provider or to redraw.
	 */
	public GridContainer getGridContainer( IPositionInfo info )
	{
		return info.getGrid().getGridContainer();
	}

	@Override
	public boolean isShowPopup()
	{
		return true;
	}

	@Override
	public boolean isEditingEnabled()
	{
		return editingEnabled;
	}

	@Override
	public boolean isPropertyChangeSupportedInCompatibilityMode()
	{
		return false;
	}

	protected void execute( IPositionInfo info, IEditAction action )
	{
		// The snapshot is taken before the action runs, because the before and after comparison is
		// the only way a change is detected.
		CfgNode oldConfig = info.getGrid().createNode();
		try
		{
			action.execute();
			CfgNode newConfig = info.getGrid().createNode();
			String oldConfigAsXml = CfgTools.toString( oldConfig );
			String newConfigAsXml = CfgTools.toString( newConfig );
			// The comparison is on serialized text, so any difference in the XML counts as a
			// change, and an action that alters nothing only logs.
			if( oldConfigAsXml.equals( newConfigAsXml ) )
				log.info( "No change in configuration" );
			else
				configChanged( getGridContainer( info ) );
		}
		catch( Exception e )
		{
			log.error( "Error executing edit action: " + action, e );
			// configChanged is skipped on failure, and the layout is rebuilt from the grid's
			// current state so the view matches whatever the action left behind.
			getGridContainer( info ).updateLayout( false );
		}
	}

	/**
	 * A ROW grid is compatibility mode; in it add gives components no cell position, and the hooks
	 * below deny horizontal moves, resizing and grid changes.
	 */
	protected boolean isCompatibilityMode( IPositionInfo info )
	{
		return info.getGrid().getType() == GridComponentType.ROW;
	}

	/**
	 * Called by execute only when the grid's serialized configuration differs after an action.
	 */
	protected abstract void configChanged( GridContainer gridForm );

	@Override
	public abstract boolean isPersistChangesInEditMode();

	protected abstract void showAddAttributeDialog( IDialogProvider dialogForm, AddAttributeDialog.Listener listener );

	protected abstract void showMessage( ServerLogEntry.Status status, String message );

	@Override
	public boolean isHorizontalMoveSupported( IPositionInfo info )
	{
		return isCompatibilityMode( info ) == false;
	}

	@Override
	public boolean isVerticalMoveSupported( IPositionInfo info )
	{
		// Vertical moves stay available in compatibility mode, where they are the only kind of
		// move left.
		return true;
	}

	@Override
	public boolean isHorizontalResizeSupported( IPositionInfo info )
	{
		return isCompatibilityMode( info ) == false;
	}

	@Override
	public boolean isVerticalResizeSupported( IPositionInfo info )
	{
		return isCompatibilityMode( info ) == false;
	}

	@Override
	public boolean isGridModificationSupported( IPositionInfo info )
	{
		return isCompatibilityMode( info ) == false;
	}

	@Override
	public boolean canMove( IPositionInfo info, GridDirection direction, boolean singleStep )
	{
		// Only a hit field can move; the field's own container, not info.getContainer(), must be
		// modifiable and must accept the step.
		if( info.isFieldHit() == false )
			return false;
		IFieldComponent field = info.getField();
		IGridContainerComponent container = field.getContainer();
		return container.isModifiable() && container.canMove( field, direction, singleStep );
	}

	@Override
	public void move( final IPositionInfo info, final GridDirection direction, final boolean singleStep )
	{
		execute( info, new IEditAction()
		{

			@Override
			public void execute()
			{
				info.getField().getContainer().move( info.getField(), direction, singleStep );
			}

		} );
	}

	@Override
	public boolean canAdd( IPositionInfo info, GridComponentType type )
	{
		IGridContainerComponent container = info.getContainer();
		if( container.isModifiable() == false )
			return false;

		// In free mode only a hit cell gives a target, passed as column and row; in compatibility
		// mode a hit on a cell, field or column is enough, and the container is asked without a
		// position.
		if( isCompatibilityMode( info ) == false && info.isCellHit() )
			return container.canAdd( info.getCell().getColumn(), info.getCell().getRow(), type );
		else if( isCompatibilityMode( info ) && (info.isCellHit() || info.isFieldHit() || info.isColumnHit()) )
			return container.canAdd( type );
		else
			return false;
	}

	@Override
	public void add( final IPositionInfo info, GridComponentType type )
	{
		// Only attribute components can be added; any other type throws IllegalArgumentException
		// before any dialog opens.
		if( type == GridComponentType.ATTRIBUTE )
		{
			final IDialogProvider dialogProvider = getGridContainer( info ).getDialogProvider();
			// The listener runs when the user confirms, so the edit action and its before snapshot
			// are created at that moment, not when the dialog opens; cancel does nothing.
			AddAttributeDialog.Listener listener = new AddAttributeDialog.Listener()
			{
				@Override
				public void ok( final AttributeKey key, final AttributeType type )
				{
					AbstractEditHandler.this.execute( info, new IEditAction()
					{
						@Override
						public void execute()
						{
							// A key the provider already shows is refused with a warning unless
							// the provider reports isForInfo; the action then changes nothing and
							// execute only logs.
							if( dialogProvider.hasAttributeField( key ) && dialogProvider.isForInfo() == false )
							{
								showMessage( ServerLogEntry.Status.WARNING, Translations.get( "command.EditFormGroup.attribute.exists", key.toString() ) );
							} else
							{
								IGridContainerComponent grid = info.getGrid();

								// The hidden flag is cleared on the type before the component is
								// built from it.
								if( type.isHidden() )
									type.setHidden( false );

								AttributeComponent component = new AttributeComponent( key, type, grid.getNode() );
								component.setParameter( "_interactively_added_", "true" );
								if( isCompatibilityMode( info ) == false )
								{
									// In free mode the component fills exactly the hit cell: a hit
									// at column 2, row 3 gives position (2, 3) and size (1, 1).
									component.setPosition( new Point( info.getCell().getColumn(), info.getCell().getRow() ) );
									component.setSize( new Point( 1, 1 ) );
								}
								info.getContainer().add( component );
							}
						}
					} );
				}

				@Override
				public void cancel()
				{
				}
			};

			// Failures while showing the dialog are logged and not rethrown, so the form is left
			// as it was.
			try
			{
				showAddAttributeDialog( dialogProvider, listener );
			} catch( Exception e )
			{
				log.error( "Error during attribute addition", e );
			}
		} else
		{
			throw new IllegalArgumentException( "Adding " + type + " not yet supported" );
		}
	}

	@Override
	public boolean canRemove( IPositionInfo info )
	{
		if( info.isFieldHit() == false )
			return false;

		IFieldComponent field = info.getField();
		IGridContainerComponent container = field.getContainer();
		// Removal needs both the container and the field itself to be modifiable.
		return container.isModifiable() && field.isModifiable();
	}

	@Override
	public void remove( final IPositionInfo info )
	{
		execute( info, new IEditAction()
		{
			@Override
			public void execute()
			{
				info.getField().getContainer().remove( info.getField() );
			}
		} );
	}

	@Override
	public boolean canResize( IPositionInfo info, GridDirection direction, int delta )
	{
		if( info.isFieldHit() == false )
			return false;

		IFieldComponent field = info.getField();
		IGridContainerComponent container = field.getContainer();
		// The container decides whether the field can grow or shrink by delta in the given
		// direction.
		return container.isModifiable() && container.canResize( field, direction, delta );
	}

	@Override
	public void resize( final IPositionInfo info, final GridDirection direction, final int delta )
	{
		execute( info, new IEditAction()
		{
			@Override
			public void execute()
			{
				info.getField().getContainer().resize( info.getField(), direction, delta );
			}
		} );
	}

	@Override
	public boolean canSetDefault( IPositionInfo info )
	{
		// Fields that are neither editable nor enabled can hold no default. The field is read
		// only when one is hit.
		if( info.isFieldHit() && info.getField().getAttributeType().isEditable() == false && info.getField().getAttributeType().isEnabled() == false )
			return false;

		// Only attribute fields take a default; setDefault, canResetDefault and resetDefault cast
		// to AttributeComponent on the strength of this check.
		return info.isFieldHit() && info.getField().getType() == GridComponentType.ATTRIBUTE;
	}

	@Override
	public void setDefault( final IPositionInfo info )
	{
		EditFormCommand.storeValueAsDefault( getGridContainer( info ).getDialogProvider(), (AttributeComponent) info.getField() );
	}

	@Override
	public boolean canResetDefault( IPositionInfo info )
	{
		if( !canSetDefault( info ) )
			return false;

		AttributeKey key = ((AttributeComponent) info.getField()).getAttributeKey();
		// Starts true, so before the Application is initialized a reset is offered wherever a
		// default can be set; afterwards it depends on whether the "Default Presets" dialog for
		// this form model's name holds the key.
		boolean hasUserDefault = true;
		if( Application.isInitialized() )
		{
			Dialog defaults = Application.instance().getTypeConfigurationLoader().getPresetDialog( "Default Presets",
					getGridContainer( info ).getDialogProvider().getFormModel().getName() );
			hasUserDefault = defaults.hasAttribute( key );
		}

		return hasUserDefault;
	}

	@Override
	public void resetDefault( IPositionInfo info )
	{
		EditFormCommand.removeDefault( getGridContainer( info ).getDialogProvider(), (AttributeComponent) info.getField() );
	}

	@Override
	public boolean canSetProperties( final IPositionInfo info )
	{
		// Properties belong to the hit field when there is one, otherwise to the container at the
		// position.
		if( info.isFieldHit() )
			return info.getField().isModifiable();
		else
			return info.getContainer().isModifiable();
	}

	@Override
	public void setProperty( final IPositionInfo info, final IComponentProperties properties, final IComponentProperty property, final Object value )
	{
		execute( info, new IEditAction()
		{
			@Override
			public void execute()
			{
				// The value is set on the properties object, which is then handed back to the
				// field as a whole; running inside execute puts the change under change detection.
				properties.set( property, value );
				info.getField().setProperties( properties );
			}
		} );
	}

	@Override
	public void setEvenColumns( final IPositionInfo info, boolean evenColumns )
	{
		execute( info, new IEditAction()
		{
			@Override
			public void execute()
			{
				GridContainer container = getGridContainer( info );
				container.setEvenColumns( container.isEvenColumns() == false );
			}
		} );
	}

	@Override
	public boolean canAddColumn( IPositionInfo info )
	{
		// The hit must lie off a column, that is in a gap or at an end, and the grid must be
		// modifiable.
		return isCompatibilityMode( info ) == false && info.isColumnHit() == false && info.getGrid().isModifiable();
	}

	@Override
	public void addColumn( final IPositionInfo info )
	{
		execute( info, new IEditAction()
		{
			@Override
			public void execute()
			{
				GridComponent grid = (GridComponent) info.getGrid();
				// A hit between columns or at the west end inserts before the column to the east,
				// a hit at the east end appends, and any other hit adds nothing; each new column
				// gets the spec "p".
				if( info.isInterColumnHit() || info.isWestEndColumnHit() )
					grid.insertColumn( info.getEastColumn().getColumn(), "p" );
				else if( info.isEastEndColumnHit() )
					grid.appendColumn( "p" );
			}
		} );
	}

	@Override
	public boolean canAddRow( IPositionInfo info )
	{
		// The hit must lie off a row, in a gap or at an end, and the grid must be modifiable.
		return isCompatibilityMode( info ) == false && info.isRowHit() == false && info.getGrid().isModifiable();
	}

	@Override
	public void addRow( final IPositionInfo info )
	{
		execute( info, new IEditAction()
		{
			@Override
			public void execute()
			{
				GridComponent grid = (GridComponent) info.getGrid();
				// Mirrors addColumn: gap or north end inserts before the row to the south, south
				// end appends, each with spec "p".
				if( info.isInterRowHit() || info.isNorthEndRowHit() )
					grid.insertRow( info.getSouthRow().getRow(), "p" );
				else if( info.isSouthEndRowHit() )
					grid.appendRow( "p" );
			}
		} );
	}
}
