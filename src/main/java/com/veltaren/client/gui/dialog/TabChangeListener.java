package com.veltaren.client.gui.dialog;

import com.valrotra.client.gui.dialog.DialogForm;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.tools.configuration.CfgNode;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

/**
 * Listens to the tabs of a dialog form for one tab: when that tab is selected, the focus goes to
 * its first field.
 */
public class TabChangeListener implements ChangeListener
{
	private static Logger log = Logger.getLogger(TabChangeListener.class);

	private final DialogForm dialogForm;
	private final CfgNode tabNode;
	private final JTabbedPane tabbedPane;
	private final int index;
	private final ViewDescription viewDescription;

	public TabChangeListener(DialogForm dialogForm, CfgNode tabNode, JTabbedPane tabbedPane, int index, ViewDescription viewDescription)
	{
		this.dialogForm = dialogForm;
		this.tabNode = tabNode;
		this.tabbedPane = tabbedPane;
		this.index = index;
		this.viewDescription = viewDescription;
	}

	@Override
	public void stateChanged(ChangeEvent e)
	{
		// The pane notifies every listener on each tab change, so each listener acts only for its
		// own index and one listener per tab can share the pane.
		if (tabbedPane.getSelectedIndex() != index)
		{
			return;
		}
		// Checked first so the message string is not built when debug output is off.
		if (log.isDebugEnabled())
		{
			log.debug("tab " + index + " (" + tabNode.getAttribute("name", "") + ") selected in " + viewDescription); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		// Focus is requested on every selection of this tab, not only the first.
		dialogForm.requestInitialFocus();
	}
}
