/*
 * Shows a navigation history panel whose usable area tracks the view's size. configure reads
 * maxSize, defaulting to 10, and the orientation. It creates a horizontal panel at the top or a
 * vertical one at the left, initialises it and registers a resize listener that passes the panel
 * its free area. dismiss detaches that listener before releasing the panel.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.gui.tools.HorizontalNavigationHistory;
import com.valrotra.client.gui.tools.NavigationHistory;
import com.valrotra.client.gui.tools.VerticalNavigationHistory;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

/**
 * View showing a navigation history panel, laid out horizontally or
 * vertically depending on the "orientation" attribute.
 */
public class NavigationHistoryView
		extends AbstractSimpleView {

	private static Logger log = Logger.getLogger(NavigationHistoryView.class);

	// --- configuration constants
	/** maxsize */
	private static final String MAXSIZE_ATTRIBUTE = "maxSize";
	/** orientation */
	private static final String ORIENTATION_ATTRIBUTE = "orientation";
	/** horizontal */
	private static final String HORIZONTAL = "horizontal";
	/** vertical */
	private static final String VERTICAL = "vertical";

	/**
	 * Set in configure and nulled in dismiss; the resize listener dereferences it, so the listener
	 * must be removed first.
	 */
	private NavigationHistory historyPanel;
	/**
	 * Kept so that dismiss can remove the same listener instance it added.
	 */
	private ComponentAdapter componentAdapter;


	/**
	 * Creates a new object.
	 *
	 * @param name the name
	 */
	public NavigationHistoryView(String name) {
		this(null, name);
	}


	public NavigationHistoryView(IView parent, String name) {
		super(parent, new ViewDescription("navigationhistory", name));
	}


	@Override
	public void configure(final CfgNode node) throws CfgException {
		super.configure(node);
		int maxSize = Getter.getIntAttribute(node, MAXSIZE_ATTRIBUTE, 10);
		// The orientation match is case-sensitive; any value other than exactly horizontal or
		// vertical makes configure fail with a CfgException.
		String orientation = node.getAttribute(ORIENTATION_ATTRIBUTE, HORIZONTAL);

		if (orientation.equals(HORIZONTAL)) {
			historyPanel = new HorizontalNavigationHistory(this, maxSize);
			getContent().add(historyPanel, BorderLayout.NORTH);
		} else if (orientation.equals(VERTICAL)) {
			historyPanel = new VerticalNavigationHistory(this, maxSize);
			getContent().add(historyPanel, BorderLayout.WEST);
		} else {
			throw new CfgException(node, "unknown orientation parameter: " + orientation);
		}
		historyPanel.init(this, getLocal());
		componentAdapter = new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				javax.swing.JComponent buttonBar = historyPanel.getButtonPanel(
						NavigationHistoryView.this, getLocal());
				// The free area is the panel size minus the button bar minus 6 pixels. Example: a
				// panel 300 wide with a button bar 40 wide gives 300 - 40 - 4 - 2 = 254. The
				// button bar is fetched again on every resize.
				historyPanel.update(historyPanel.getWidth() - buttonBar.getWidth() - 4 - 2,
						historyPanel.getHeight() - buttonBar.getHeight() - 4 - 2);
			}
		};
		// attach component listener
		getContent().addComponentListener(componentAdapter);
	}


	@Override
	public void dismiss() {
		executeOnDismiss();
		// The listener is removed before historyPanel is nulled, so a late resize event cannot
		// reach a null panel.
		getContent().removeComponentListener(componentAdapter);
		historyPanel.dismiss();
		historyPanel = null;
		super.dismiss();
	}
}
