package com.valrotra.client.gui.views;

import com.veltaren.client.gui.debug.EntityTableModel;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.ISelectionListener;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.IEntityListener;
import com.valrotra.datamodel.Entity;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * This view shows the currently selected entity as a table.
 * 
 * <h2>implementation notes</h2>
 * <p>
 * The entity browser view listens for selection events and for entity change events.
 * Whenever the selection changes, or the inspected entity or its relation changes or
 * is removed, the table is refreshed.
 * 
 * <h3>element type "entitybrowser"</h3>
 * <p>
 * The element type of an entity browser view is "entitybrowser", e.g.:
 * <pre>
 * &lt;view type="entitybrowser" id="entityBrowser" name="entityBrowser"&gt;
 * &lt;/view&gt;
 * </pre>
 */
class EntityBrowser extends AbstractSimpleView implements IEntityBrowser, 
	ISelectionListener, IEntityListener
{
	/**
	 * The table model for displaying entities
	 */
	EntityTableModel tableModel;
	/**
	 * The current handle
	 */
	EntityHandle currentHandle;

	/**
	 * Constructor for an entity browser without a parent view.
	 * 
	 * @param name the name of the entity browser view
	 */
	public EntityBrowser(String name)
	{
		// Delegates with a null parent, so the view is created without an enclosing view.
		this(null, name);
	}

	/**
	 * Constructor for an entity browser.
	 * 
	 * @param parent the parent view, may be <code>null</code>
	 * @param name the name of the entity browser view
	 */
	public EntityBrowser(IView parent, String name)
	{
		super(parent, new ViewDescription("entitybrowser", name));
	}

	@Override
	public void configure(CfgNode node) throws CfgException 
	{
		super.configure(node);
		// in outline mode, no GUI is built and no listeners are registered
		if(isOutline())
		{
			return;
		}
		
		buildGUI();
		
		SelectionContext.getInstance().addSelectionChangedListener(this);
		ServerApi.getClient().addEntityChangedListener(this);
	}

	
	/**
	 * Creates the entity table inside a scroll pane and adds it to the
	 * content of this view.
	 */
	private void buildGUI()
	{
		// The model starts with an empty entity so the table has data before the first selection
		// arrives.
		tableModel = new EntityTableModel(new Entity());
		
		JTable table = ComponentFactory.TABLE.createSortable(this, getLocal(), tableModel);
		table.setShowHorizontalLines(true);
		table.setShowVerticalLines(true);
		table.setIntercellSpacing(new Dimension(0, 2));
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Six pixels above the font size give room for the two-pixel intercell spacing set above.
		table.setRowHeight(table.getFont().getSize() + 6);
		
		JScrollPane tableScroller = ComponentFactory.PANEL.createScrollPane(this, getLocal(), table);
		tableScroller.setBorder(BorderFactory.createEmptyBorder());
		
		tableScroller.setMinimumSize(new Dimension(0, 0));
		tableScroller.setBackground(Color.white);
		getContent().add(tableScroller);
		
		tableScroller.addMouseListener(getViewBackgroundMouseHandler());
	}

	@Override
	public void selectionChanged(EntitySelection entitySelection)
	{
		// A null selection is passed on unchanged; inspect then shows an empty entity instead of
		// failing.
		inspect(entitySelection.getSelection());
	}

	@Override
	public void inspect(EntityHandle handle)
	{
		// The handle is stored even when it is null or empty, so later change events compare
		// against what was last requested, not what is shown.
		currentHandle = handle;
		
		// A handle whose entity is null is treated like no selection, so the table never receives
		// a handle without an entity.
		if(handle != null && handle.getEntity() != null)
		{
			tableModel.setEntity(handle);
		}
		else
		{
			// show an empty entity when nothing is selected
			tableModel.setEntity(new EntityHandle(new Entity(), new Entity(), "", ""));
		}
	} 

	@Override
	public void dismiss()
	{
		// Listeners are removed before the parent dismiss so no events reach a view that is being
		// torn down; in outline mode they were never added.
		SelectionContext.getInstance().removeSelectionChangedListener(this);
		ServerApi.getClient().removeEntityChangedListener(this);
		super.dismiss();
	}


	
	/* (non-Javadoc)
	 * @see com.valrotra.client.webservice.IEntityListener#structureChanged(com.valrotra.datamodel.Entity[])
	 */
	public void structureChanged(Entity[] entity){}

	/* (non-Javadoc)
	 * @see com.valrotra.client.webservice.IEntityListener#stateChanged(com.valrotra.datamodel.Entity[])
	 */
	public void stateChanged(Entity[] entity)
	{
		// Without a handle no entity can match, and getEntity() on null would throw.
		if(currentHandle == null)
		{
			return;
		}
		
		for (Entity e : entity)
		{
			// Matching is by identity, not equals, so only the very instance held by the handle
			// triggers a refresh. If an array holds both the entity and its relation, the table is
			// refreshed twice.
			if(currentHandle.getEntity() == e)
			{
				selectionChanged(new EntitySelection(currentHandle));
			}
			if(currentHandle.getRelation() == e)
			{
				selectionChanged(new EntitySelection(currentHandle));
			}
		}		
	}

	/* (non-Javadoc)
	 * @see com.valrotra.client.webservice.IEntityListener#entityRemoved(com.valrotra.datamodel.Entity)
	 */
	public void entityRemoved(Entity entity)
	{
		if(currentHandle == null)
		{
			return;
		}
		
		// A removed entity is matched by identity as well; the refresh reuses the same handle, so
		// what the table shows depends on how the model handles a removed entity.
		if(currentHandle.getEntity() == entity)
		{
			selectionChanged(new EntitySelection(currentHandle));
		}
		if(currentHandle.getRelation() == entity)
		{
			selectionChanged(new EntitySelection(currentHandle));
		}
	}

}
