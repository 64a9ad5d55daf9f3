package com.valrotra.client.simpletree;

import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.treetable.EntityTreeNode;
import com.valrotra.client.gui.treetable.TableCellValue;
import com.jidesoft.grid.DefaultExpandableRow;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <p>Class {@link RowWrapper} is a data structure for easier communication with 
 * a {@link TreeTable}.</p>
 * <p>Every {@link TreeTable} needs a {@link RowWrapper} for every row to display.
 */
public class RowWrapper extends DefaultExpandableRow implements Cloneable{
	   
	private static Logger log = Logger.getLogger(RowWrapper.class);		
	/** reference to the root element */
	private EntityTreeNode treeNode;

	/** the  browser configuration that is referenced from the table model */
	private BrowserConfig browserConfig;

	/** the table model of the wrapped row */
	private JIDETableManager manager;
	
	/** Allow to omit children which has been already filtered in order to save memory */
	private final boolean keepChildrenInFilter;

	/**
	 * Constructor	
	 * @param node reference to the element the wrap refers to
	 * @param browserConfig reference to the table configuration
	 * @param manager reference to the table model
	 */
	public RowWrapper( EntityTreeNode node, 
					   BrowserConfig browserConfig,
					   JIDETableManager manager ) {
		
		this.treeNode = node;
		// Registers this wrapper as the view object of the handle, so the row can be found again
		// from the entity.
		this.treeNode.getEntityHandle().setViewObject(this);
		this.browserConfig = browserConfig;
		this.manager = manager;
		// Read once when the row is constructed; later changes to the table setting do not affect
		// this row.
		this.keepChildrenInFilter = manager.getJIDETable().getKeepChildrenInFilter();
		if(!keepChildrenInFilter) {
			log.debug("RowWrapper:::getChildren() - keepChildrenInFilter == false - getChildren special handling activated!");
		}
		
	}

	/**
	 * Returns the table configuration
	 * @return reference to the table configuration
	 */
	public BrowserConfig getBrowserConfig(){
		return browserConfig;
	}
	

	/**
	 * Returns the reference to the tree node that is represented by this row
	 * @return {@link EntityTreeNode}
	 */
	public EntityTreeNode getTreeNode(){
		return treeNode;
	}
			
	/** {@inheritDoc} */
	public Object getValueAt(int i) {
		BrowserConfig config = manager.getBrowserConfiguration();
		// Null is returned while the manager has no entity model yet.
		if(manager != null && manager.getEntityModel()!= null){
	
			TableCellValue tcv = (TableCellValue)manager.getEntityModel().getValueAt(treeNode,i, config);	
			return tcv;	
			
		}else{
			return null;
		}
	}
	
	/** Checks if an exception does comme from a special method of a class */
	private boolean originatesIn(Exception e,String className,String methodName){
	    StackTraceElement[] stes = e.getStackTrace();
	    for (StackTraceElement ste:stes){
	        if (ste.getMethodName().equals(methodName)){
	            if (ste.getClassName().equals(className)){
	                return true;
	            }
	        }
	    }
	    return false;
	}
	
	/** Does nothing. */
	public void cellUpdateAt(int i) {
	}

	/** Does nothing. */
	public void notifyCellUpdate(Object obj, int i) {
	}

	/** Does nothing. */
	public void rowUpdate() {
	}
	
	/**
	 * Returns true if the has children or look ahead children
	 * @return boolean
	 */
	public boolean hasChildren(){
		// A row that has no loaded children still counts as expandable when its node reports
		// look-ahead children, so the expand handle is shown before the children are loaded.
		return ( super._children != null && ! super._children.isEmpty()) ||
				( treeNode.hasNoChildElements() && treeNode.hasLookAheadChilds() );		
	}

	/**
	 * Returns the list of children
	 */
	public List<?> getChildren(){
		if(!keepChildrenInFilter) {
			// When children are not kept in the filter, an unloaded list is returned as an empty
			// list instead of null whenever hasChildren is true.
			if(super._children == null) {
				if(hasChildren()) {
					log.debug("RowWrapper:::getChildren() - keepChildrenInFilter == false - !!!WARNING!!! childrenlist == null but hasChildren returns true... Creating empty List as result... !!!WARNING!!!");
					return new ArrayList<>();
				};
			}
			return super._children;
			
		} else {
			return super._children;
		}
	}
}
