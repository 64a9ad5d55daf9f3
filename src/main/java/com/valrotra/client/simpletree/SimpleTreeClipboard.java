/*
 * A tree-table view that acts as a named clipboard, registered with ClipboardManager by every
 * constructor and unregistered in dismiss. configure reads the clipboard name, defaulting to
 * "private", and unless the view is an outline it fills the view with a copy of the content
 * ClipboardManager holds under that name. Items are added through the frame and removed per
 * entity. Clearing shows an empty handle array and then revalidates and repaints the panel.
 */
package com.valrotra.client.simpletree;

import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.views.ClipboardManager;
import com.valrotra.client.gui.views.IClipboard;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.datamodel.Relation;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

import org.apache.log4j.Logger;

public class SimpleTreeClipboard extends SimpleTreeTable implements IClipboard {
	// logging
	@SuppressWarnings("unused")
	private static Logger log = Logger.getLogger(SimpleTreeClipboard.class);
	/**
	 * Set only in configure from the "clipboardName" attribute, so it stays null until configure
	 * runs; the constructor argument only feeds the view description.
	 */
	private String clipboardName;

	public SimpleTreeClipboard(IView parent, final String clipboardName) {
		super(parent, new ViewDescription("clipboard", clipboardName));
		ClipboardManager.addClipboard(this);
	}

	public SimpleTreeClipboard(final String clipboardName) {
		super(null, new ViewDescription("clipboard", clipboardName));
		ClipboardManager.addClipboard(this);
	}

	public SimpleTreeClipboard(final IView parent, final ViewDescription description) {
		super(parent, description);
		ClipboardManager.addClipboard(this);
	}

	public void addToClipboard(EntityHandle[] handles, BrowserConfig config) {
		frame.show(handles, config, false, true);
	}

	public void removeFromClipboard(EntityHandle handle) {
		// Removes every handle this view holds for the same entity, not only the given handle
		// object.
		super.remove(getHandlesForEntity(handle.getEntity()));
	}

	public void clearClipboard() {
		// Replaces the whole content with an empty handle array; revalidatePanel then relays out
		// and repaints the emptied panel.
		super.show(new EntityHandle[0], getRootBrowserConfig(), true);
		revalidatePanel();
	}

	private void revalidatePanel() {
		this.getContent().revalidate();
		this.getContent().repaint();
	}

	@Override
	public Relation[] getEntities() {
		// Before a model exists an empty array is returned instead of null.
		if (getEntityModel() == null) {
			return new Relation[0];
		}
		return getEntityModel().getRelationNodes(this);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		ClipboardManager.remove(this);
	}

	@Override
	public void configure(CfgNode node) throws CfgException {
		super.configure(node);
		frame.setStoreHistory(false);
		clipboardName = node.getAttribute("clipboardName", "private");

		// Outline views keep the name but load no clipboard content.
		if (isOutline()) {
			return;
		}

		// get the Clipboard content and display it
		show(Relation.copy(ClipboardManager.getClipboardContent(clipboardName)),
				ClipboardManager.getBrowserConfig(this, clipboardName), true);
	}

	public String getClipboardName() {
		return clipboardName;
	}

}
