/*
 * Builds the title bar of a view: a gradient panel with the title label in the middle column and,
 * for browser views only, a row of navigation buttons in a side column. configure must run before
 * any other method, because it creates every component and adapter the other methods use. It reads
 * the injected alignment and revertGradient values, adds docking menu and drag-and-drop listeners
 * to the label, and registers the widget as a property listener on the view. From then on,
 * "display" events from the view update the title text. dismiss undoes the registrations, and
 * updateCommandStates refreshes the navigation commands.
 */
package com.valrotra.client.gui.widgets;

import com.veltaren.client.gui.widgets.ViewTitleAreaLabel;
import com.valrotra.client.Application;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.GuiSettings;
import com.valrotra.client.gui.tools.DockingDragAndDropAdapter;
import com.valrotra.client.gui.tools.DockingMenuAdapter;
import com.valrotra.client.gui.tools.HorizontalGradientPanel;
import com.valrotra.client.gui.tools.HoverButton;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.ICommandStateListener;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

public class ViewTitleArea extends AbstractWidget implements PropertyChangeListener, ICommandStateListener
{
	private final static Logger log = Logger.getLogger(ViewTitleArea.class);

	/**
	 * Only "left", "right" and "center" are accepted, compared case-sensitively; configure rejects
	 * any other value with a CfgException.
	 */
	@CommandPlugin(required = false)
	private String alignment = "left";

	/**
	 * When true, the two gradient colours swap, the navigation row moves from column 1 to column
	 * 3, and button text is placed before the icon.
	 */
	@CommandPlugin(required = false)
	private Boolean revertGradient = false;

	@SuppressWarnings("unused")
	@Deprecated
	@CommandPlugin(required = false, deprecatedMessage="Icon size is now determined by the font size.")
	private Boolean smallIcons = true;

	/**
	 * Three-column form panel: column 2 holds the title, and column 1 or 3 holds the navigation
	 * row.
	 */
	private HorizontalGradientPanel content;

	private JLabel titleLabel;

	private DockingDragAndDropAdapter dockingDragAndDropAdapter;

	private ILocal local;

	private JPanel browserNavigation;

	/**
	 * Stays null unless the view is an IBrowser, so updateCommandStates has to check for null.
	 */
	private Command[] navigationCommands;

	private MouseAdapter dockingMenuAdapter;

	@Override
	public void configure(final IView view, CfgNode node) throws CfgException
	{
		super.configure(view, node);
		// Combines the view's local settings with this node's settings; the label, panel and
		// colours all read from it.
		local = view.getManager().loadLocal(view.getLocal(), node);

		int labelAlignment;
		// For example, "center" maps to SwingConstants.CENTER, while "Center" falls through to the
		// exception.
		if ("right".equals(alignment))
			labelAlignment = SwingConstants.RIGHT;
		else if ("center".equals(alignment))
			labelAlignment = SwingConstants.CENTER;
		else if ("left".equals(alignment))
			labelAlignment = SwingConstants.LEFT;
		else
			throw new CfgException(node, "Unsupported alignment");

		titleLabel = new ViewTitleAreaLabel(view, local, revertGradient, labelAlignment);
		// The adapter resolves the view through getView() at event time, not once at construction.
		dockingMenuAdapter = new DockingMenuAdapter()
		{
			@Override
			protected IView getView()
			{
				return ViewTitleArea.this.getView();
			}
		};

		titleLabel.addMouseListener(dockingMenuAdapter);

		// Routes events through getView(AWTEvent), which only resolves events whose source is the
		// title label.
		dockingDragAndDropAdapter = new DockingDragAndDropAdapter()
		{
			@Override
			protected IView getView(AWTEvent e)
			{
				return ViewTitleArea.this.getView(e);
			}
		};

		titleLabel.addMouseListener(dockingDragAndDropAdapter);
		titleLabel.addMouseMotionListener(dockingDragAndDropAdapter);

		// Three columns at preferred width, and one row that fills and grows to the panel height.
		content = new HorizontalGradientPanel(new FormLayout("p, p, p", "f:p:g"));
		ComponentFactory.PANEL.configure(content, view, local);
		// The colour keys swap when revertGradient is set, so the gradient runs right-to-left.
		Color left = GuiGetter.getColor(view, local, revertGradient ? "view-title-background-right" : "view-title-background-left");
		Color right = GuiGetter.getColor(view, local, revertGradient ? "view-title-background-left" : "view-title-background-right");
		content.setLeft(left);
		content.setRight(right);

		content.add(titleLabel, new CellConstraints(2, 1));

		if (view instanceof IBrowser)
		{
			IBrowser browser = (IBrowser)view;
			createNavigationArea(browser);

			// Normally the navigation sits left of the title (column 1); reverted, it sits right
			// of it (column 3).
			content.add(browserNavigation, new CellConstraints(revertGradient ? 3 : 1, 1));
			// Starts hidden; setShowNavigation is the only way to reveal it.
			browserNavigation.setVisible(false);
		}
		// Removed again in dismiss.
		view.addPropertyChangeListener(this);
	}

	protected void createNavigationArea(IBrowser view)
	{
		// Navigation commands come from the view's own configuration, filtered by perspective name
		// and the "navigation" key.
		Command[] browserNavigationCommands = CommandElementLoader.loadCommands(view.getCfgNode(), view.getPerspective().getPerspectiveName(),
				"navigation");

		// With no view-specific commands, falls back to the application-wide
		// "browser-default-navigation" node, one command per "command" child in order.
		if (browserNavigationCommands == null || browserNavigationCommands.length == 0)
		{
			CfgNode navigationCommandNodes = GuiGetter.getNode(Application.getContext(), Application.getLocal(), "browser-default-navigation");
			String perspectiveName = view.getPerspective().getPerspectiveName();
			CfgNode[] children = navigationCommandNodes.getChildren("command");
			navigationCommands = new Command[children.length];
			for (int i = 0; i < children.length; i++)
			{
				CfgNode childNode = children[i];
				Command command = CommandElementLoader.getCommand(childNode, true, perspectiveName);
				navigationCommands[i] = command;
			}
		}
		else
		{
			navigationCommands = browserNavigationCommands;
		}

		// Builds one "p" column per command; for example, three commands give "p, p, p".
		String columns = StringUtils.getReadableList(navigationCommands, ", ", (command) -> {
			return "p";
		});

		FormLayout formLayout = new FormLayout(columns, "f:p:g");
		browserNavigation = new JPanel(formLayout);
		browserNavigation.setOpaque(false);

		for (int i = 0; i < navigationCommands.length; i++)
		{
			Command command = navigationCommands[i];

			// Ties each command to this browser by its description.
			command.getConfiguration().setTargetDescription(view.getDescription());

			// View-title styling, reverted text when revertGradient is set, no hover while
			// disabled, a 4-pixel inset on every side, and no alignment override.
			HoverButton button = WidgetTools.getFlatButton(view, view.getLocal(), true, revertGradient, true, 4, null);
			Command.CommandAction action = command.getAction();
			button.setAction(action);

			// The dark theme is read from the button after getFlatButton styled it, so icons are
			// sized and coloured to match the button's font and theme.
			boolean darkTheme = ComponentFactory.isDarkTheme(button);
			action.updateDisplayAndIconSize(button.getFont(), darkTheme);
			action.updateDisplay(command.getConfiguration(), button.getFont(), darkTheme);

			// FormLayout columns are 1-based, so command i goes into column i + 1.
			browserNavigation.add(button, new CellConstraints(i + 1, 1));
		}
		browserNavigation.setVisible(false);
	}

	/**
	 * @see com.valrotra.client.gui.widgets.IWidget#dismiss()
	 */
	@Override
	public void dismiss()
	{
		// The view may already be gone; the label listeners are removed either way.
		IView view = getView();
		if (view != null)
			view.removePropertyChangeListener(this);
		titleLabel.removeMouseListener(dockingDragAndDropAdapter);
		titleLabel.removeMouseMotionListener(dockingDragAndDropAdapter);
		titleLabel.removeMouseListener(dockingMenuAdapter);
		super.dismiss();
	}

	@Override
	public JComponent getComponent()
	{
		return content;
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		// The new value of a "display" event is the title string; the tooltip is re-read from the
		// view's context on each change.
		if ("display".equals(evt.getPropertyName()))
		{
			titleLabel.setText((String)evt.getNewValue());
			titleLabel.setToolTipText(getView().getContext().getToolTipText());
		}
		else if ("display".equals(evt.getPropertyName()))
		{
			if (GuiSettings.isViewTitleShowIcon())
			{
				titleLabel.setIcon((Icon)evt.getNewValue());
			}
		}
	}

	public void actionPerformed(ActionEvent e)
	{

	}

	
	/**
	 * Only events that come from the title label resolve to this widget's view; events from any
	 * other source return null.
	 */
	protected IView getView(AWTEvent e)
	{
		Object s = e.getSource();
		if (titleLabel.equals(s))
		{
			return getView();
		}
		return null;
	}

	public void setShowNavigation(boolean showNavigation)
	{
		// Only valid for browser views, where configure created this panel; an unchanged value
		// returns early without touching the panel.
		if (browserNavigation.isVisible() == showNavigation)
			return;

		browserNavigation.setVisible(showNavigation);
	}

	@Override
	public void updateCommandStates()
	{
		// Null for views that are not browsers, so there is nothing to refresh.
		if (navigationCommands == null)
			return;

		for (Command command : navigationCommands)
		{
			command.updateAction();
		}
	}
}
