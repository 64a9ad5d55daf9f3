/*
 * Adds drag-and-drop to a JIDETable tree table on top of the shared entity transfer handler. A
 * drag exports the entity selection at the lead row. dragOver accepts or rejects the drag by
 * checking which on-drop commands the target row's entity type configures for each offered flavor,
 * and it also moves the ghost image. Drops on a row go to the manager's recognizer with that row's
 * tree path. Other drops go to the view. The DNDIconProvider in-DND flag is set on drag enter and
 * cleared on drop, exit, cleanup and file or string import.
 */
package com.valrotra.client.simpletree;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.treetable.EntityTreeNode;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.dnd.DNDIconProvider;
import com.valrotra.client.kernel.dnd.EntitySelectionTransferable;
import com.valrotra.client.kernel.dnd.EntityTransferHandler;
import com.valrotra.datamodel.EntityType;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableScrollPane;
import com.jidesoft.grid.TreeTable;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

public class JIDETableTransferHandler extends EntityTransferHandler {

	private static Logger log = Logger.getLogger(JIDETableTransferHandler.class);

	private JIDETableManager manager;

	public JIDETableTransferHandler(TreeTable tab, TableScrollPane tp, JIDETableManager man) {
		super(man.getParentView());
		manager = man;
	}
	
	protected void cleanup(javax.swing.JComponent paramJComponent, boolean paramBoolean) {
		DNDIconProvider.setInDND(false);
	}

	protected EntitySelection exportSelection(JComponent paramJComponent) {
		EntitySelection selection = null;
		
		TreeTable tab = manager.getJIDETable().getTable1();
		
		// Only the lead row is exported. The grouping provider turns that row index into an entity
		// selection, and the drag image is built from it.
		int selectedRow = tab.getSelectionModel().getLeadSelectionIndex();
		
		selection = manager.getJIDETable().getGroupingProvider().getEntitySelection(selectedRow);

		if (log.isDebugEnabled()) { log.debug("DND start dnd"); }

		DNDIconProvider.createDragImage(selection);
		
		return selection;
	}

	@Override
	protected void importSelection(JComponent dest, EntitySelectionTransferable selection, Point point) {
		if (log.isDebugEnabled()) log.debug("DND drop "+selection+" to "+dest);

		// trigger selection to refresh so it can be recognized
		manager.getOrUpdateSelectionContext(true, true);
        
        TreeTable tab = manager.getJIDETable().getTable1();
        if(tab!=null){
        // Drops outside any row, or onto a component that is not a SortableTable, go to the view's
        // executeOnDrop instead of the recognizer.
        if(tab.rowAtPoint(point)<0 || !(dest instanceof SortableTable)){
			getView().executeOnDrop(selection.getSelection(getView().getPerspective()),null,point,dest);
			return;
		} else {
			// The target path comes from the row under the drop point.
			TreePath dropTarget = manager.getEntityModel().getPathToRoot(((RowWrapper)tab.getRowAt(tab.rowAtPoint(point))).getTreeNode()) ;
			// try to recognize specific dnd scenario
			manager.getRecognizer().dnd(selection.getSelection(getView().getPerspective()),
					dropTarget,
					point,
					tab);	
		}
		}
		
		DNDIconProvider.setInDND(false);
	}
	
	
	
	
	/**
	 * Reads the "onfiledrop" section of the browser configuration for the node's entity type and
	 * this manager's configuration name. A missing section yields an empty array, so callers can
	 * simply test the length.
	 */
	private Command[] getOnDropFileCommands(EntityTreeNode node) {
		BrowserConfig resourceConfig = Application.instance().getTypeConfigurationLoader().getBrowserConfig(node.getEntityHandle().getEntity().getType(), manager.getBrowserConfiguration().getName(), "onfiledrop");
		Command[] onDrops = new Command[0];
		if (resourceConfig!=null) {
			onDrops = resourceConfig.getOnFileDrop(((Object) manager.getParentView()).toString());
		}
		return onDrops;
	}
	
	/**
	 * Reads the same "onfiledrop" section but takes its string-drop commands, then sets s as the
	 * "string" parameter on each one.
	 */
	private Command[] getOnDropStringCommands(EntityTreeNode node, String s) {
		BrowserConfig resourceConfig = Application.instance().getTypeConfigurationLoader().getBrowserConfig(node.getEntityHandle().getEntity().getType(), manager.getBrowserConfiguration().getName(), "onfiledrop");
		Command[] onDrops = new Command[0];
		if (resourceConfig!=null) {
			onDrops = resourceConfig.getOnStringDrop(((Object) manager.getParentView()).toString());
		}
		setStringParameter(onDrops, s);
		return onDrops;
	}
	
	private void setStringParameter(Command[] onDrops, String s) {
		for (Command command : onDrops) {
			command.getParameter().setParameter("string", s);
		}
	}
	
	
	/**
	 * Passes an empty string because only the number of commands matters here, though each command
	 * still receives "" as its string parameter.
	 */
	public boolean isDropStringAllowed(EntityTreeNode node) {
		Command[] onDropCommands = getOnDropStringCommands(node,"");
		return onDropCommands.length>0;
	}
	
	private boolean isDropFileAllowed(EntityTreeNode node) {
		Command[] onDropCommands = getOnDropFileCommands(node);
		return onDropCommands.length>0;
	}

	
	@Override
    public void dragOver(DropTargetDragEvent event) {
		// Stored for importFiles, which gets no drop point of its own.
		lastDNDPoint = event.getLocation();
		EntityHandle selected;
		Point p = event.getLocation();
		
		TreeTable tab = manager.getJIDETable().getTable1();
		
		// Away from the rows, a drag from a source that is not a table is rejected only when the
		// view has no drop, file-drop or string-drop commands at all.
		if(tab.rowAtPoint(p) < 0 && !(event.getSource() instanceof SortableTable)) {

			EntitySelection sel = getSelectionTransferable(event,getView());
			if ((getView().getOnDropCommands(sel).length == 0) && (getView().getOnFileDropCommands().length == 0) && (getView().getOnStringDropFileDropCommands().length == 0)) {
				event.rejectDrag();
			}
		} else {			
			EntityTreeNode node = ((RowWrapper)tab.getRowAt(tab.rowAtPoint(p))).getTreeNode();
			selected = node.getEntityHandle();
			DataFlavor[] dataFlavors = event.getCurrentDataFlavors();
			for (DataFlavor df:dataFlavors) {

				// A file list is accepted as a copy if the row allows either file drops or string
				// drops.
				if (df.equals(DataFlavor.javaFileListFlavor)) {

					if (!isDropFileAllowed(node) && !isDropStringAllowed(node)) {
						event.rejectDrag();
					} else {
						event.acceptDrag(java.awt.dnd.DnDConstants.ACTION_COPY);
					}
				}
				if (df.getRepresentationClass().equals(EntityType.class)) {
					// The flavor's presentable name holds the entity type as two colon-separated
					// parts; "a:b" gives the arguments "a" and "b". The drag is rejected when the
					// row's type has no "ondrop" commands for that type in the current
					// perspective.
					String presentation = df.getHumanPresentableName();
					EntityType t = EntityType.getInstance(presentation.split(":")[0], presentation.split(":")[1]);

					String b_configname = manager.getBrowserConfiguration().getName();
					String b_section = "ondrop";

					BrowserConfig resourceConfig = Application.instance().getTypeConfigurationLoader().getBrowserConfig(selected.getEntity().getType(), b_configname, b_section);
					Command[] onDrops = new Command[0];
					if (resourceConfig!=null) {
						onDrops = resourceConfig.getOnDropCommands(selected.getEntity().getType(), t, manager.getParentView().getPerspective().getPerspectiveName());
					}

					if (onDrops.length <= 0) {
						event.rejectDrag();
					}
				}
			}
		}			
		
		JIDETable jideTable = manager.getJIDETable();
		
		Point po = event.getLocation();
	    Point hp = new Point((int) po.getX(), (int) po.getY());

	    // Component 1 of the scroll pane is taken as its vertical scroll bar. With y = 100, a
	    // scroll value of 40 and a row height of 20, the ghost is drawn at 100 - 40 + 20 + 2 = 82.
	    hp.y = hp.y - (((JScrollBar) jideTable.getTableScrollPane().getComponent(1)).getValue())
	    		+ manager.getCustomRowHeight() + 2;
	    
	    DNDIconProvider.drawGhostImage(jideTable.getTableScrollPane(), hp);	    
	}
	
	
	public void importFiles(JComponent dest, List<File> files) {
        EntityTreeNode node;
        Point p = this.lastDNDPoint;
        
        
        TreeTable tab = manager.getJIDETable().getTable1();
        
        // When there is a row under the last drag point and the destination is a SortableTable,
        // the files go to the recognizer with that row's path and node, and the selection context
        // is refreshed. Otherwise the view handles the file drop.
        if(tab.rowAtPoint(p) >= 0 && dest instanceof SortableTable) {
	        TreePath dropTarget = manager.getEntityModel().getPathToRoot(((RowWrapper)tab.getRowAt(tab.rowAtPoint(p))).getTreeNode()) ;
			node = (EntityTreeNode) dropTarget.getLastPathComponent();
	    	manager.getRecognizer().dropFile(dropTarget, node, files, p, dest);
	    	manager.getOrUpdateSelectionContext(true,true);
	    	
        } else {
        	this.getView().executeOnFileDrop(dest, files, p);
        }
        DNDIconProvider.setInDND(false);
	}		
		
	public void importString(JComponent c, String droppedText, Point dndPoint) {		    
	        EntityTreeNode node;
	        
	        TreeTable tab = manager.getJIDETable().getTable1();
	        
	        // The target is again the row under dndPoint.
	        if(tab.rowAtPoint(dndPoint) >= 0 && c instanceof SortableTable) {
		        // Unlike importFiles, this method does not refresh the selection context after the
		        // drop.
		        TreePath dropTarget = manager.getEntityModel().getPathToRoot(((RowWrapper)tab.getRowAt(tab.rowAtPoint(dndPoint))).getTreeNode()) ;
				node = (EntityTreeNode) dropTarget.getLastPathComponent();
				manager.getRecognizer().dropString(dropTarget, node, droppedText, dndPoint, c);
		    	
	        } else {
	        	this.getView().executeOnStringDrop(c, droppedText, dndPoint);
	        }
	        DNDIconProvider.setInDND(false);
		}
	
	
    /**
     * While the flag is raised, the selection listener ignores cell-selection changes.
     */
    public void dragEnter(DropTargetDragEvent event) {
		DNDIconProvider.setInDND(true);
	}	
    
    public void dropActionChanged(java.awt.dnd.DropTargetDragEvent dtde) {
	}
	
	@Override
	  public void drop(DropTargetDropEvent event) {
	    DNDIconProvider.setInDND(false);
	  }
	
	@Override
	  public void dragExit(DropTargetEvent event) {
	    DNDIconProvider.setInDND(false);
	  }

}
