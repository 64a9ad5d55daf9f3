package com.valrotra.client.cmdchooser.logic.interfaces;

import com.valrotra.client.cmdchooser.structures.CmdChooserHistoryElement;
import com.valrotra.datamodel.Entity;

import java.util.List;

/**
 * An entity listener for the history list.
 */
public interface IHistoryListEventListener
{

	/**
	 * When the user selects an entity in the
	 * history list.
	 */
	public void onSelection( final List<CmdChooserHistoryElement> list, final Entity selectedEntity );



	/**
	 * When the user executes an entity of the
	 * history list.
	 */
	public void onExecution( List<CmdChooserHistoryElement> list, final Entity selectedEntity );
}
