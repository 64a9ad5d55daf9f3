package com.valrotra.client.gui.tools;

import javax.swing.JTabbedPane;

/**
 * Tabbed pane of the client; ComponentFactory gives it the ECS tab UI and TabbedView uses it for
 * its tabs.
 */
public class ECSTabbedPane extends JTabbedPane
{
}
