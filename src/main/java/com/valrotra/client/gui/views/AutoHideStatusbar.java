/*
 * Shows the current status message in a strip with a history button that counts retained error
 * messages, a dismiss button and configurable widgets on the right. configure builds the
 * components, and activate registers the view as a status listener. Listener callbacks all pass
 * through setDisplayedInformation, which updates the components on the Swing thread. Error-level
 * messages are added to the sticky list, turn the panel yellow and, for five seconds, stop
 * lower-level messages from other owners replacing them. Job events clear the message according to
 * its hide policy. In outline mode no components are built, and most methods return early.
 */
package com.valrotra.client.gui.views;

import com.veltaren.client.gui.tools.AdapterExceptionDialog;
import com.valrotra.client.Application;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.gui.tools.HoverButton;
import com.valrotra.client.gui.tools.SeparatorPanel;
import com.valrotra.client.gui.widgets.IWidget;
import com.valrotra.client.gui.widgets.WidgetFactory;
import com.valrotra.client.gui.widgets.WidgetTools;
import com.valrotra.client.kernel.IStatusListener;
import com.valrotra.client.kernel.Job;
import com.valrotra.client.kernel.StatusContext;
import com.valrotra.client.kernel.StatusHidePolicy;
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
import com.jidesoft.docking.DockableFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class AutoHideStatusbar extends AbstractSimpleView implements IStatusbar, IStatusListener {
	private HoverButton statusLabel;
	private IWidget[] widgets;
	private HoverButton history;
	private HoverButton dismiss;
	private StatusMouseAdapter statusMouseAdapter;
	private DismissStatusMouseAdapter dismissMouseAdapter;
	private JPanel messagePanel;
	
	/**
	 * The message currently displayed. Several methods compare it by identity with the shared
	 * empty instance from StatusContext.
	 */
	private StatusInformation statusInformation = StatusContext.getEmptyStatusInformation();
	/**
	 * Error-level messages kept for the history. Its size is the history button's text, and the
	 * dismiss button is visible only while it is non-empty.
	 */
	private LinkedList<StatusInformation> sticky = new LinkedList<StatusInformation>();
	
	private StatusbarHelper statusbarHelper = new StatusbarHelper();
	private Color foregroundText;
	private Color statusBackground;
	/**
	 * True for 5000 ms after an error is shown. It is volatile because a timer thread resets it
	 * while the Swing thread reads it.
	 */
	volatile boolean messageLock = false;

	/**
	 * Holds the timer of the latest error, so a new error can cancel it and restart the lock
	 * period.
	 */
	Timer unlockTimer;
	
	/**
	 * Kept in a field so that dismiss can remove the same listener instance from the label.
	 */
	MouseAdapter mouseAdapter;

	/**
	 * Constructor
	 * 
	 * @param name the local name of this component
	 */
	public AutoHideStatusbar(String name) {
		this(null, name);
	}

	/**
	 * Constructor
	 * 
	 * @param parent the parent view
	 * @param name the local name of this component
	 */
	public AutoHideStatusbar(IView parent, String name) {
		super(parent, new ViewDescription("statusbar", name));
	}

	/**
	 * @see com.valrotra.client.kernel.IStatusListener#messageChanged(com.valrotra.client.kernel.StatusInformation)
	 */
	public void messageChanged(StatusInformation current) {
		setDisplayedInformation(current);
	}
	
	/**
	 * @see com.valrotra.client.kernel.IStatusListener#clearHistory()
	 */
	public void clearHistory() {
		// The empty instance is the value setDisplayedInformation treats as clearing both the
		// sticky list and the message.
		setDisplayedInformation(StatusContext.getEmptyStatusInformation());
	}
	
	/**
	 * @see com.valrotra.client.kernel.IStatusListener#messageRemoved(com.valrotra.client.kernel.StatusInformation)
	 */
	public void messageRemoved(StatusInformation removed) {
		// Identity comparison: the display is cleared only when the removed object is exactly the
		// one shown, not an equal copy.
		if (statusInformation == removed) {
			setDisplayedInformation(StatusContext.getEmptyStatusInformation());
		}
	}
	
	public static int getMessageType(ServerLogEntry.Status message) {
		return StatusbarHelper.getMessageType(message);
	}
	
	/**
	 * @see com.valrotra.client.gui.views.IView#activate()
	 */
	public void activate() {
		// Outline views build no components in configure, so there is nothing to receive messages.
		if (isOutline()) {
			return;
		}
		StatusContext statusContext = Application.instance().getStatusContext();
		statusContext.addStatusListener(this);
	}
	
	/**
	 * @see com.valrotra.client.gui.views.IView#deactivate()
	 */
	public void deactivate() {
		if (isOutline()) {
			return;
		}
		Application.instance().getStatusContext().removeStatusListener(this);
	}

	@Override
	public void configure(CfgNode node) throws CfgException {
		super.configure(node);
		if (isOutline()) {
			return;
		}
	
		// The alert children go to the helper, which later matches each displayed or rejected
		// message against them.
		CfgNode[] configAlerts = node.getChildren("alert");
		statusbarHelper.configure(configAlerts);
		
		// Order matters: history and dismiss must exist before createMessagePanel adds them, and
		// messagePanel must exist before createOtherInfoPanel reads its size and colours.
		// addListeners runs last because it attaches to all three buttons.
		createStatusLabelButton();
		createHistoryButton();
		createDismissButton();
		createMessagePanel();
		
		getContent().add(messagePanel, BorderLayout.CENTER);
		getContent().add(createOtherInfoPanel(node), BorderLayout.EAST);
		getContent().setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 1));
		addListeners();
	}

	private void createMessagePanel() {
		messagePanel = ComponentFactory.PANEL.create(this, getLocal(), new BorderLayout());
		messagePanel.setBorder(BorderFactory.createEmptyBorder());
		
		messagePanel.add(statusLabel, BorderLayout.CENTER);
		// Captures the panel's normal background before any error paints it yellow; non-error
		// messages and clearMessage restore it.
		statusBackground = messagePanel.getBackground(); 
		
		JPanel buttonPanel = ComponentFactory.PANEL.create(this, getLocal(), new BorderLayout());
		buttonPanel.setOpaque(false);
		buttonPanel.add(history, BorderLayout.EAST);
		buttonPanel.add(dismiss, BorderLayout.WEST);
		
		messagePanel.add(buttonPanel, BorderLayout.EAST);
	}

	@SuppressWarnings("serial")
	private JPanel createOtherInfoPanel(CfgNode node) throws CfgException {
		JPanel otherInfoPanel = ComponentFactory.PANEL.create(this, getLocal());

		
		CfgNode[] widgetNodes = node.getChildren(new NodeFilter() {
			public boolean accepts(CfgNode node) {
				return WidgetFactory.instance().isWidget(node);
			}
		});
		
		// The row height starts at the message panel's height plus the manager's default resize
		// plus 2, then grows to the tallest widget. Example: panel 20, resize 4 gives 26; a widget
		// of 30 raises it to 30.
		int maxHeight = messagePanel.getPreferredSize().height + Application.getContext().getManager().getDefaultResize() + 2;
		// The array is created before the empty check, so dismiss can iterate it even when no
		// widgets are configured.
		widgets = new IWidget[widgetNodes.length];
		for (int i = 0; i < widgetNodes.length; i++) {
			CfgNode widgetNode = widgetNodes[i];
			widgets[i] = WidgetFactory.instance().create(this, widgetNode);
			maxHeight = Math.max(maxHeight, widgets[i].getComponent().getPreferredSize().height);
		}

		if (widgetNodes.length == 0) {
			return otherInfoPanel;
		}
		// Each widget contributes "p, " plus its layout attribute, which defaults to "p". Two
		// widgets, the second with layout "50px", give "p, p, p, 50px". Odd columns hold
		// separators and even columns hold widgets, matching 2*i+1 and 2*i+2 below.
		String columnConfig = StringUtils.getReadableList(widgetNodes, ", ", widgetNode -> { 
			return "p, " + ((CfgNode) widgetNode).getAttribute("layout", "p"); });
		
		CellConstraints cc = new CellConstraints();
		// A single row that fills to maxHeight pixels and may grow.
		FormLayout layout = new FormLayout(columnConfig, "fill:" + maxHeight + "px:grow");
		PanelBuilder builder = new PanelBuilder(layout, otherInfoPanel);
		for (int i = 0; i < widgets.length; i++) {
			IWidget widget = widgets[i];
			SeparatorPanel separatorPanel = new SeparatorPanel(new Insets(5, 5, 5, 5), maxHeight,
					true);
			separatorPanel.setGradient(false);
			separatorPanel.setBackground(messagePanel.getBackground());
			separatorPanel.setForeground(messagePanel.getForeground());
			builder.add(separatorPanel, cc.xy(2*i + 1, 1));
			builder.add(widget.getComponent(), cc.xy(2*i + 2, 1));
		}
		return otherInfoPanel;
	}
	
	/**
	 * Adds listeners.
	 */
	private void addListeners() {
		statusMouseAdapter = new StatusMouseAdapter(history);
		dismissMouseAdapter = new DismissStatusMouseAdapter(dismiss);
		history.addMouseListener(statusMouseAdapter);
		dismiss.addMouseListener(dismissMouseAdapter);
		mouseAdapter = new MouseAdapter() {
			public void mouseClicked(MouseEvent me) {
				if (SwingUtilities.isRightMouseButton(me)) {
					// The menu is built at click time from the message displayed at that moment.
					final JPopupMenu popupMenu = statusbarHelper.createContextMenu(statusInformation, AutoHideStatusbar.this);
					popupMenu.show(statusLabel, me.getX(), me.getY());
				}
			}
		};
		statusLabel.addMouseListener(mouseAdapter);
		
	}

	
	private void createStatusLabelButton() {
		statusLabel = WidgetTools.getButton(this, getCfgNode(), true);
		// Clicking the label shows the icon, message and additional info of whatever message the
		// field holds at click time.
		statusLabel.setAction(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				AdapterExceptionDialog.getInstance().showText(statusInformation.getIcon(),
						statusInformation.getMessage(), statusInformation.getAdditionalInfo());
			}
		});
		statusLabel.setHorizontalAlignment(SwingConstants.LEFT);

	}

	private void createHistoryButton() {
		history = WidgetTools.getButton(this, getCfgNode(), true);
		
		Icon historyIcon = ResourceLoader.getInstance().loadImageIcon("autohidestatusbar.history.icon", history.getFont(), ComponentFactory.isDarkTheme(history));
		// The button text is the sticky count, so it starts at "0".
		history.setText("0");
		history.setIcon(historyIcon);
		// Saved before any error sets the text red, so later non-error messages can restore it.
		foregroundText = history.getForeground();
		ComponentFactory.setToolTip(Translations.get("tooltip.statusbar.toggleHistory"), history);
	}
	
	private void createDismissButton() {
		dismiss = WidgetTools.getButton(this, getCfgNode(), true);
		
		Icon dismissIcon = ResourceLoader.getInstance().loadImageIcon("autohidestatusbar.clear.icon", dismiss.getFont(), ComponentFactory.isDarkTheme(dismiss));
		dismiss.setIcon(dismissIcon);
		// Hidden until the first error enters the sticky list.
		dismiss.setVisible(false);
		ComponentFactory.setToolTip(Translations.get("tooltip.statusbar.dismiss"), dismiss);
	}
	

	public void setDisplayedInformation(final StatusInformation info) {
		if (isOutline()) {
			return;
		}
		// The whole update is deferred through SwingThreadRunner, so the field reads and component
		// changes below happen inside that runnable.
		SwingThreadRunner.invokeLater(new Runnable() {
			public void run() {
				// The shared empty instance, compared by identity, clears the sticky list as well
				// as the displayed message.
				if (info == StatusContext.getEmptyStatusInformation()) {
					clearSticky();
					clearMessage();
					return;
				}
				String message = info.getMessage();
				// A new message replaces the shown one if it has the same owner, a level ordinal
				// at least as high, or the lock is off. Example: within five seconds of an error,
				// a lower-level message from another owner fails all three tests and only reaches
				// the alert check in the else branch.
				if (info.getOwnerIdentifier().equals(statusInformation.getOwnerIdentifier()) ||
						info.getLevel().ordinal() >= statusInformation.getLevel().ordinal() ||
						!messageLock) {

					String noHtmlString = StringUtils.removeHTML(message);
					if (info.hasDetailMessage()) {
						// Marks the label text when the message has a detail message.
						noHtmlString += " (...)";
					}
					noHtmlString = StringUtils.convertToLabelString(noHtmlString);
					statusInformation = info;
					statusLabel.setText(noHtmlString);

					// Levels at or above ERROR by ordinal get the error styling and enter the
					// sticky list.
					if (info.getLevel().ordinal() >= ServerLogEntry.Status.ERROR.ordinal()) {
						statusLabel.setIcon(ResourceLoader.getInstance().loadImageIcon("autohidestatusbar.error.icon", statusLabel.getFont(), ComponentFactory.isDarkTheme(statusLabel)));
						history.setIcon( ResourceLoader.getInstance().loadImageIcon("autohidestatusbar.history.error.icon", history.getFont(), ComponentFactory.isDarkTheme(history)));
						history.setForeground(Color.RED);
						messagePanel.setBackground(Color.YELLOW);
						// Every error shown is appended, so the history count goes up by one each
						// time.
						addSticky(info);

						// Cancelling the earlier timer makes the lock last 5000 ms from the latest
						// error rather than the first.
						if (unlockTimer != null) {
							unlockTimer.cancel();
						}

						messageLock = true;
						unlockTimer = new Timer();
						unlockTimer.schedule(new TimerTask() {
							public void run() {
								messageLock = false;
							}
						}, 5000);

					} else {
						statusLabel.setIcon(null);
						history.setIcon( ResourceLoader.getInstance().loadImageIcon("autohidestatusbar.history.icon", history.getFont(), ComponentFactory.isDarkTheme(history) ));
						GuiGetter.getColor(AutoHideStatusbar.this, getLocal(), "panel-background");
						history.setForeground(foregroundText);
						messagePanel.setBackground(statusBackground);
					}
					// The tooltip keeps the original message, while the label shows the
					// HTML-stripped text.
					ComponentFactory.setToolTip(message, statusLabel);
					statusbarHelper.checkAlerts(
							message, info.getLevel(), info.getCreator(), AutoHideStatusbar.this);
				} else {
					// Messages that are not displayed are still checked against the configured
					// alerts.
					statusbarHelper.checkAlerts(message, info.getLevel(), info.getCreator(), AutoHideStatusbar.this);
				}
			}

		});
	}
	
	@Override
	public void dismiss() {
		// Listener removal happens before the outline check; the label exists only when
		// configure built the components.
		if (statusLabel != null) {
			// Also removes the view's background mouse handler from the label.
			statusLabel.removeMouseListener(mouseAdapter);
			statusLabel.removeMouseListener(getViewBackgroundMouseHandler());
		}
		// The base class is dismissed before the outline check, so outline views are dismissed
		// too.
		super.dismiss();

		if (isOutline()) {
			return;
		}
		
		// The remaining fields are set only by configure, which returns early for outline views,
		// so this cleanup is skipped for them.
		history.removeMouseListener(statusMouseAdapter);
		dismiss.removeMouseListener(dismissMouseAdapter);
		sticky.clear();
		statusInformation = StatusContext.getEmptyStatusInformation();
		Application.instance().getStatusContext().removeStatusListener(this);
		// Each widget is dismissed, then the array is dropped.
		for (IWidget widget : widgets) {
			widget.dismiss();
		}
		widgets = null;
	}

	@Override
	protected void initContext() throws CfgException {
		super.initContext();

		// The status bar cannot be docked elsewhere and shows no title bar.
		context.disableAllDocking();
		context.setShowTitleBar(false);
		context.setInitMode(4);
		context.setInitSide(2);
		context.setInitIndex(0);
	}


	// IStatusbar //////////////////////////////////////////////////////////////

	public void show(Alert alert) {
		StatusbarHelper.show(alert, this);
	}

	public StatusInformation getCurrentStatusInformation() {
		return statusInformation;
	}

	/**
	 * A click opens the history through the helper, while the base listener handles border
	 * painting.
	 */
	private class StatusMouseAdapter extends WidgetTools.PaintBorderListener {
		public StatusMouseAdapter(AbstractButton button) {
			super(button);
		}
		public void mouseClicked(MouseEvent e) {
			statusbarHelper.showHistory(AutoHideStatusbar.this);
		}
	}
	
	/**
	 * Static because it uses only the helper's static members and the application singleton, not
	 * the outer instance.
	 */
	private static class DismissStatusMouseAdapter extends WidgetTools.PaintBorderListener {
		public DismissStatusMouseAdapter(AbstractButton button) {
			super(button);
		}
		
		public void mouseClicked(MouseEvent e) {
			//Get the Logger view
			IPerspective currentPerspective = StatusbarHelper.getCurrentPerspective();
			// Looks the log view up in the current perspective by its descriptor.
			LogView logger = (LogView) currentPerspective.get(StatusbarHelper.LOG_VIEW_DESC);
			IFloatingView enclosingFloatingView = ViewUtils.getEnclosingFloatingView(logger);
			
			//Hide the dialog and the logger
			AdapterExceptionDialog.getInstance().hideDialog();
			if (logger != null && logger.isVisibleForUser() ) {
				// A docked logger is hidden through its docking manager by frame key, and a
				// floating one is hidden through its enclosing view.
				if (enclosingFloatingView == null) {
					DockableFrame frame = logger.getDockableFrame();
					frame.getDockingManager().hideFrame(frame.getKey());
				} else {
					enclosingFloatingView.hide();
				}
			}
			Application.instance().getStatusContext().clearStatusContext();
		}
	}

	public void jobAdded(Job job, Job[] jobList) {
	}

	/**
	 * Acts only when the displayed message's job depends on the removed job. JOB_REMOVED clears
	 * the message in every such case, and JOB_SUCCESSFUL clears it only if the removed job
	 * succeeded.
	 */
	public void jobRemoved(final Job removed, final Job[] jobList) {
		SwingThreadRunner.invokeLater(new Runnable() {
			public void run() {
				if (statusInformation.getJob() == null
						|| !statusInformation.getJob().dependentFrom(removed)) {
					return;
				}
				
				if (statusInformation.getHidePolicy() == StatusHidePolicy.JOB_REMOVED) {
					clearMessage();
				}
				
				if (statusInformation.getHidePolicy() == StatusHidePolicy.JOB_SUCCESSFUL &&
						removed.isJobSuccessful()) {
					clearMessage();
				}
				
			}
		});
		
	}

	/**
	 * JOB_SUCCESSFUL clears on a successful state. JOB_INACTIVE clears only when the job is no
	 * longer busy and is the message's own job, not just one it depends on.
	 */
	public void jobStateChanged(final Job job) {
		SwingThreadRunner.invokeLater(new Runnable() {
			public void run() {
				if (statusInformation.getJob() == null
						|| !statusInformation.getJob().dependentFrom(job)) {
					return;
				}
				
				if (statusInformation.getHidePolicy() == StatusHidePolicy.JOB_SUCCESSFUL &&
						job.isJobSuccessful()) {
					clearMessage();
				}
				
				if (statusInformation.getHidePolicy() == StatusHidePolicy.JOB_INACTIVE 
						&& !job.isBusy() && statusInformation.getJob() == job) {
					clearMessage();
				}
				
			}
		});
	}
	
	/**
	 * Resets the label, tooltip, history styling and panel background and forgets the displayed
	 * message. The sticky list and its count are left as they are.
	 */
	private synchronized void clearMessage() {
		SwingThreadRunner.invokeLater(new Runnable() {
			public void run() {
				statusLabel.setText("");
				statusLabel.setIcon(null);
				statusInformation = StatusContext.getEmptyStatusInformation();
				history.setForeground(foregroundText);
				history.setIcon( ResourceLoader.getInstance().loadImageIcon("autohidestatusbar.history.icon", history.getFont(), ComponentFactory.isDarkTheme(history))  );
				messagePanel.setBackground(statusBackground);
				
				ComponentFactory.setToolTip("", statusLabel);
			}
		});
	}
	
	private synchronized void removeSticky(StatusInformation toRemove) {
		// Iterates over a copy so that removing from the list does not disturb the loop.
		for (StatusInformation information: new ArrayList<StatusInformation>(sticky)) {
			if (information.getOwnerIdentifier().equals(toRemove.getOwnerIdentifier())) {
				sticky.remove(information);
			}
		}
		history.setText("" + sticky.size());
		dismiss.setVisible(!sticky.isEmpty());
	}

	private synchronized void removeSticky(Job job) {
		for (StatusInformation information: new ArrayList<StatusInformation>(sticky)) {
			if (information.getJob() == job) {
				sticky.remove(information);
			}
		}
		history.setText("" + sticky.size());
		dismiss.setVisible(!sticky.isEmpty());
	}

	/**
	 * Appends without checking for duplicates, then updates the count and the dismiss visibility.
	 */
	private synchronized void addSticky(StatusInformation information) {
		sticky.add(information);
		history.setText("" + sticky.size());
		dismiss.setVisible(!sticky.isEmpty());
	}
	
	/**
	 * Empties the list, resets the count text to "0" and hides the dismiss button.
	 */
	private synchronized void clearSticky() {
		sticky.clear();
		history.setText("" + sticky.size());
		dismiss.setVisible(false);
	}
}
