/*
 * Renders cells of a structure comparison tree table, restyling each cell from the
 * StructureComparisonInfo attached to it: foreground by comparison detail, strike-through for
 * removed rows, bold for changed attributes and italic for collapsed rows that hide a change. The
 * constructor reads all styles from view settings once. Each rendering hook (color, font, cell
 * text, tooltip, icon) first lets AttributeCellRenderer do its work and then overrides selected
 * aspects. isChangedAttribute decides whether an attribute counts as changed, either from the
 * info's precomputed changed-key lists or by comparing the two sides' values as text. The
 * externally set leftSideNewer flag decides the order of the two values shown in a changed cell.
 */
package com.valrotra.client.simpletree;

import com.valrotra.client.Application;
import com.valrotra.client.gui.dialog.AttributeValueConverter;
import com.valrotra.client.gui.tools.StructureComparisonTools;
import com.valrotra.client.gui.treetable.EntityTreeNode;
import com.valrotra.client.gui.treetable.TableCellValue;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.StructureComparisonDetail;
import com.valrotra.datamodel.result.StructureComparisonInfo;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.translator.Translations;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class StructureComparisonRenderer extends AttributeCellRenderer implements IStructureComparisonAttributeCellRenderer {
	/**
	 * Every style starts as the plain table foreground or switched off. The constructor replaces
	 * all of them except identicalColor, so identical rows that hide no collapsed change keep
	 * JIDETable.foreground.
	 */
	protected Color identicalColor= JIDETable.foreground;
	protected Color noInfoColor=JIDETable.foreground;
	
	protected Color addedColor=JIDETable.foreground;
	
	protected Color removedColor=JIDETable.foreground;
	protected boolean removedStrikeThrough=false;
	
	protected Color changedColor=JIDETable.foreground;
	
	protected boolean changedAttributesBold=false;
	protected boolean changedAttributesBothValues=false;
	protected String changedAttributesBothValuesSeparator="";
	
	protected Color collapsedChangeBelowColor=JIDETable.foreground;
	protected boolean collapsedChangeBelowItalic=false;
	
	protected boolean checkAllAttributesForChange=false;
	protected boolean showChangesInTooltip=true;
	
	protected String changedTypeIndicator="";
	protected boolean indicateChangedType=false;
	
	/**
	 * Set only through setLeftSideNewer. When true, the cell text lists the right side's value
	 * first and the left side's value second.
	 */
	protected boolean leftSideNewer=false; 
	
	public StructureComparisonRenderer(IView parentView, Boolean rowHighlightingEnabled, JIDETableManager man, Boolean withIcon, SelectionContext contextSelection, JIDETable jideTable, Boolean displayGhostSelection) {
		super(parentView, rowHighlightingEnabled, man, withIcon, contextSelection, jideTable, displayGhostSelection);
		
		ILocal local = parentView.getLocal();
		
		addedColor   =GuiGetter.getColor(parentView, local, "structurecomparison-added-foreground");
		removedColor =GuiGetter.getColor(parentView, local, "structurecomparison-removed-foreground");
		changedColor =GuiGetter.getColor(parentView, local, "structurecomparison-changed-foreground");
		noInfoColor=GuiGetter.getColor(parentView, local, "structurecomparison-noinfo-foreground");
		removedStrikeThrough=GuiGetter.getBoolean(parentView, local, "structurecomparison-removed-strikethrough");

		changedAttributesBold=GuiGetter.getBoolean(parentView, local, "structurecomparison-changed-attributes-bold");
		changedAttributesBothValues=GuiGetter.getBoolean(parentView, local, "structurecomparison-changed-attributes-bothvalues");
		changedAttributesBothValuesSeparator=GuiGetter.getString(parentView, local, "structurecomparison-changed-attributes-bothvalues-separator");
		
		collapsedChangeBelowItalic=GuiGetter.getBoolean(parentView, local, "structurecomparison-collapsed-changebelow-italic");
		checkAllAttributesForChange=GuiGetter.getBoolean(parentView, local, "structurecomparison-check-all-attributes-for-change");
		showChangesInTooltip=GuiGetter.getBoolean(parentView, local, "structurecomparison-show-changes-in-tooltip");
		
		collapsedChangeBelowColor  =GuiGetter.getColor(parentView, local, "structurecomparison-collapsed-changebelow-foreground");
		changedTypeIndicator = GuiGetter.getString(parentView, local, "structurecomparison-changedtype-indicator");
		// Any non-blank indicator string turns on the type-change icon overlay in scaleIcon. A
		// blank or whitespace-only value leaves the overlay off.
		indicateChangedType = !changedTypeIndicator.trim().isEmpty();
	}

	/**
	 * Asks the shared table whether this cell's entity row is expanded. The answer drives the
	 * collapsed-with-change-below styling.
	 */
	private boolean isExpanded(final TableCellValue cellValue) {
		return manager.getJIDETable().isExpanded(cellValue.getNode().getEntityHandle());
	}

	@Override
	protected String getToolTipText(TableCellValue cellValue, int rowIndex, int columnIndex) {
		// Tooltips appear only when the application setting show-tooltip-in-browser is true. With
		// the default false, every tooltip is suppressed, the base renderer's included.
		if (!Application.instance().getBooleanSetting("show-tooltip-in-browser", false)) {
			return null;
		}
		// For a changed attribute, the tooltip shows the left value and then the right value, each
		// converted to text through the cell's attribute type. Relation attributes are read from
		// each side's relation entity, and all others from each side's right node.
		if (showChangesInTooltip && isChangedAttribute(cellValue,checkAllAttributesForChange)) {
			StructureComparisonInfo info = StructureComparisonTools.getInfo(cellValue);
			boolean isRelation = isRelation(cellValue);
			Entity leftEntity  = isRelation ? info.getLeft().getRelation() : info.getLeft().getRightNode();
			Entity rightEntity  = isRelation ? info.getRight().getRelation() : info.getRight().getRightNode();
			AttributeType type = cellValue.getType();
			AttributeKey key = getNormalizedAttributeKey(cellValue);
		    return Translations.get("structurecomparisonrenderer.changed.tooltip",
		    		getStringValue(leftEntity.getAttribute(key),type),
		    		getStringValue(rightEntity.getAttribute(key),type));
		}else {
			return super.getToolTipText(cellValue, rowIndex, columnIndex);
		}
	}

	@Override
	protected void configureFont(JComponent component,boolean hasFocus, boolean isRowSelected, TableCellValue cellValue, int rowIndex, int columnIndex, boolean cellEditable) {
		// The base font is set first. The code below only derives variants from
		// component.getFont(), so these styles stack on top of it.
		super.configureFont(component, hasFocus, isRowSelected, cellValue, rowIndex, columnIndex, cellEditable);
		StructureComparisonInfo info=StructureComparisonTools.getInfo(cellValue);
		// A cell without comparison info can still turn italic when its row is collapsed over a
		// changed subtree.
		if(info==null){
			setFontForChangeBelowIfRequired(component, cellValue, Font.ITALIC);
			return;
		}		
		// ADDED has no case here, so added rows keep the base font and never get the italic
		// change-below style.
		switch (info.getDetail()) {
		case REMOVED:
			if(removedStrikeThrough){
			    Font font = component.getFont();
			     
			    // deriveFont with an attribute map keeps the font's size and style and adds only
			    // the strike-through.
			    Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>();

			    // strike through
			    attributes.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);

			    // re-set the font.
			    Font strikeThroughFont = font.deriveFont(attributes);
			    component.setFont(strikeThroughFont);
			}
			break;
		case CHANGED:
			if(changedAttributesBold && isChangedAttribute(cellValue,checkAllAttributesForChange)){
				 component.setFont(component.getFont().deriveFont(Font.BOLD));
				 // BOLD|ITALIC is passed because deriveFont(int) replaces the whole style. Passing
				 // ITALIC alone would drop the bold that was just applied.
				 setFontForChangeBelowIfRequired(component, cellValue, Font.BOLD|Font.ITALIC);
			} else {
				setFontForChangeBelowIfRequired(component, cellValue, Font.ITALIC);
			}
			break;
		case IDENTICAL:
			setFontForChangeBelowIfRequired(component, cellValue, Font.ITALIC);
			break;
		}
	}

	/**
	 * The style is applied only when the setting is on and the row is collapsed with a change
	 * somewhere beneath it. Otherwise the font is left as it is.
	 */
	private void setFontForChangeBelowIfRequired(JComponent component, TableCellValue cellValue,int style) {
		if(collapsedChangeBelowItalic){
			if(isCollapsedWithChangeBelow(cellValue)){
				component.setFont(component.getFont().deriveFont(style));
			}
		}
	}


	/**
	 * isExpanded is checked first, so the child scan runs only for collapsed rows.
	 */
	private boolean isCollapsedWithChangeBelow(TableCellValue cellValue) {
		return  !isExpanded(cellValue) && hasChangeBelow(cellValue);
	}

	/**
	 * Only the node's direct children are checked here, each through
	 * StructureComparisonTools.hasChangeBelow. A node with no children returns false.
	 */
	private static boolean hasChangeBelow(TableCellValue cellValue) {
		EntityTreeNode node = cellValue.getNode();
		int childCount = node.getChildCount();
		for(int i=0;i<childCount;++i){
			if(StructureComparisonTools.hasChangeBelow((EntityTreeNode) node.getChildAt(i))){
				return true;
			}
		}
		return false;
	}

	@Override
	protected void configureColor(JComponent component,boolean hasFocus, boolean isRowSelected, TableCellValue cellValue, int rowIndex, int columnIndex, boolean cellEditable) {
		// This runs after the base coloring, so the foregrounds set here override whatever the
		// base renderer chose, including for selected rows.
		super.configureColor(component, hasFocus, isRowSelected, cellValue, rowIndex, columnIndex, cellEditable);
		StructureComparisonInfo info=StructureComparisonTools.getInfo(cellValue);
		if(info==null){
			// When noInfoColor is null, cells without comparison info keep the base foreground.
			if(noInfoColor!=null)
				component.setForeground(noInfoColor);
			return;
		}
		switch (info.getDetail()) {
		case REMOVED:
			component.setForeground(removedColor);
			break;
		case CHANGED:
			  component.setForeground(changedColor);
			  break;
		case ADDED:
			component.setForeground(addedColor);
			break;
		case IDENTICAL:
			// An identical row that is collapsed but hides a change gets collapsedChangeBelowColor
			// instead of identicalColor.
			component.setForeground(isCollapsedWithChangeBelow(cellValue) ? 
					collapsedChangeBelowColor : identicalColor);
			break;
		}
	}

	/**
	 * A missing attribute renders as the empty string. An attribute present on only one side
	 * therefore shows as blank and compares unequal to any non-empty value.
	 */
	private static String getStringValue(Attribute attribute, AttributeType type) {
		if(attribute==null) return "";
		return AttributeValueConverter.convertValueToString(attribute.getValue(),type);
   }

	/**
	 * Only CHANGED rows can have changed attributes. In check-all mode, values are compared as
	 * converted strings, so two values that differ but print the same count as unchanged, and a
	 * missing entity on either side gives false. Otherwise the key must appear in the info's
	 * precomputed list (the relation list for relation keys, the entity list for all others), and
	 * a null list gives false.
	 */
	private static boolean isChangedAttribute(TableCellValue cellValue, boolean checkAllAttributesForChange) {
		StructureComparisonInfo info = StructureComparisonTools.getInfo(cellValue);
		if(info!=null && info.getDetail() == StructureComparisonDetail.CHANGED){
			if(checkAllAttributesForChange == true){
				boolean isRelation = isRelation(cellValue);
				Entity leftEntity  = isRelation ? info.getLeft().getRelation() : info.getLeft().getRightNode();
				Entity rightEntity  = isRelation ? info.getRight().getRelation() : info.getRight().getRightNode();
				AttributeType type = cellValue.getType();
				AttributeKey key = getNormalizedAttributeKey(cellValue);
				return leftEntity!=null && rightEntity!=null && 
						!getStringValue(leftEntity.getAttribute(key),type).equals(
						 getStringValue(rightEntity.getAttribute(key),type));
			}else{
				boolean isRelation = isRelation(cellValue);
	            List<AttributeKey> changedAttributes=  isRelation ? info.getChangedRelationAttributes() :
		           info.getChangedAttributes();
	            return changedAttributes!=null && 
	        			  changedAttributes.contains(getNormalizedAttributeKey(cellValue));
			}
		}
		return false;
	}

	/**
	 * Relation attribute keys are mapped to their underlying relation attribute. That is the form
	 * used for lookups on relation entities and in the changed-relation list.
	 */
	private static AttributeKey getNormalizedAttributeKey(TableCellValue cellValue) {
		AttributeKey key = cellValue.getAttributeKey();
		return key.isRelationAttribute() ? key.getRelationAttribute() : key;
	}

	private static boolean isRelation(TableCellValue cellValue) {
		return cellValue.getAttributeKey().isRelationAttribute();
	}
	
	@Override
	protected String getTableCellStringValue(TableCellValue cellValue) {
		// Shows both sides' values joined by the configured separator. For example, with
		// leftSideNewer false and separator " -> ", a left value of 5 and a right value of 7
		// display as "5 -> 7". With the flag true, the same values display as "7 -> 5".
		if(changedAttributesBothValues && isChangedAttribute(cellValue,checkAllAttributesForChange)){
			StructureComparisonInfo info = StructureComparisonTools.getInfo(cellValue);
			boolean isRelation = isRelation(cellValue);
			Entity leftEntity  = isRelation ? info.getLeft().getRelation() : info.getLeft().getRightNode();
			Entity rightEntity  = isRelation ? info.getRight().getRelation() : info.getRight().getRightNode();
			AttributeType type = cellValue.getType();
			AttributeKey key = getNormalizedAttributeKey(cellValue);
			if (this.isLeftSideNewer())
				return getStringValue(rightEntity.getAttribute(key),type)
					  + changedAttributesBothValuesSeparator
					  + getStringValue(leftEntity.getAttribute(key),type);
			else
				return getStringValue(leftEntity.getAttribute(key),type)
					  + changedAttributesBothValuesSeparator
					  + getStringValue(rightEntity.getAttribute(key),type);

			
		} else{
			return super.getTableCellStringValue(cellValue);
		}
	}
	
	/**
	 * A type change is reported only when both sides' right nodes exist, their types belong to the
	 * same system and the types differ. Types from different systems do not count as a change, and
	 * missing info or a missing side gives false.
	 */
	protected boolean isChangedType(TableCellValue tableValue){
        StructureComparisonInfo info = StructureComparisonTools.getInfo(tableValue);
        if(info==null){
            return false;
        }
        //in both cases the resulting entity should have the correct type
        Entity leftEntity  = info.getLeft()!=null ? info.getLeft().getRightNode() : null;
        Entity rightEntity = info.getRight()!=null ? info.getRight().getRightNode() : null;
        if(leftEntity!=null && rightEntity!=null){
            EntityType leftEntityType = leftEntity.getType();
            EntityType rightEntityType = rightEntity.getType();
            if(!leftEntityType.getSystem().equals(rightEntityType.getSystem())){
                return false;
            }
            return !leftEntityType.equals(rightEntityType);
        }
        return false;
    }
	
	@Override
    protected ImageIcon scaleIcon(ImageIcon icon, int targetHeight, boolean hasFocus, boolean isRowSelected, TableCellValue cellValue, int rowIndex, int columnIndex, boolean cellEditable){
		// The overlay is built before delegating, so the base scaling applies to the combined
		// icon.
		if(indicateChangedType){
        	if(isChangedType(cellValue)){
        		icon = ResourceLoader.getInstance().loadAndCacheOverlayedIcon(changedTypeIndicator,icon,changedTypeIndicator,16);
        	}
        }
        return super.scaleIcon(icon,targetHeight,hasFocus,isRowSelected,cellValue,rowIndex,columnIndex,cellEditable);
    }

	

	@Override
	public boolean isLeftSideNewer() {
		return leftSideNewer;
	}

	@Override
	public void setLeftSideNewer(boolean leftSideNewer) {
		this.leftSideNewer = leftSideNewer;
	}
}
