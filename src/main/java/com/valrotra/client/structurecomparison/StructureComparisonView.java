/*
 * Shows two tree tables side by side and highlights how their rows differ, with a
 * ComparisonDiffPane holding both tables. configure reads the look settings and puts an empty pane
 * in place. show builds left and right ComparisonModels from ComparisonData, swaps in a new pane
 * on the Swing thread, and starts a background thread that waits for the diff before expanding the
 * trees. The diffPane field is shared by every method and changes only when a queued swap runs, so
 * queries may still see the old pane for a moment. configuration and browserConfig are set only by
 * show, and the popup and click handlers read them, so show must run before those handlers.
 */
package com.valrotra.client.structurecomparison;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.ContextMenu;
import com.valrotra.client.gui.tabletools.ComparisonTreeTableHeaderUI;
import com.valrotra.client.gui.views.AbstractSimpleView;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.ICategory;
import com.valrotra.client.plaf.IGuiManager;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.tools.IStructureComparisonConfiguration;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.model.MetaModel;
import com.valrotra.datamodel.result.StructureComparisonInfo;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.ListNode;
import com.jidesoft.diff.Difference;
import com.jidesoft.grid.Expandable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

import org.apache.log4j.Logger;

public class StructureComparisonView extends AbstractSimpleView implements IStructureComparisonView {
	private static Logger log= Logger.getLogger(StructureComparisonView.class);

	/**
	 * Casts every element to ComparisonNode, so any other element type throws ClassCastException;
	 * it is used only for the development-mode log in handlePopupMenu.
	 */
	private static final StringUtils.Formatter COMPARISON_NODE_FORMATTER= new StringUtils.Formatter() {
		@Override
		public String toString(Object element) {
			ComparisonNode node= (ComparisonNode)element;
			return node.getEntityHandle().getEntity().getDisplay();
		}
	};

	/**
	 * The pane currently shown; after configure it is replaced only inside the Swing-thread task
	 * queued by setDiffPane.
	 */
	private ComparisonDiffPane diffPane;
	/**
	 * A single listener instance is shared by both tables of every pane, which lets
	 * uninstallListeners remove exactly what installListeners added.
	 */
	private ComparisonTreeTableMouseListener mouseListener;

	/**
	 * Read in configure before the first createDiffPane and applied to each table in
	 * configureTable; later changes affect only panes created afterwards.
	 */
	private boolean drawLines;
	/**
	 * Null until show is called; handlePopupMenu reads the per-side popup nodes from it.
	 */
	private IStructureComparisonConfiguration configuration;
	/**
	 * Null until show is called; handleSingleClick uses its key's type and view to find the
	 * onclick configuration.
	 */
	private BrowserConfig browserConfig;
      /**
       * These three values are read in configure and passed into createDiffPane and
       * configureHeader, so they must be assigned before any pane is built.
       */
      private Color headerBackground;
      private Color headerForeground;
      private Boolean tableBorder;

	public StructureComparisonView(IView parent, String name) {
		super(parent, new ViewDescription("structurecomparison", name));
	}

	public StructureComparisonView(IView parent, ViewDescription description) {
		super(parent, description);
	}

	@Override
	public void configure(CfgNode node) throws CfgException {
		super.configure(node);
		// Outline views get no pane, so diffPane and mouseListener stay null; dismiss and the
		// listener helpers check for null.
		if (isOutline())
			return;

          // Must run before createDiffPane on the next lines, which passes headerBackground and
          // tableBorder to the pane constructor.
          headerBackground= GuiGetter.getColor(this, getLocal(), "tableheader-background");
          headerForeground= GuiGetter.getColor(this, getLocal(), "tableheader-foreground");
          tableBorder = GuiGetter.getBoolean(this, getLocal(), "structurecomparison-border");
		// The application-wide setting, default true, is only the fallback; a drawLines attribute
		// on the node overrides it.
		boolean defaultDrawLines= Application.instance().getBooleanSetting("browser-default-drawlines", true);
		drawLines= Getter.getBooleanAttribute(node, "drawLines", defaultDrawLines);

		// This first empty pane is added directly rather than through setDiffPane, and
		// mouseListener is created after it, so no mouse listener is installed on it.
		diffPane= createDiffPane(new ComparisonModel(), new ComparisonModel());
		mouseListener= new ComparisonTreeTableMouseListener();

		getContent().add(diffPane, BorderLayout.CENTER);
	}

	/**
	 * Adds the shared listener to each table that exists; a null pane or a null table is skipped.
	 */
	protected void installListeners(ComparisonDiffPane diffPane) {
		if (diffPane == null)
			return;

		ComparisonTreeTable leftTreeTable= diffPane.getLeftTreeTable();
		if (leftTreeTable != null)
			leftTreeTable.addMouseListener(mouseListener);

		ComparisonTreeTable rightTreeTable= diffPane.getRightTreeTable();
		if (rightTreeTable != null)
			rightTreeTable.addMouseListener(mouseListener);
	}

	/**
	 * Mirrors installListeners; removing a listener that was never added is a no-op in AWT, so it
	 * is harmless on the initial pane.
	 */
	protected void uninstallListeners(ComparisonDiffPane diffPane) {
		if (diffPane == null)
			return;

		ComparisonTreeTable leftTreeTable= diffPane.getLeftTreeTable();
		if (leftTreeTable != null)
			leftTreeTable.removeMouseListener(mouseListener);

		ComparisonTreeTable rightTreeTable= diffPane.getRightTreeTable();
		if (rightTreeTable != null)
			rightTreeTable.removeMouseListener(mouseListener);
	}

	@Override
	public void dismiss() {
		// Listeners come off before the pane is dismissed, and the superclass is dismissed last.
		uninstallListeners(diffPane);
		if (diffPane != null)
			diffPane.dismiss();
		super.dismiss();
	}

	/**
	 * Builds and styles a pane but does not show it; callers either add it directly (configure) or
	 * hand it to setDiffPane.
	 */
	protected ComparisonDiffPane createDiffPane(ComparisonModel leftModel, ComparisonModel rightModel) {
              ComparisonDiffPane pane= new ComparisonDiffPane(this, leftModel, rightModel, headerBackground, tableBorder);

		Font contentFont= GuiGetter.getFont(this, getLocal(), "structurecomparison-font");
		GuiGetter.getFont(this, getLocal(), "structurecomparison-header-font");

		pane.configureMarginAreas(contentFont);

		ComparisonTreeTable leftTreeTable= pane.getLeftTreeTable();
		if (leftTreeTable != null)
			configureTable(leftTreeTable, true, contentFont);

		ComparisonTreeTable rightTreeTable= pane.getRightTreeTable();
		if (rightTreeTable != null)
			configureTable(rightTreeTable, false, contentFont);

		// Adds 3 pixels of empty padding on the left and right only.
		pane.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));

		// Only the pane's direct JPanel children are changed: each gets zero preferred size and no
		// border.
		Component[] components= pane.getComponents();
		for (Component component: components) {
			if (component instanceof JPanel) {
				component.setPreferredSize(new Dimension(0, 0));
				((JPanel)component).setBorder(BorderFactory.createEmptyBorder());
			}
		}

		// Colors are applied last, because the traversal reaches only components that already
		// exist in the pane.
		configureColors(pane);

		return pane;
	}

	/**
	 * Row height is the font size plus 4, with a floor of 16: a 10-point font gives 16, a 14-point
	 * font gives 18. With AUTO_RESIZE_OFF, columns keep their own widths instead of being fitted
	 * to the viewport.
	 */
	protected void configureTable(ComparisonTreeTable table, boolean isLeft, Font font) {
		configureHeader(table, isLeft);
		table.setShowTreeLines(drawLines);
		table.setBorder(BorderFactory.createEmptyBorder());
		table.setFillsViewportWithStripe(false);
		table.setFillsViewportHeight(false);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setRowHeight(Math.max(font.getSize() + 4, 16));
	}

	/**
	 * Each call creates a fresh renderer, header UI and hover listener, so left and right headers
	 * share none of these objects.
	 */
	protected void configureHeader(ComparisonTreeTable table, boolean isLeft) {
		StructureComparisonView view= this;
		ILocal local= getLocal();
		Color headerHighlightBackground= GuiGetter.getColor(view, local, "tableheader-highlightbackground");
		boolean minimalTableHeader= GuiGetter.getBoolean(view, local, "treetable-minimal-header");
		boolean minimalTableHeaderWithGradient= GuiGetter.getBoolean(view, local, "treetable-with-gradient");
		boolean calculateHeaderHighlightBackground= GuiGetter.getBoolean(view, local, "treetable-calculate-header-highlightbackground");

		JTableHeader tableHeader= table.getTableHeader();
		// The "tableheader" category colors are set first; the custom header UI installed below
		// then receives explicit background, foreground and highlight colors.
		ComponentFactory.configureColors(tableHeader, getManager(), this, getLocal(), getManager().getCategory("tableheader"));

		tableHeader.setDefaultRenderer(new ComparisonTreeTableHeaderCellRenderer(this, getLocal()));
              tableHeader.setUI(new ComparisonTreeTableHeaderUI(headerBackground, headerForeground, headerHighlightBackground,
                                                                minimalTableHeader,
                                                                minimalTableHeaderWithGradient,
                                                                calculateHeaderHighlightBackground));
		// One listener object handles both enter/exit and motion events, so it is registered
		// twice.
		ComparisonTreeTableHeaderListener listener= new ComparisonTreeTableHeaderListener(table);
		tableHeader.addMouseListener(listener);
		tableHeader.addMouseMotionListener(listener);
	}

	/**
	 * Keeps the hovered column index in the header's "columnUnderMouse" client property and
	 * repaints the header each time it changes.
	 */
	private static class ComparisonTreeTableHeaderListener extends MouseAdapter {
		private ComparisonTreeTable treeTable;

		public ComparisonTreeTableHeaderListener(ComparisonTreeTable treeTable) {
			this.treeTable= treeTable;
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			// getColumnIndexAtX returns -1 when the x position lies past the last column, so -1
			// may be stored here.
			treeTable.getTableHeader().putClientProperty("columnUnderMouse", getColumnIndex(e));
			treeTable.getTableHeader().invalidate();
			treeTable.getTableHeader().revalidate();
			treeTable.getTableHeader().repaint();
		}

		@Override
		public void mouseExited(MouseEvent e) {
			// Storing null removes the property, so no column counts as hovered once the mouse
			// leaves.
			treeTable.getTableHeader().putClientProperty("columnUnderMouse", null);
			treeTable.getTableHeader().invalidate();
			treeTable.getTableHeader().revalidate();
			treeTable.getTableHeader().repaint();
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			super.mouseMoved(e);
			int originalIndex= -1;
			int columnIndex= -1;

			Object columnUnderMouse= treeTable.getTableHeader().getClientProperty("columnUnderMouse");
			originalIndex= columnUnderMouse instanceof Integer? (Integer)columnUnderMouse: -1;
			columnIndex= getColumnIndex(e);
			treeTable.getTableHeader().putClientProperty("columnUnderMouse", columnIndex);
			treeTable.getTableHeader().invalidate();
			treeTable.getTableHeader().revalidate();
			treeTable.getTableHeader().repaint();
		}

		private int getColumnIndex(MouseEvent e) {
			JTableHeader header= treeTable.getTableHeader();
			return header.getColumnModel().getColumnIndexAtX(e.getX());
		}
	}

	/**
	 * Swaps in a pane with two empty models; as with any setDiffPane call, the swap happens later
	 * on the Swing thread.
	 */
	@Override
	public void clear() {
		setDiffPane(createDiffPane(new ComparisonModel(), new ComparisonModel()));
	}

	@Override
	public void show(IStructureComparisonConfiguration config, Relation relation, BrowserConfig browserConfig) {
		this.configuration= config;
		this.browserConfig= browserConfig;

		// The relation is turned into one root per side, and both models share the same
		// ComparisonData config.
		ComparisonData data= new ComparisonData(this, relation, browserConfig);
		ComparisonModel leftModel= new ComparisonModel(data.getLeftRoot(), data.getConfig());
		ComparisonModel rightModel= new ComparisonModel(data.getRightRoot(), data.getConfig());
		// Held in a final local because the diffPane field still points to the old pane until the
		// queued swap runs.
		final ComparisonDiffPane newDiff= createDiffPane(leftModel, rightModel);
		setDiffPane(newDiff);

		// This task reads the diffPane field when it runs, so it expands the first row of
		// whichever pane is current at that moment.
		SwingThreadRunner.invokeLater(new Runnable() {
			@Override
			public void run() {
				diffPane.getLeftTreeTable().expandRow(0, true);
			}
		});

		// Both trees are fully expanded, then fully collapsed, then opened from the first row down
		// until the first changed child is visible.
		final Runnable runnable= new Runnable() {
			@Override
			public void run() {
				ComparisonDiffTools.expandOrCollapseCompleteTree(newDiff.getLeftTreeTable(), true);
				ComparisonDiffTools.expandOrCollapseCompleteTree(newDiff.getRightTreeTable(), true);

				ComparisonDiffTools.expandOrCollapseCompleteTree(newDiff.getLeftTreeTable(), false);
				ComparisonDiffTools.expandOrCollapseCompleteTree(newDiff.getRightTreeTable(), false);

				ComparisonDiffTools.expandFirstRowAndUntilFirstChangeInChildrenIsVisible(newDiff.getLeftTreeTable());
				ComparisonDiffTools.expandFirstRowAndUntilFirstChangeInChildrenIsVisible(newDiff.getRightTreeTable());
			}
		};

		// The diff is computed by newDiff.diff() inside the swap task, so this thread polls
		// getLastDiff every 100 ms, roughly 30 checks in 3000 ms. Interrupts are ignored and
		// polling continues. If no diff appears in time, the trees are left as they are and only a
		// debug line is logged.
		new Thread() {
			@Override
			public void run() {
				// poll for up to three seconds until the diff has been computed
				long millis= System.currentTimeMillis();
				do {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}

					Difference[] lastDiff= newDiff.getLastDiff();
					if (lastDiff != null) {
						// The expansion runs on the Swing thread because this poll runs on a plain
						// thread.
						SwingThreadRunner.invokeLater(runnable);
						log.debug("diff initialized");
						return;
					}
				} while (System.currentTimeMillis() - millis < 3000);
				log.debug("diff *not* initialized");
			}
		}.start();
	}

	/**
	 * Every component in the pane gets the "view" category colors and every scroll pane gets the
	 * custom scrollbar UI; then the three diff highlight colors are set.
	 */
	protected void configureColors(ComparisonDiffPane diffPane) {
		final IGuiManager manager= getManager();
		final ICategory category= manager.getCategory("view");
		final ILocal local= getLocal();

		GuiTools.traverse(diffPane, new GuiTools.IComponentTraversalCallback() {
			@Override @SuppressWarnings("synthetic-access")
			public void visit(Component c, StringUtils.Indent indent) {
				ComponentFactory.configureColors(c, manager, StructureComparisonView.this, local, category);
				if (c instanceof JScrollPane)
					ComponentFactory.setECSScrollbarUI((JScrollPane)c, StructureComparisonView.this, local);
			}
		});

		Color insertedColor= GuiGetter.getColor(this, local, "structurecomparison-diff-added-background");
		Color deletedColor= GuiGetter.getColor(this, local, "structurecomparison-diff-removed-background");
		Color changedColor= GuiGetter.getColor(this, local, "structurecomparison-diff-changed-background");

		diffPane.setInsertedColor(insertedColor);
		diffPane.setDeletedColor(deletedColor);
		diffPane.setChangedColor(changedColor);
	}

	/**
	 * Listeners are added to the new pane at once, but their removal from the replaced pane and the
	 * swap of the field and the component happen later on the Swing thread. Until that task runs,
	 * diffPane still refers to the old pane.
	 */
	protected void setDiffPane(final ComparisonDiffPane newDiff) {
		installListeners(newDiff);

		Runnable runnable= new Runnable() {
			@Override
			public void run() {
				final ComparisonDiffPane oldDiff= diffPane;
				uninstallListeners(oldDiff);
				// On the first swap after configure this removes the initial empty pane.
				getContent().remove(oldDiff);
				diffPane= newDiff;
				getContent().add(newDiff, BorderLayout.CENTER);
				// The diff is computed only after the new pane is in place; the polling thread in
				// show waits for this result.
				newDiff.diff();
				// The content tree has changed while on screen, so layout and painting must be
				// redone.
				getContent().invalidate();
				getContent().revalidate();
				getContent().repaint();
			}
		};
		SwingThreadRunner.invokeLater(runnable);
	}

	/**
	 * Returns one node per selected row, in the order the table reports the selected rows; with no
	 * selection the list is empty.
	 */
	private ArrayList<ComparisonNode> getSelectedNodes(ComparisonTreeTable source) {
		ArrayList<ComparisonNode> selectedNodes= new ArrayList<>(source.getSelectedRows().length);
		for (int selectedRow: source.getSelectedRows()) {
			selectedNodes.add(source.getRowAt(selectedRow));
		}
		return selectedNodes;
	}

	public void handleSingleClick(final ComparisonTreeTable source, final Point point) {
		int rowAtPoint= source.rowAtPoint(point);
		ComparisonNode hitNode= source.getRowAt(rowAtPoint);
		getSelectedNodes(source);

		// The selection holds only the clicked node, not the other selected rows.
		EntitySelection selection= new EntitySelection(hitNode.getEntityHandle());
		EntityType type= browserConfig.getKey().getType();
		String view= browserConfig.getKey().getView();
		// Looks up an "onclick" browser configuration for the same type and view that was passed
		// to show; with no configuration, or no commands for the current perspective, the click
		// does nothing.
		BrowserConfig onclickConfig= Application.instance().getTypeConfigurationLoader().getBrowserConfig(type, view, "onclick");
		if (onclickConfig == null)
			return;
		Command[] onClick= onclickConfig.getOnClick(Application.instance().getCurrentPerspectiveName());
		if (onClick == null)
			return;
		// Each command's parameter is given the selection in place before the commands run.
		for (Command command: onClick) {
			CommandParameter parameter= command.getParameter();
			parameter.setSourceHandles(selection);
		}
		executeCommands(onClick, null, "<onclick>");
	}

	public void handlePopupMenu(final ComparisonTreeTable source, final Point point) {
		final boolean leftSide= source.isLeft();
		int rowAtPoint= source.rowAtPoint(point);
		ComparisonNode hitNode= source.getRowAt(rowAtPoint);
		ArrayList<ComparisonNode> selectedNodes= getSelectedNodes(source);

		// In development mode the last diff and the hit and selected nodes are logged before the
		// menu is built.
		if (Application.isDevelopment()) {
			Difference[] diff= diffPane.getLastDiff();
			log.info("diff ::: \n" + StringUtils.getReadableList(diff, "\n"));

			String s= "Hit: " + COMPARISON_NODE_FORMATTER.toString(hitNode)
					+ ", Selected: " + StringUtils.getReadableList(selectedNodes, ", ", COMPARISON_NODE_FORMATTER);

			log.info("handlePopupMenu ::: " + (leftSide? "left": "right") + " ::: " + s);
		}

		// Every menu command is tagged with which side was clicked, so a command can tell the left
		// tree from the right.
		ContextMenu.ICustomizer customizer= new ContextMenu.ICustomizer() {
			@Override @SuppressWarnings("synthetic-access")
			public Command customize(Command command) {
				CommandParameter parameter= command.getParameter();
				parameter.setParameter("leftSide", leftSide);
				return command;
			}
		};
		// Walks the parent names the metamodel gives for the hit node's type; the first one with a
		// popup node for this side is used, so the order of that list decides precedence.
		Map<EntityType, CfgNode> popupNodes= configuration.getPopupNodes(leftSide);
		CfgNode popupNode= null;
		EntityType hitType= hitNode.getEntityHandle().getEntity().getType();
		String system= hitType.getSystem();
		MetaModel metaModel= ServerApi.getClient().getMetaModel(system);
		for (String parentName: metaModel.getAllParentNames(hitType.getType())) {
			CfgNode node= popupNodes.get(EntityType.getInstance(system, parentName));
			if (node != null) {
				popupNode= node;
				break;
			}
		}

		// Without a matching popup node no menu is shown, except in development mode, where the
		// menu still holds the inspect command.
		if (popupNode == null && !Application.isDevelopment())
			return;

		String perspectiveName= getPerspective().getPerspectiveName();
		EntitySelection selection= createSelection(hitNode, selectedNodes);
		Command[] staticCommands= new Command[0];
		final ContextMenu contextMenu= new ContextMenu(this, staticCommands, perspectiveName, selection, null, null, true, false, customizer);

		// The development-only InspectEntity command is added before the configured entries.
		if (Application.isDevelopment()) {
			CfgNode menuNode= new ListNode("popupmenu");
			ListNode inspectEntity= new ListNode("command", menuNode);
			inspectEntity.setAttribute("command", "InspectEntity");
			menuNode.addChild(inspectEntity);
			contextMenu.add(menuNode);
		}
		if (popupNode != null)
			contextMenu.add(popupNode);

		// The menu is shown at the click point relative to the source table, on the Swing thread.
		Runnable runnable= new Runnable() {
			@Override
			public void run() {
				contextMenu.show(source, point.x, point.y);
			}
		};
		SwingThreadRunner.invokeLater(runnable);
	}

	/**
	 * Handles follow the order of selectedNodes; the hit node's handle is passed separately and
	 * need not be among the selected nodes.
	 */
	protected EntitySelection createSelection(ComparisonNode hitNode, ArrayList<ComparisonNode> selectedNodes) {
		EntityHandle[] handles= new EntityHandle[selectedNodes.size()];
		for (int i= 0; i < selectedNodes.size(); i++) {
			ComparisonNode node= selectedNodes.get(i);
			handles[i]= node.getEntityHandle();
		}
		return new EntitySelection(handles, hitNode.getEntityHandle());
	}

	/**
	 * Finds the node's row and returns the first difference whose range contains it, bounds
	 * inclusive. The left side checks the deleted range and the right side the added range: with
	 * deletedStart 4 and deletedEnd 6, left rows 4, 5 and 6 match. Returns null before the diff
	 * has been computed.
	 */
	@Override
	public Difference getDifferenceForHandle(EntityHandle handle, boolean isLeft) {
		ComparisonTreeTable table= isLeft? diffPane.getLeftTreeTable(): diffPane.getRightTreeTable();
		if (table == null) {
			log.warn("Missing table");
			return null;
		}
		ComparisonNode node= table.getTreeTableModel().getNodeForHandle(handle);
		if (node == null) {
			log.warn("Node not found for handle");
			return null;
		}
		int rowIndex= table.getRowIndex(node);
		Difference[] lastDiff= diffPane.getLastDiff();
		if (lastDiff == null)
			return null;
		for (Difference difference: lastDiff) {
			int start= isLeft? difference.getDeletedStart(): difference.getAddedStart();
			int end= isLeft? difference.getDeletedEnd(): difference.getAddedEnd();
			if (rowIndex >= start && rowIndex <= end)
				return difference;
		}
		log.info("rowIndex = " + rowIndex);
		return null;
	}

	@Override
	public StructureComparisonInfo getInfoForHandle(EntityHandle handle, boolean isLeft) {
		ComparisonTreeTable table= isLeft? diffPane.getLeftTreeTable(): diffPane.getRightTreeTable();
		if (table == null) {
			log.warn("Missing table");
			return null;
		}
		ComparisonNode node= table.getTreeTableModel().getNodeForHandle(handle);
		if (node == null) {
			log.warn("Node not found for handle");
			return null;
		}
		return node.getInfo();
	}

	@Override
	public boolean isTopLevel(EntityHandle handle, boolean isLeft) {
		ComparisonTreeTable table= isLeft? diffPane.getLeftTreeTable(): diffPane.getRightTreeTable();
		if (table == null) {
			log.warn("Missing table");
			return false;
		}
		ComparisonNode node= table.getTreeTableModel().getNodeForHandle(handle);
		if (node == null) {
			log.warn("Node not found for handle");
			return false;
		}
		return node.getParent() != null && node.getParent().equals(table.getTreeTableModel().getRoot());
	}

	@Override
	public EntityHandle getParentForHandle(EntityHandle handle, boolean isLeft) {
		ComparisonTreeTable table= isLeft? diffPane.getLeftTreeTable(): diffPane.getRightTreeTable();
		if (table == null) {
			log.warn("Missing table");
			return null;
		}
		ComparisonNode node= table.getTreeTableModel().getNodeForHandle(handle);
		if (node == null) {
			log.warn("Node not found for handle");
			return null;
		}
		Expandable parent= node.getParent();
		if (parent instanceof ComparisonNode)
			return ((ComparisonNode)parent).getEntityHandle();
		else {
			log.warn("Parent is no ComparisonNode");
			return null;
		}
	}

	@Override
	public EntityHandle getOtherSideForHandle(EntityHandle handle, boolean isLeft) {
		ComparisonTreeTable table= isLeft? diffPane.getLeftTreeTable(): diffPane.getRightTreeTable();
		if (table == null) {
			log.warn("Missing table");
			return null;
		}
		final ComparisonNode node= table.getTreeTableModel().getNodeForHandle(handle);
		if (node == null) {
			log.warn("Node not found for handle");
			return null;
		}
		int rowIndex= table.getRowIndex(node);

		// This repeats the table and node lookup inside getDifferenceForHandle; a null difference
		// means the row is not in any changed range.
		Difference difference= getDifferenceForHandle(handle, isLeft);
		if (difference != null) {
			int start2= isLeft? difference.getAddedStart(): difference.getDeletedStart();
			int end2= isLeft? difference.getAddedEnd(): difference.getDeletedEnd();
			if (start2 == -1 || end2 == -1) { // new or removed
				log.warn("Matching row not found for node");
				return null;
			}
		}

		// -1 from the pane means no row on the other side corresponds to this one.
		int rowIndex2= diffPane.getMatchingRow(rowIndex, isLeft);
		if (rowIndex2 == -1) {
			log.warn("Matching row not found for node");
			return null;
		}

		ComparisonTreeTable table2= isLeft? diffPane.getRightTreeTable(): diffPane.getLeftTreeTable();
		ComparisonNode node2= table2.getRowAt(rowIndex2);
		if (node2 == null) {
			log.warn("Matching node not found for handle");
			return null;
		}
		return node2.getEntityHandle();
	}
}
