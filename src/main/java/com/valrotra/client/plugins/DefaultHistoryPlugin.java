/*
 * Default history plugin that supplies no history of its own: getHistory and the styling hooks
 * return null or false, getHistoryStructure wraps each given entity in a relation whose first
 * constructor argument is null, and isShowStructured reads the showStructured command parameter
 * with true as fallback. getIcon composes corner-annotated icons and caches them in a static map
 * shared by all instances.
 */
package com.valrotra.client.plugins;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandKey;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.result.EntityListResult;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgNode;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Base class for history plugins. The base plugin simply returns a
 * flat history structure. The command parameter showStructured
 * (default true) is read by {@link #isShowStructured(Command)}.
 *
 */
public class DefaultHistoryPlugin implements IHistory
{
	public static final String SHOW_STRUCTURED_PARAMETER = "showStructured";

	@Override
	public void configure(CfgNode node, CommandKey copy)
	{
		// NOP
	}

	/* (non-Javadoc)
	 * @see com.valrotra.client.plugins.IHistory#getHistory(com.valrotra.client.kernel.Command)
	 */
	@Override
	public EntityListResult getHistory(Command command) throws CommandException
	{
		// A null result means no history entries are fetched here.
		return null;
	}

	protected boolean isShowStructured(Command command)
	{
		return command.getParameter().getBooleanParameter(SHOW_STRUCTURED_PARAMETER, true);
	}

	/* (non-Javadoc)
	 * @see com.valrotra.client.plugins.IHistory#getHistoryStructure(com.valrotra.client.kernel.Command, com.valrotra.datamodel.Entity[])
	 */
	@Override
	public Relation[] getHistoryStructure(Command command, Entity[] entities)
	{
		// Ignores the command and the showStructured setting; a null array yields an empty result.
		return getFlatHistory(entities);
	}

	/* (non-Javadoc)
	 * @see com.valrotra.client.plugins.IHistory#getExtraTitleComponent(com.valrotra.client.kernel.Command, com.valrotra.client.kernel.EntityHandle, boolean)
	 */
	@Override
	public JComponent getExtraTitleComponent(Command command, EntityHandle handle, boolean preview)
	{
		return null;
	}

	@Override
	public Color getPanelBackground(Command command, EntityHandle handle, boolean preview)
	{
		return null;
	}

	@Override
	public Icon getTitleComponentIcon(Command command, EntityHandle handle, boolean preview)
	{
		return null;
	}

	@Override
	public Boolean isInitiallyCollapsed(Command command, EntityHandle handle, boolean preview)
	{
		return null;
	}

	@Override
	public boolean isStyled(Command command)
	{
		return false;
	}

	/**
	 * Keeps input order: entity i becomes relation i, so three entities give three relations, each
	 * with null as first argument.
	 */
	public static Relation[] getFlatHistory(Entity[] entities)
	{
		if(entities==null) {
            return new Relation[0];
        }
		Relation[] relations = new Relation[entities.length];
		for(int i=0;i<entities.length;i++) {
            relations[i] = new Relation(null, entities[i]);
        }
		return relations;
	}
	/**
	 * Same as the entity variant but takes each handle's entity, so every array element must be
	 * non-null.
	 */
	public static Relation[] getFlatHistory(EntityHandle[] handles)
	{
		if(handles==null) {
            return new Relation[0];
        }
		Relation[] relations = new Relation[handles.length];
		for(int i=0;i<handles.length;i++) {
            relations[i] = new Relation(null, handles[i].getEntity());
        }
		return relations;
	}

	/**
	 * Static cache keyed by size and both image names; the shown code adds entries and never
	 * removes them.
	 */
	private static HashMap<String,ImageIcon> icons = new HashMap<String,ImageIcon>();

	// Builds (and caches) a transparent icon of the given size with the left and
	// right images drawn at its bottom corners.
	public ImageIcon getIcon(int width, int height, String left, String right) {
		// Example: width 16, height 16, left "a.png", right "b.png" gives the key
		// "16x16|a.png|b.png"; a null name appears as "null".
		String key = width + "x" + height + "|" + left + "|" + right;
		if(icons.containsKey(key)) {
			return icons.get(key);
		} else {
			// Starts from a fully transparent ARGB canvas of the requested size.
			ImageIcon icon = new ImageIcon(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
			ImageIcon leftIcon = ResourceLoader.getInstance().loadImageIcon(left);
			ImageIcon rightIcon = ResourceLoader.getInstance().loadImageIcon(right);
			if(leftIcon != null) {
				int w = leftIcon.getIconWidth();
				int h = leftIcon.getIconHeight();
				// Places the left image flush with the bottom-left corner: a 16-high canvas and an
				// 8x8 image give origin (0, 8).
				icon = GuiTools.createAnnotatedIcon(icon, leftIcon, new Point(0, height - h), new Point(w, h));
			}
			if(rightIcon != null) {
				int w = rightIcon.getIconWidth();
				int h = rightIcon.getIconHeight();
				// Places the right image flush with the bottom-right corner: a 16x16 canvas and an
				// 8x8 image give origin (8, 8).
				icon = GuiTools.createAnnotatedIcon(icon, rightIcon, new Point(width - w, height - h), new Point(w, h));
			}
			// The icon is cached even when neither image loaded, so a missing resource is not
			// looked up again for the same key.
			icons.put(key, icon);
			return icon;
		}
	}

}
