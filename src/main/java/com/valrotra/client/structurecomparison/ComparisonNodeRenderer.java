/*
 * Renders comparison tree-table cells so that each row's colors and font show how the node
 * compares with the other side. The first render reads every color, flag and font from the view
 * that owns the table, and later calls reuse them. Each cell starts with the identical styling.
 * When the table is a ComparisonTreeTable, the row's node detail then overrides it with changed,
 * added or removed styling. Changed rows also look up the matching row in the opposite table to
 * make differing attribute cells bold. Collapsed rows with changes underneath can be marked in
 * italic.
 */
package com.valrotra.client.structurecomparison;

import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewUtils;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.result.StructureComparisonDetail;
import com.jidesoft.grid.ContextSensitiveCellRenderer;
import com.jidesoft.grid.EditorContext;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.apache.log4j.Logger;

class ComparisonNodeRenderer extends ContextSensitiveCellRenderer {
	private static Logger log = Logger.getLogger(ComparisonNodeRenderer.class);

	/**
	 * Context under which ComparisonTreeTable registers this renderer for ComparisonNode and
	 * String cells.
	 */
	public static final EditorContext CONTEXT = new EditorContext("ComparisonNode");

	/**
	 * Built-in colors and flags apply only until configureColorsAndFonts replaces them on the
	 * first render.
	 */
	protected Color collapsedChangeBelowForegroundColor = Color.decode("0x99CCFF");
	protected Color collapsedChangeBelowBackgroundColor = Color.WHITE;
	protected Color collapsedChangeBelowSelectionForegroundColor = Color.decode("0x99CCFF");
	protected Color collapsedChangeBelowSelectionBackgroundColor = Color.decode("0x0a246a");
	protected boolean collapsedChangeBelowItalic = false;

	protected Color identicalForegroundColor = Color.BLACK;
	protected Color identicalBackgroundColor = Color.WHITE;
	protected Color identicalSelectionForegroundColor = Color.WHITE;
	protected Color identicalSelectionBackgroundColor = Color.decode("0x0a246a");

	protected Color addedForegroundColor = Color.decode("0x00d55a");
	protected Color addedBackgroundColor = Color.decode("0xc4ffc4");
	protected Color addedSelectionForegroundColor = Color.decode("0x00d55a");
	protected Color addedSelectionBackgroundColor = Color.decode("0x0a246a");

	protected Color removedForegroundColor = Color.RED;
	protected Color removedBackgroundColor = Color.decode("0xc8c8c8");
	protected Color removedSelectionForegroundColor = Color.RED;
	protected Color removedSelectionBackgroundColor = Color.decode("0x0a246a");
	protected boolean removedStrikeThrough = false;

	protected Color changedForegroundColor = Color.BLUE;
	protected Color changedBackgroundColor = Color.decode("0xc4c4ff");
	protected Color changedSelectionForegroundColor = Color.decode("0x8080ff");
	protected Color changedSelectionBackgroundColor = Color.decode("0x0a246a");
	
	/**
	 * Starts as a default label font and is replaced by the configured comparison font.
	 */
	protected Font baseFont = new JLabel().getFont();

	/**
	 * Once set, no later table reloads the settings, so the view behind the first rendered table
	 * decides them for this instance.
	 */
	private boolean configured = false;
	
	/**
	 * Synchronized with the flag check so that concurrent first calls cannot load the settings
	 * twice or see them half loaded.
	 */
	private synchronized void configureColorsAndFonts(JTable table) {
		if (configured) return;
		
		IView parentView = ViewUtils.getView(table);
		ILocal local = parentView.getLocal();
		
		collapsedChangeBelowForegroundColor = GuiGetter.getColor(parentView, local, "structurecomparison-diff-collapsed-changebelow-foreground");
		collapsedChangeBelowBackgroundColor = GuiGetter.getColor(parentView, local, "structurecomparison-diff-collapsed-changebelow-background");
		collapsedChangeBelowSelectionForegroundColor = GuiGetter.getColor(parentView, local, "structurecomparison-diff-collapsed-changebelow-selectionforeground");
		collapsedChangeBelowSelectionBackgroundColor = GuiGetter.getColor(parentView, local, "structurecomparison-diff-collapsed-changebelow-selectionbackground");
		collapsedChangeBelowItalic = GuiGetter.getBoolean(parentView, local, "structurecomparison-diff-collapsed-changebelow-italic");
		
		identicalForegroundColor = GuiGetter.getColor(parentView, local, "structurecomparison-diff-identical-foreground");
		identicalBackgroundColor = GuiGetter.getColor(parentView, local, "structurecomparison-diff-identical-background");
		identicalSelectionForegroundColor = GuiGetter.getColor(parentView, local, "structurecomparison-diff-identical-selectionforeground");
		identicalSelectionBackgroundColor = GuiGetter.getColor(parentView, local, "structurecomparison-diff-identical-selectionbackground");

		addedForegroundColor = GuiGetter.getColor(parentView, local, "structurecomparison-diff-added-foreground");
		addedBackgroundColor = GuiGetter.getColor(parentView, local, "structurecomparison-diff-added-background");
		addedSelectionForegroundColor = GuiGetter.getColor(parentView, local, "structurecomparison-diff-added-selectionforeground");
		addedSelectionBackgroundColor = GuiGetter.getColor(parentView, local, "structurecomparison-diff-added-selectionbackground");

		removedForegroundColor = GuiGetter.getColor(parentView, local, "structurecomparison-diff-removed-foreground");
		removedBackgroundColor = GuiGetter.getColor(parentView, local, "structurecomparison-diff-removed-background");
		removedSelectionForegroundColor = GuiGetter.getColor(parentView, local, "structurecomparison-diff-removed-selectionforeground");
		removedSelectionBackgroundColor = GuiGetter.getColor(parentView, local, "structurecomparison-diff-removed-selectionbackground");
		removedStrikeThrough = GuiGetter.getBoolean(parentView, local, "structurecomparison-diff-removed-strikethrough");

		changedForegroundColor = GuiGetter.getColor(parentView, local, "structurecomparison-diff-changed-foreground");
		changedBackgroundColor = GuiGetter.getColor(parentView, local, "structurecomparison-diff-changed-background");
		changedSelectionForegroundColor = GuiGetter.getColor(parentView, local, "structurecomparison-diff-changed-selectionforeground");
		changedSelectionBackgroundColor = GuiGetter.getColor(parentView, local, "structurecomparison-diff-changed-selectionbackground");		
		
		baseFont = GuiGetter.getFont(parentView, local, "structurecomparison-font");
		// Set only after every value is read, so a failed lookup leaves the flag false and the
		// next render tries again.
		configured = true;
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		
		// Must run before any styling below, which reads the configured fields.
		configureColorsAndFonts(table);
		
		Component rendererComponent = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if(rendererComponent instanceof JLabel) {
			JLabel label = (JLabel) rendererComponent;
			if (value instanceof ComparisonNode) {
				ComparisonNode node = (ComparisonNode) value;
				// The icon is built from the label's current font, before baseFont is applied a
				// few lines later.
				label.setIcon(node.getIcon(label.getFont()));
			}
			else {
				label.setIcon(null);
			}
			// Identical styling is the baseline, which the detail branches below override for
			// other details.
			label.setForeground(isSelected ? identicalSelectionForegroundColor : identicalForegroundColor);
			label.setBackground(isSelected ? identicalSelectionBackgroundColor : identicalBackgroundColor);
			label.setFont(baseFont);
			
			if (table instanceof ComparisonTreeTable) {
				ComparisonTreeTable treeTable = (ComparisonTreeTable) table;
				ComparisonModel model = ((ComparisonTreeTable) table).getTreeTableModel();
				// The node comes from column 0 of the row rather than from value, so String cells
				// in other columns take their row's detail styling too.
				ComparisonNode node = (ComparisonNode) model.getValueAt(row, 0);
				StructureComparisonDetail detail = node.getInfo().getDetail();

				// CHANGED and IDENTICAL share the collapsed-change check below; CHANGED first gets
				// its own colors and bold check.
				if (detail==StructureComparisonDetail.CHANGED || detail==StructureComparisonDetail.IDENTICAL) {
					if (detail==StructureComparisonDetail.CHANGED) {
						label.setForeground(isSelected ? changedSelectionForegroundColor : changedForegroundColor);
						label.setBackground(isSelected ? changedSelectionBackgroundColor : changedBackgroundColor);
						ComparisonDiffPane diffPane = treeTable.getDiffPane();
						if (diffPane!=null) {
							// Fetches the opposite side's table; getMatchingRow maps this row to
							// its row there.
							ComparisonTreeTable otherTreeTable = diffPane.getComparisonTreeTable(!treeTable.isLeft());
							if (otherTreeTable!=null) {
								int otherRow = diffPane.getMatchingRow(row, treeTable.isLeft());
								Object otherValueObject = otherTreeTable.getTreeTableModel().getValueAt(otherRow, 0);
								if (otherValueObject instanceof ComparisonNode) {
									Object oneValue = node.getAttributeValueAt(column);
									Object otherValue = ((ComparisonNode)otherValueObject).getAttributeValueAt(column);
									// Only the cell in the rendered column turns bold, so in a
									// changed row just the attributes whose values differ between
									// the sides stand out.
									if (!Objects.equals(oneValue, otherValue)) {
										label.setFont(baseFont.deriveFont(Font.BOLD));
									}									
								}
								else {
									// The mapped row in the other table does not hold a
									// ComparisonNode, so no bold check is made.
									log.info("not a comparison node ::: "+otherValueObject);
								}
							}
						}
					}
					// Flags a collapsed node whose hidden subtree holds changes, so it stays
					// noticeable while folded.
					if (ComparisonDiffTools.isVisibleAndCollapsed(model, node) && ComparisonDiffTools.hasChangeBelow(node)) {
						if (collapsedChangeBelowItalic) {
							Font font = label.getFont();
							// deriveFont(int) replaces the whole style, so an already bold font
							// must ask for BOLD|ITALIC to stay bold.
							if (font.getStyle()==Font.BOLD) {
								label.setFont(font.deriveFont(Font.BOLD|Font.ITALIC));
							}
							else {
								label.setFont(font.deriveFont(Font.ITALIC));
							}
						}
						// A changed node keeps its changed colors; only an identical node takes
						// the collapsed-change colors.
						if (detail==StructureComparisonDetail.IDENTICAL) {
							label.setForeground(isSelected ? collapsedChangeBelowSelectionForegroundColor : collapsedChangeBelowForegroundColor);
							label.setBackground(isSelected ? collapsedChangeBelowSelectionBackgroundColor : collapsedChangeBelowBackgroundColor);
						}
					}
				}
				else if (detail==StructureComparisonDetail.ADDED) {
					label.setForeground(isSelected ? addedSelectionForegroundColor : addedForegroundColor);
					label.setBackground(isSelected ? addedSelectionBackgroundColor : addedBackgroundColor);
				}
				else {
					label.setForeground(isSelected ? removedSelectionForegroundColor : removedForegroundColor);
					label.setBackground(isSelected ? removedSelectionBackgroundColor : removedBackgroundColor);
					if (removedStrikeThrough) {
						Font font = label.getFont();
						Map<TextAttribute, Object> attributes = new HashMap<>();
						attributes.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
						// Deriving from an attribute map copies the current font and adds the
						// strike-through attribute to it.
						Font strikeThroughFont = font.deriveFont(attributes);
						label.setFont(strikeThroughFont);
					}
				}
			}
		}
		return rendererComponent;
	}

}
