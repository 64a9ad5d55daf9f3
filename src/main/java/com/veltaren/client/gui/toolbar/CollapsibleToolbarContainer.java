/*
 * Shows a list of toolbar components as stacked collapsible panes inside a scroll pane, with a
 * tab-like API of indexes, titles, icons and a selected index. Each addTab call appends to two
 * parallel lists, so index i refers to the same content component and pane in both. The selection
 * is stored here and reported to ChangeListeners. Expanding a pane by hand selects it and runs the
 * "UpdateTitlebar" command. Border, expand and icon updates are queued through
 * SwingThreadRunner.invokeLater rather than applied at once.
 */
package com.veltaren.client.gui.toolbar;

import com.valrotra.client.Application;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.tools.VsNetCollapsiblePaneUIWithoutContentBorder;
import com.valrotra.client.gui.views.IToolbarContainer;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.CollapsiblePanes;
import com.jidesoft.pane.event.CollapsiblePaneAdapter;
import com.jidesoft.pane.event.CollapsiblePaneEvent;
import com.jidesoft.plaf.CollapsiblePaneUI;
import com.jidesoft.swing.PartialLineBorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.PanelUI;

import org.apache.log4j.Logger;

public class CollapsibleToolbarContainer extends JPanel implements IToolbarContainer
{
	private static Logger log = Logger.getLogger(CollapsibleToolbarContainer.class);
	private JScrollPane scroller;
	private final IView parent;
	private MouseListener popupHandler;
	/**
	 * Parallel lists filled only by addTab; content.get(i) is the content of collapsibles.get(i).
	 */
	private List<Component> content = new ArrayList<Component>(5);
	private List<CollapsiblePane> collapsibles = new ArrayList<CollapsiblePane>(5);
	/**
	 * -1 means nothing is selected; getComponentAt(-1) returns null.
	 */
	private int selectedIndex = -1;
	private CollapsiblePanes inner = new CollapsiblePanes();
	/**
	 * A single event whose source is this container, created when first needed and reused for
	 * every notification.
	 */
	protected transient ChangeEvent changeEvent = null;
	private final Color borderColor;
	private final Color collapsibleBackgroundColor;
	public CollapsibleToolbarContainer(IView parent, MouseListener popupHandler)
	{
		super(new BorderLayout());
		this.parent = parent;
		this.popupHandler = popupHandler;
		ILocal local = parent.getLocal();
		this.borderColor = GuiGetter.getColor(parent, local,"toolbar-category-border-color");
		this.collapsibleBackgroundColor=GuiGetter.getColor(parent, local, "toolbar-collapsiblecontainer-background");
		ComponentFactory.PANEL.configure(this, parent, local);
		setBorder(BorderFactory.createEmptyBorder());
		// Set-up outer panel: this is here simply to keep our collapsible panels
		// stuck to the top of our space
		CollapsiblePanes outer = new CollapsiblePanes();
		ComponentFactory.PANEL.configure(outer, parent, local);
		outer.setBorder(BorderFactory.createEmptyBorder());
		outer.setGap(0);
		// Add our toolbars in the inner panel
		ComponentFactory.PANEL.configure(inner, parent, local);
		inner.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
		inner.setGap(3);
		inner.setBackground(this.collapsibleBackgroundColor);
		inner.setOpaque(true);
		outer.add(inner);
		// Make sure the unallocated space gets filledin with proper background.
		Box.Filler filler = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0),
				new Dimension(0, Short.MAX_VALUE));
		// The filler gets the same background as the inner pane, and its maximum height is
		// Short.MAX_VALUE so it can take the space left below the panes.
		filler.setOpaque(true);
		filler.setBackground(this.collapsibleBackgroundColor);
		outer.add(filler, "vary");
		scroller = ComponentFactory.PANEL.createSimpleScrollPane(parent, local, outer);
		add(scroller, BorderLayout.CENTER);
	}
	/**
	 * Callers receive the scroll pane, which is the child holding the panes, not this panel.
	 */
	public JComponent getComponent()
	{
		return scroller;
	}
	public void configure(CfgNode node, final boolean borderAtTop, final boolean borderAtBottom) throws CfgException
	{
		SwingThreadRunner.invokeLater(new Runnable()
		{
			public void run()
			{
				// Bit 1 stands for the top edge and bit 2 for the bottom edge: both flags set give
				// 3, top only gives 1, neither gives 0 (no line drawn).
				scroller.setBorder(new PartialLineBorder(borderColor,1,
						(borderAtTop?1:0)|(borderAtBottom?2:0)));
			}
		});
	}
	public void addChangeListener(ChangeListener l)
	{
		listenerList.add(ChangeListener.class, l);
	}
	protected void fireStateChanged()
	{
		Object[] listeners = listenerList.getListenerList();
		// The listener list stores class/listener pairs, so it steps by two from the end and
		// notifies the most recently added listener first.
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == ChangeListener.class)
			{
				if (changeEvent == null)
				{
					changeEvent = new ChangeEvent(this);
				}
				((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
			}
		}
	}
	public void setSelectedIndex(final int index, boolean show)
	{
		// The index is stored and listeners are told even when show is false; show only adds the
		// deferred expansion of that pane.
		selectedIndex = index;
		fireStateChanged();
		if (!show) return;
		SwingThreadRunner.invokeLater(new Runnable()
		{
			public void run()
			{
				try
				{
					collapsibles.get(index).setCollapsed(false);
				}
				catch (PropertyVetoException e)
				{
					log.error("error expanding pane", e);
				}
			}
		});
	}
	public int getButtonCount()
	{
		return content.size();
	}
	public void removeChangeListener(ChangeListener l)
	{
		listenerList.remove(ChangeListener.class, l);
	}
	public int indexOfComponent(Component component)
	{
		return content.indexOf(component);
	}
	public int indexOfCollapsible(CollapsiblePane collapsiblePane)
	{
		return collapsibles.indexOf(collapsiblePane);
	}
	public int getSelectedIndex()
	{
		return selectedIndex;
	}
	public void setSelectedComponent(Component component, boolean show)
	{
		// A component that was never added gives index -1.
		setSelectedIndex(indexOfComponent(component), show);
	}
	public void addTab(String name, Icon icon, final Component component, String description, CfgNode node)
	{
		// Keeping the borderless UI means updateComponentTreeUI and look-and-feel changes cannot
		// swap it back after it is installed at the end of addTab.
		final CollapsiblePane collapsible = new CollapsiblePane()
		{
			/*
			 * Once the borderless UI is installed, keep it and ignore further UI changes.
			 */
			public void setUI(CollapsiblePaneUI ui) 
			{
				if(this.ui instanceof VsNetCollapsiblePaneUIWithoutContentBorder)
				{
					return;
				}
				super.setUI(ui);
			}

			public void setUI(PanelUI ui) 
			{
				if(this.ui instanceof VsNetCollapsiblePaneUIWithoutContentBorder)
				{
					return;
				}
				super.setUI(ui);
			}
		};
		ComponentFactory.PANEL.configureTitleBar(collapsible, parent, parent.getLocal());
		// The component must be a JComponent, because the pane takes it as its content pane.
		collapsible.setContentPane((JComponent) component);
		collapsible.setTitleIcon(icon);
		collapsible.setTitle(name);
		collapsible.setToolTipText(description);
		// A pane starts collapsed unless a node is given and its "collapsed" attribute is
		// explicitly false.
		boolean collapsed = node == null || Getter.getBooleanAttribute(node, "collapsed", true);
		if (collapsed)
		{
			try
			{
				collapsible.setCollapsed(true);
			}
			catch (PropertyVetoException e)
			{
				log.error("error collapsing pane", e);
			}
		}
		collapsible.setFocusPainted(false);
		// Remove the border around the content.
		collapsible.getContentPane().setBorder(BorderFactory.createEmptyBorder());
		// Appended to both lists before the expand listener can run, so indexOfCollapsible finds
		// this pane.
		content.add(component);
		collapsibles.add(collapsible);
		inner.add(collapsible);
		collapsible.addCollapsiblePaneListener(new CollapsiblePaneAdapter()
		{
			public void paneExpanded(CollapsiblePaneEvent collapsiblePaneEvent)
			{
				super.paneExpanded(collapsiblePaneEvent);
				// show is false here because the pane is already expanding, so no second expansion
				// is queued.
				setSelectedIndex(indexOfCollapsible(collapsible), false);
				Command updateTitlebar = Application.instance().getCommandFactory().get("UpdateTitlebar");
				updateTitlebar.getParameter(null);
				updateTitlebar.execute();
			}
		});
		collapsible.addComponentListener(new ComponentAdapter()
		{
			public void componentResized(ComponentEvent e)
			{
				adjustIcon(collapsible);
			}
		});
		collapsible.addMouseListener(popupHandler);
		adjustIcon(collapsible);
		collapsible.setBorder(BorderFactory.createEmptyBorder());
		// Installed last, after the title bar, content and border are set up; from here on the
		// setUI overrides refuse any other UI.
		collapsible.setUI(new VsNetCollapsiblePaneUIWithoutContentBorder());
	}
	
	// Hide the expand button when the pane is too narrow to show it beside the title icon.
	private void adjustIcon(final CollapsiblePane collapsible)
	{
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				int iconWidth = collapsible.getTitleIcon().getIconWidth();
				int width = collapsible.getSize().width;
				// Example: a 16-pixel icon in a 40-pixel pane leaves 24, more than 23, so the
				// button shows; at 39 pixels it leaves 23 and is hidden. The width is read when
				// the queued task runs, and the resize listener queues it again on each size
				// change.
				collapsible.setShowExpandButton(width - iconWidth > 23);
			}
		};
		SwingThreadRunner.invokeLater(runnable);
	}
	public Component getComponentAt(int index)
	{
		return index == -1 ? null : content.get(index);
	}
	public void setTitleAt(int index, String title)
	{
		collapsibles.get(index).setTitle(title);
	}
	public void setIconAt(int index, Icon icon)
	{
		collapsibles.get(index).setTitleIcon(icon);
	}
	public void updateComponentTreeUI()
	{
		// Each stored content component and pane is also refreshed on its own, not only through
		// this panel's tree.
		SwingUtilities.updateComponentTreeUI(this);
		for (Component component : content)
		{
			SwingUtilities.updateComponentTreeUI(component);
		}
		for (CollapsiblePane collapsible : collapsibles)
		{
			SwingUtilities.updateComponentTreeUI(collapsible);
		}
	}
}
