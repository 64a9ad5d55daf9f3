package com.valrotra.client.cmdchooser.logic.interfaces;

import com.valrotra.client.cmdchooser.structures.CmdChooserHistoryElement;
import com.valrotra.datamodel.Entity;

import java.util.List;

/**
 * An entity listener for the command list.
 */
public interface ICommandListEventListener
{

	/**
	 * When the user selects an entity in the
	 * command list.
	 */
	public void onSelection( final Entity selectedEntity );



	/**
	 * When the user executes an entity of the
	 * command list.
	 */
	public void onExecution( List<CmdChooserHistoryElement> list, final Entity selectedEntity );
}
