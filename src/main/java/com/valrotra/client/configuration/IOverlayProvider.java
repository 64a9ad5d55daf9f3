/*
 * Contract for icon overlays: configured from a node, then asked to annotate an entity's icon,
 * optionally for a dark theme.
 */
package com.valrotra.client.configuration;

import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.tools.configuration.CfgNode;

import javax.swing.ImageIcon;

public interface IOverlayProvider {
	public void setCfgNode(CfgNode node);

	public ImageIcon annotateIcon(ImageIcon i, EntityHandle entityHandle);
	public ImageIcon annotateIcon(ImageIcon i, EntityHandle entityHandle, boolean darkTheme);
}
