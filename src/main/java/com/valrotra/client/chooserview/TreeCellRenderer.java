/*
 * Renders tree nodes that hold CfgNode group configs or Commands, giving each a translated label,
 * an icon and a JIDE style range. Group rows show their display and icon attributes. Command rows
 * are bold, grey when the command is unavailable, and use the command's own icon. Other values
 * fall back to their toString.
 */
package com.valrotra.client.chooserview;

import com.valrotra.client.kernel.Command;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.swing.StyleRange;
import com.jidesoft.tree.StyledTreeCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.log4j.Logger;

/**
 * The Class TreeCellRenderer is a renderer to display config nodes and commands
 * in a {@link JTree}.
 */
public class TreeCellRenderer extends StyledTreeCellRenderer
{	
	/** The log. */
	private static Logger log = Logger.getLogger(TreeCellRenderer.class);
	
	/* (non-Javadoc)
	 * @see com.jidesoft.tree.StyledTreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree, java.lang.Object, boolean, boolean, boolean, int, boolean)
	 */
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) 
	{
        // The base renderer is called with selected and hasFocus forced to false, so the look of a
        // selected row comes only from the style range added below.
        super.getTreeCellRendererComponent(tree, value, false, expanded, leaf, row, false);
        
        int style = Font.PLAIN;
        int font = Font.PLAIN;
        int size = 11;
        String valueString;
        Icon icon = null;
        
        if (value instanceof DefaultMutableTreeNode)
        {
        	value = ((DefaultMutableTreeNode)value).getUserObject();
        }
        // This is the default text for values that are neither CfgNode nor Command, such as the
        // invisible "root" string.
        valueString = value.toString();
        
		if (value instanceof CfgNode)
		{
			CfgNode node = (CfgNode)value;
			valueString = Translations.get(node.getAttribute("display"));
			String attribute = node.getAttribute("icon");
			icon = ResourceLoader.getInstance().loadImageIcon(attribute, tree.getFont());
		}
		else if (value instanceof Command)
		{
			Command command = (Command)value;
			valueString = command.getConfiguration().getDisplay();
			this.setForeground(command.isAvailable() ? Color.BLACK : Color.GRAY);
			icon = command.getConfiguration().getIcon(tree.getFont());
			font = Font.BOLD;
		}
		else
		{
			icon = null;
		}
		
		if (selected)
		{
			// additional style used to mark the selected row
			style = 8;
		}
		
		this.addStyleRange(new StyleRange(font, style));
		// Every label, including the toString fallback, passes through Translations.get.
		this.setText(Translations.get(valueString));
		this.setIcon(icon);
		return this;
    }                                 
}
