/*
 * Shows the latest status message from the application's status context in a one-line bar,
 * colouring it yellow at error level, with a history button and configurable widgets to its right.
 * configure builds the label, history button, message panel and widget panel from a configuration
 * node, and activate then registers the bar as a status listener and shows the current
 * information. Message changes, removals and clearing all end in setDisplayedInformation, which
 * stores the information and updates the Swing components later on the event thread, where
 * StatusbarHelper also checks the configured alerts. For an outline view, activation,
 * deactivation, display updates and configuration beyond the base class return early.
 */
package com.valrotra.client.gui.views;

import com.veltaren.client.gui.tools.AdapterExceptionDialog;
import com.valrotra.client.Application;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.tools.SeparatorPanel;
import com.valrotra.client.gui.widgets.IWidget;
import com.valrotra.client.gui.widgets.WidgetFactory;
import com.valrotra.client.kernel.IStatusListener;
import com.valrotra.client.kernel.Job;
import com.valrotra.client.kernel.StatusContext;
import com.valrotra.client.kernel.StatusInformation;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.datamodel.ServerLogEntry;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.NodeFilter;
import com.valrotra.tools.translator.Translations;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.alert.Alert;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class Statusbar extends AbstractSimpleView implements IStatusbar, IStatusListener
{

	private JLabel status;

	private AbstractButton history;

	private StatusMouseAdapter statusMouseAdapter;

	private JPanel messagePanel;

	/**
	 * Holds the information last passed to setDisplayedInformation; it starts as the empty
	 * information, so the mouse handlers and getCurrentStatusInformation have a value before any
	 * message arrives.
	 */
	private StatusInformation statusInformation = StatusContext.getEmptyStatusInformation();

	/**
	 * Holds the alert rules read in configure and opens the history, the context menu and the
	 * alert popups for this bar.
	 */
	protected StatusbarHelper statusbarHelper = new StatusbarHelper();

	/**
	 * One entry per widget child of the configuration node, created in createOtherInfoPanel and
	 * dismissed and dropped in dismiss.
	 */
	private IWidget[] widgets;

	/**
	 * Double-click and right-click handler on the status label, kept in a field so dismiss can
	 * remove that same instance.
	 */
	MouseAdapter mouseAdapter;

	public Statusbar(String local)
	{
		this(null, local);
	}

	public Statusbar(IView parent, String local)
	{
		super(parent, new ViewDescription("statusbar", local));
	}

	@Override
	public void messageChanged(StatusInformation information)
	{
		setDisplayedInformation(information);
	}
	
	@Override
	public void clearHistory()
	{
		setDisplayedInformation(StatusContext.getEmptyStatusInformation());
	}

	@Override
	public void messageRemoved(StatusInformation information)
	{
		// Compares by identity, so only removing the very object on display falls back to the
		// empty information; removing any other message leaves the bar unchanged.
		if(statusInformation == information)
		{
			setDisplayedInformation(StatusContext.getEmptyStatusInformation());
		}
	}

	/**
	 * Job events do not affect the bar; only message changes, removals and clearing change what it
	 * shows.
	 */
	@Override
	public void jobStateChanged(Job job)
	{
		//not needed
	}

	public static int getMessageType(ServerLogEntry.Status message)
	{
		return StatusbarHelper.getMessageType(message);
	}

	@Override
	public void activate()
	{
		if(isOutline())
		{
			return;
		}
		
		// Registers first and then shows the context's current information, so the bar starts with
		// whatever is already current instead of staying empty until the next change.
		StatusContext statusContext = Application.instance().getStatusContext();
		statusContext.addStatusListener(this);
		setDisplayedInformation(statusContext.getCurrentInformation());
	}

	@Override
	public void deactivate()
	{
		if(isOutline())
		{
			return;
		}

		// Undoes the registration made in activate.
		Application.instance().getStatusContext().removeStatusListener(this);
	}

	@Override
	public void configure(CfgNode node) throws CfgException
	{
		super.configure(node);

		if(isOutline())
		{
			return;
		}

		// Each "alert" child becomes a pattern rule that is checked against every displayed
		// message.
		CfgNode[] configAlerts = node.getChildren("alert");
		statusbarHelper.configure(configAlerts);

		// Order matters: status and history must exist before createMessagePanel adds them,
		// messagePanel must exist before createOtherInfoPanel reads its height, and addListeners
		// attaches to status and history.
		status = ComponentFactory.LABEL.create(this, getLocal());
		status.addMouseListener(getViewBackgroundMouseHandler());
		createHistoryButton();
		createMessagePanel();

		getContent().add(messagePanel, BorderLayout.CENTER);

		getContent().add(createOtherInfoPanel(node), BorderLayout.EAST);

		addListeners();
	}

	private void createMessagePanel()
	{
		messagePanel = ComponentFactory.PANEL.create(this, getLocal(), new BorderLayout());
		messagePanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		messagePanel.add(status, BorderLayout.CENTER);
		messagePanel.add(history, BorderLayout.EAST);
	}

	/**
	 * Builds the east panel from the child nodes that WidgetFactory recognises as widgets.
	 * maxHeight starts at the message panel's preferred height and rises to the tallest widget's
	 * preferred height. With no widget children, the empty panel is returned with no layout set.
	 */
	private JPanel createOtherInfoPanel(CfgNode node) throws CfgException
	{
		JPanel otherInfoPanel = ComponentFactory.PANEL.create(this, getLocal());

		CfgNode[] widgetNodes = node.getChildren(new NodeFilter()
		{
			@Override
			public boolean accepts(CfgNode node)
			{
				return WidgetFactory.instance().isWidget(node);
			}
		});

		int maxHeight = messagePanel.getPreferredSize().height;
		widgets = new IWidget[widgetNodes.length];
		for(int i = 0; i < widgetNodes.length; i++)
		{
			CfgNode widgetNode = widgetNodes[i];
			widgets[i] = WidgetFactory.instance().create(this, widgetNode);
			maxHeight = Math.max(maxHeight, widgets[i].getComponent().getPreferredSize().height);
		}

		if(widgetNodes.length == 0)
		{
			return otherInfoPanel;
		}

		// two columns per widget: a separator column and the widget's own layout
		String columnConfig = StringUtils.getReadableList(widgetNodes, ", ",
				element -> "p, " + ((CfgNode)element).getAttribute("layout", "p"));

		// Example: for two widgets, the first with layout "50dlu" and the second without one, the
		// column spec is "p, 50dlu, p, p", in one row that fills and grows.
		CellConstraints cc = new CellConstraints();
		FormLayout layout = new FormLayout(columnConfig, "fill:pref:grow");
		PanelBuilder builder = new PanelBuilder(layout, otherInfoPanel);

		for(int i = 0; i < widgets.length; i++)
		{
			IWidget widget = widgets[i];
			SeparatorPanel separatorPanel = new SeparatorPanel(new Insets(5, 5, 5, 5), maxHeight, true);
			separatorPanel.setGradient(false);
			separatorPanel.setBackground(messagePanel.getBackground());
			// Widget i goes in column 2*i+2, the second column of its pair: columns 2 and 4 in the
			// example above.
			builder.add(widget.getComponent(), cc.xy(2 * i + 2, 1));

		}

		return otherInfoPanel;
	}

	private void addListeners()
	{
		// Hovering the history button shows its border and clicking it toggles the log view
		// through the helper.
		statusMouseAdapter = new StatusMouseAdapter(history);

		history.addMouseListener(statusMouseAdapter);

		mouseAdapter = new MouseAdapter()
		{

			@Override
			public void mouseClicked(MouseEvent me)
			{
				// The two tests are independent: a double-click opens the detail dialog for the
				// stored information, a right-click opens the context menu at the pointer, and a
				// right double-click does both.
				if(me.getClickCount() == 2)
				{
					AdapterExceptionDialog.getInstance().showText(statusInformation.getIcon(), statusInformation.getMessage(), statusInformation.getAdditionalInfo());
				}
				if(SwingUtilities.isRightMouseButton(me))
				{
					JPopupMenu popupMenu = statusbarHelper.createContextMenu(statusInformation, Statusbar.this);
					popupMenu.show(status, me.getX(), me.getY());
				}
			}

		};
		status.addMouseListener(mouseAdapter);
	}

	private void createHistoryButton()
	{
		// The button shows only its icon, with no border, fill or focus painting;
		// StatusMouseAdapter paints the border only while the pointer is over it.
		history = ComponentFactory.BUTTON.create(this, getLocal(), null, null);

		history.setIcon(ResourceLoader.getInstance().loadImageIcon("icons/16x16/history.png", history.getFont()));
		history.setFocusable(false);
		history.setBorderPainted(false);
		history.setContentAreaFilled(false);
		history.setFocusPainted(false);
		history.setAlignmentX(Component.LEFT_ALIGNMENT);
		history.setMargin(new Insets(0, 0, 0, 0));
		ComponentFactory.setToolTip(Translations.get("tooltip.statusbar.toggleHistory"), history);
	}

	/**
	 * info must not be null, since its message is read at once. The field is written on the
	 * calling thread, while the component updates run later on the event thread through
	 * SwingThreadRunner.invokeLater.
	 */
	public void setDisplayedInformation(final StatusInformation info)
	{
		if(isOutline())
		{
			return;
		}
		statusInformation = info;
		final String message = info.getMessage();
		SwingThreadRunner.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				// The label gets the message with HTML removed and " (...)" appended when a detail
				// message exists; the tooltip keeps the unchanged message.
				String noHtmlString = StringUtils.removeHTML(message);
				if(info.hasDetailMessage())
				{
					noHtmlString += " (...)";
				}
				noHtmlString = StringUtils.convertToLabelString(noHtmlString);
				status.setText(noHtmlString);
				status.setIcon(ResourceLoader.getInstance().loadImageIcon(info.getIcon(), status.getFont()));
				ComponentFactory.setToolTip(message, status);
				// Only ERROR level turns the panel, label and button yellow; every other level
				// resets all three to the configured panel-background colour.
				if(info.getLevel()==ServerLogEntry.Status.ERROR)
				{
					messagePanel.setBackground(Color.YELLOW);
					status.setBackground(Color.YELLOW);
					history.setBackground(Color.YELLOW);
				}
				else
				{
					Color background = GuiGetter.getColor(Statusbar.this, getLocal(), "panel-background");
					messagePanel.setBackground(background);
					status.setBackground(background);
					history.setBackground(background);
				}
				// Alerts are checked after each display update, on the event thread, with the
				// unchanged message.
				statusbarHelper.checkAlerts(message,info.getLevel(), info.getCreator(), Statusbar.this);
			}
		});
	}

	/**
	 * Gives the history button hover feedback and toggles the log view through the helper on
	 * click.
	 */
	private class StatusMouseAdapter extends MouseAdapter
	{
		private AbstractButton button;

		public StatusMouseAdapter(AbstractButton button)
		{
			super();
			this.button = button;
		}

		@Override
		public void mouseEntered(MouseEvent e)
		{
			button.setBorderPainted(true);
		}

		@Override
		public void mouseExited(MouseEvent e)
		{
			button.setBorderPainted(false);
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
			statusbarHelper.showHistory(Statusbar.this);
		}
	}

	@Override
	public void dismiss()
	{
		// Listener removal on status is skipped for an outline, where status is null.
		if(!isOutline())
		{
			status.removeMouseListener(mouseAdapter);
			status.removeMouseListener(getViewBackgroundMouseHandler());
		}
		super.dismiss();
		if(isOutline())
		{
			return;
		}

		// Like deactivate, unregisters from the status context, then dismisses each widget and
		// drops the array.
		history.removeMouseListener(statusMouseAdapter);
		Application.instance().getStatusContext().removeStatusListener(this);

		for(IWidget widget : widgets)
		{
			widget.dismiss();
		}
		widgets = null;
	}

	@Override
	protected void initContext() throws CfgException
	{
		// Fixes the bar in place: docking is disabled, no title bar is shown and the initial
		// placement values are set.
		super.initContext();
		context.disableAllDocking();
		context.setShowTitleBar(false);
		context.setInitMode(4);
		context.setInitSide(2);
		context.setInitIndex(0);
	}

	@Override
	public void show(Alert alert)
	{
		// The helper positions the alert above this bar, or centres it over the main frame when
		// the bar is not visible.
		StatusbarHelper.show(alert, this);
	}

	@Override
	public StatusInformation getCurrentStatusInformation()
	{
		return statusInformation;
	}

	@Override
	public void jobAdded(Job job, Job[] jobList)
	{
		//do nothing
	}

	@Override
	public void jobRemoved(Job job, Job[] jobList)
	{
		//do nothing
	}
}
