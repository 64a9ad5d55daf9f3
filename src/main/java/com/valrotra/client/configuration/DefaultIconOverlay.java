/*
 * Adds a configured overlay icon on top of an entity's icon when the configured attribute
 * expression holds for that entity and its relation, and returns the icon unchanged otherwise.
 */
package com.valrotra.client.configuration;

import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.datamodel.expression.AttributeExpression;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;

import java.awt.Point;

import javax.swing.ImageIcon;

public class DefaultIconOverlay implements IOverlayProvider {
	private CfgNode node;
	private String icon;

	/**
	 * Must be called before annotateIcon, which reads the node and icon name stored here.
	 */
	@Override
	public void setCfgNode(CfgNode node) {
		this.node = node;
		this.icon = node.getAttribute("icon");
	}

	@Override
	public ImageIcon annotateIcon(ImageIcon i, EntityHandle entityHandle) {
		return annotateIcon(i, entityHandle, false);
	}
	@Override
	public ImageIcon annotateIcon(ImageIcon i, EntityHandle entityHandle, boolean darkTheme) {
		// add the overlay icon only if the criteria is met.
		AttributeExpression ex = AttributeExpression.getExpressionFromNode(node);
		if(!ex.evaluate(CommandTools.getAttributeProvider(entityHandle.getEntity(), entityHandle.getRelation()))) {
			return i;
		}

		try {
			// Defaults put the overlay at 0,0 with size 8,8.
			Point p = StringUtils.getPoint(node.getAttribute("pos", "0,0"));
			Point dim = StringUtils.getPoint(node.getAttribute("dim", "8,8"));

			// The cache key joins icon name, size and position, e.g. "star|dim=8,8|pos=0,0", so
			// each placement of the same icon is cached separately.
			return ResourceLoader.getInstance().loadAndCacheOverlayedIcon(
					icon, i,
					icon + "|dim=" + dim.x + "," + dim.y + "|pos=" + p.x + "," + p.y, 16, darkTheme);
		}
		catch(IllegalArgumentException e) {
			// An IllegalArgumentException raised in this block is reported as a configuration
			// error on the overlay node.
			throw new CfgRuntimeException(node, "Expected <x>,<y> in overlaymarker dim and/or pos attribute!");
		}
	}

}
