/*
 * Draws each tree node from its attributes: a style range for the selection underline and the
 * history trail, the label size, a translated label, an icon with an open variant and fallbacks,
 * and a translated tooltip. The tree's selection path, not the selected flag, decides the
 * underline, and the parent's history pointer decides italic or bold italic. Default icons come
 * from Tree's constructor through the two setters.
 */
package com.valrotra.client.treeview;

import com.valrotra.client.Application;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.swing.StyleRange;
import com.jidesoft.tree.StyledTreeCellRenderer;

import java.awt.Component;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

public class TreeCellRenderer extends StyledTreeCellRenderer {

	private static Logger log = Logger.getLogger(TreeCellRenderer.class);

	private String defaultIconPath;
	private String defaultOpenIconPath;

    @Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {

		// selected and hasFocus are passed as false so the base renderer draws no selection
		// background; selection shows only through the underline set below.
		super.getTreeCellRendererComponent(tree, value, false, expanded, leaf, row, false);

		TreeNode treeNode = (TreeNode) value;
        int style = 0;
        int font = Font.PLAIN;
        int size = 11;

        TreePath selectionPath = tree.getSelectionPath();
        
        // underline the selected node
        if (selectionPath != null && value.equals(selectionPath.getLastPathComponent())) 
        	style = 8;
        
        // A node is italic when its parent's history points at an entity with the same id, and
        // bold italic when the trail ends here because it has no history child of its own.
        // Example: with the trail A→B→C, B is italic and C bold italic.
        if (
        		// is there a parent
        		treeNode.getParent() != null &&
        		// does the parent have a history path
        		((TreeNode) treeNode.getParent()).getHistory() != null &&
        		// is the parent's history child the current node
        		((TreeNode) treeNode.getParent()).getHistory().getEntity().equalsId(treeNode.getEntity())) {
        	font = Font.ITALIC;
        	// the history path ends at the current node
              if (treeNode.getHistory() == null)
        		font = Font.BOLD + Font.ITALIC;
        }

        addStyleRange(new StyleRange(font, style));
        
        // Labelsize must be an integer string; "14" gives a 14-point font, and without the
        // attribute the size stays 11.
        if (treeNode.hasAttribute("Labelsize"))
            size = Integer.parseInt((String) treeNode.getAttribute("Labelsize").getValue());
        
        setFont(getFont().deriveFont(new Float(size).floatValue()));
        
        String label = null;

		// The Display attribute overrides the label; without it the user object is used and must
		// then be a String.
		if (treeNode.hasAttribute("Display")) {
            label = (String) treeNode.getAttribute("Display").getValue();
        }
		
		// fallback
		if (label == null) {
        	label = (String)treeNode.getUserObject();
        }
		
		setText(Translations.get(label));
        
		String relativIconPath = null;

		// set icon
		if (treeNode.hasAttribute("Icon")) {
		    // Openicon replaces Icon only while the node is expanded and only when Icon is
		    // present.
		    relativIconPath = (String) treeNode.getAttribute("Icon").getValue();
		    
		    if (expanded) 
		        if (treeNode.hasAttribute("Openicon")) {
		            relativIconPath = (String) treeNode.getAttribute("Openicon").getValue();
		        
		        }
		    
		}
		
		// set default icon
		if (relativIconPath == null && defaultIconPath != null) {
			relativIconPath = defaultIconPath;
			if (expanded) {
				if (defaultOpenIconPath != null) {
					relativIconPath = defaultOpenIconPath;
				}
			}
		}
		
		if (relativIconPath != null) {
		    // The icon path is resolved through the translator's resource loader; when no path is
		    // found, setIcon is not called here.
		    ImageIcon icon = Translations.getTranslator().getResourceLoader().loadImageIcon(relativIconPath, tree.getFont());
        	setIcon(icon);
		}
        
        String tooltip = null;
        if(treeNode.hasAttribute("Tooltip"))
        	tooltip = (String)treeNode.getAttribute("Tooltip").getValue();

        // In development mode the tooltip is extended with relation, browser view, view and
        // history details.
        if (Application.isDevelopment()) {
        	tooltip = "Tooltip= " + tooltip + 
        	", relationname= " + treeNode.getRelation().getRelationName() + 
        	", browserview= " + treeNode.getRelation().getTableName() +
        	", view= " + treeNode.getEntityHandle().getEntityView() +
        	", history= " + ((TreeNode) treeNode.getEntityHandle().getViewObject()).getHistory();
        }

		ComponentFactory.setToolTip(Translations.get(tooltip), this);

		return this;
		
	}

    /**
     * @param relativIconPath
     *            The defaultIconPath to set.
     */
    public void setDefaultIcon(String relativIconPath) {
        this.defaultIconPath = relativIconPath;
    }

    /**
     * @param relativIconPath
     *            The defaultOpenIconPath to set.
     */
    public void setDefaultOpenIcon(String relativIconPath) {
        this.defaultOpenIconPath = relativIconPath;
    }

}
