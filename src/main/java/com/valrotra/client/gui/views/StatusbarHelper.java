/*
 * Supports the status bar with alert popup placement, a level-to-dialog-type mapping, configured
 * alerts, and the log view behind the history button and context menu. configure fills a list of
 * pattern alerts, and checkAlerts, called for each displayed message, either runs the
 * ShowServerMessage command at MESSAGE level or opens a non-modal dialog for the first alert whose
 * translated pattern matches. getLogView, createLogView and showHistory look up the log view in
 * the current perspective and create and add it when it is absent. getCurrentPerspective falls
 * back to the login perspective when there is no desktop, or when no perspective exists and the
 * user is not logged in.
 */
package com.valrotra.client.gui.views;

import com.veltaren.client.gui.tools.AdapterExceptionDialog;
import com.valrotra.client.Application;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.DesktopFrame;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.StatusInformation;
import com.valrotra.datamodel.ServerLogEntry;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.alert.Alert;
import com.jidesoft.animation.CustomAnimation;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.utils.PortingUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import org.apache.log4j.Logger;

public class StatusbarHelper
{
	private static Logger log = Logger.getLogger(StatusbarHelper.class);

	/**
	 * Key for finding an existing log view in the current perspective.
	 */
	protected static final ViewDescription LOG_VIEW_DESC = new ViewDescription("logview", "[any]");

	/**
	 * Alert rules in configuration order; checkAlerts stops at the first match, so earlier rules
	 * win.
	 */
	private LinkedList<StatusAlert> alerts = new LinkedList<StatusAlert>();

	/**
	 * Centres the alert over the frame in both directions.
	 */
	static Point getCenter(Alert alert, DesktopFrame frame)
	{
		return getLocation(frame, alert, false);
	}

	/**
	 * Centres the component horizontally over the frame and, unless start is true, vertically as
	 * well, clamps the point at zero, then pulls it back so the preferred size fits on the screen.
	 * Example: a frame at (100, 50) of size 800x600 with a 200x100 component and start false gives
	 * x = 100 + 300 = 400 and y = 50 + 250 = 300.
	 */
	static Point getLocation(Frame frame, Component component, boolean start)
	{
		Dimension dim = frame.getSize();
		Point loc = frame.getLocationOnScreen();

		Dimension size = component.getPreferredSize();

		loc.x += ((dim.width - size.width) / 2);
		if(!start)
		{
			loc.y += ((dim.height - size.height) / 2);
		}
		if(loc.x < 0)
		{
			loc.x = 0;
		}
		if(loc.y < 0)
		{
			loc.y = 0;
		}

		// The size is capped at the screen size first, so the right and bottom corrections below
		// never move the point past zero.
		Dimension screen = component.getToolkit().getScreenSize();
		if(size.width > screen.width)
		{
			size.width = screen.width;
		}
		if(size.height > screen.height)
		{
			size.height = screen.height;
		}

		if(loc.x + size.width > screen.width)
		{
			loc.x = screen.width - size.width;
		}

		if(loc.y + size.height > screen.height)
		{
			loc.y = screen.height - size.height;
		}
		return new Point(loc.x, loc.y);
	}

	/**
	 * Places the alert just above the view: its bottom edge at the top of the view's dockable
	 * frame, or of its content when there is no dockable frame, one pixel to the left. The height
	 * includes the popup border insets when a border is set; example: reference at (10, 500),
	 * preferred size 300x80 and 2-pixel insets give height 84 and location (9, 416).
	 */
	static Point getRelative(Alert alert, DesktopFrame frame, AbstractView view)
	{
		frame.getSize();
		frame.getLocationOnScreen();

		Container ref = view.getDockableFrame() == null ? view.getContent() : view.getDockableFrame();
		ref.getSize();
		Point contentLocation = ref.getLocationOnScreen();
		
		Dimension alertSize=alert.getPreferredSize();
		if(alert.getPopupBorder()!=null){
			Insets alertInsets=alert.getPopupBorder().getBorderInsets(alert);
			alertSize.width+=alertInsets.left+alertInsets.right;
			alertSize.height+=alertInsets.top+alertInsets.bottom;
		}
		
		Point location = new Point(contentLocation.x-1, contentLocation.y - alertSize.height);
		return location;
	}

	/**
	 * Attaches show and hide animations, places the alert above the view when the user can see it
	 * and otherwise centres it over the main frame, then moves the rectangle onto the screen with
	 * PortingUtils.ensureOnScreen. The adjusted point is both the start of the show animation and
	 * the end of the hide animation.
	 */
	public static void show(Alert alert, AbstractView view)
	{
		DesktopFrame frame = Application.instance().getFrame();

		Point location;

		CustomAnimation show = new CustomAnimation();
		show.setType(0);
		show.setDirection(6);
		show.setEffect(101);
		show.setSmoothness(20);
		show.setSpeed(25);

		CustomAnimation hide = new CustomAnimation();
		hide.setType(1);
		hide.setEffect(101);
		hide.setDirection(7);
		hide.setSmoothness(20);
		hide.setSpeed(25);

		alert.setShowAnimation(show);
		alert.setHideAnimation(hide);

		if(view.isVisibleForUser())
		{
			location = getRelative(alert, frame, view);
		}
		else
		{
			location = getCenter(alert, frame);
		}

		Dimension alertSize = alert.getPreferredSize();
		Rectangle rectangle = new Rectangle(location.x, location.y, alertSize.width, alertSize.height);
		PortingUtils.ensureOnScreen(rectangle);
		Point realLocation = rectangle.getLocation();
		show.setStartLocation(realLocation);
		hide.setEndLocation(realLocation);
		alert.showPopup(realLocation.x, realLocation.y);
	}

	public static int getMessageType(ServerLogEntry.Status messageLevel)
	{
		// INFO and MESSAGE map to information, WARNING to warning, ERROR and FATAL to error, and
		// any other level to plain; a null level throws NullPointerException at the switch.
		switch(messageLevel)
		{
			case INFO:
				return JOptionPane.INFORMATION_MESSAGE;
			case MESSAGE:
				return JOptionPane.INFORMATION_MESSAGE;
			case WARNING:
				return JOptionPane.WARNING_MESSAGE;
			case ERROR:
				return JOptionPane.ERROR_MESSAGE;
			case FATAL:
				return JOptionPane.ERROR_MESSAGE;
			default:
				return JOptionPane.PLAIN_MESSAGE;
		}
	}

	/**
	 * One configured rule: a pattern key and optional title and message keys, each passed through
	 * Translations when it is used.
	 */
	protected static class StatusAlert
	{
		private String regularExpression;
		private String message;
		private String title;

		public StatusAlert(String regularExpression, String title, String message)
		{
			super();
			this.regularExpression = regularExpression;
			this.message = message;
			this.title = title;
		}

		public String getRegularExpression()
		{
			return regularExpression;
		}

		public String getTitle()
		{
			return title;
		}

		public String getMessage()
		{
			return message;
		}
	}

	public void configure(CfgNode[] configAlerts)
	{
		for(CfgNode configAlert : configAlerts)
		{
			// "matches" is read without a default, while title and message default to null; a null
			// message makes the dialog show the status message itself.
			alerts.add(new StatusAlert(configAlert.getAttribute("matches"), configAlert.getAttribute("title", null), configAlert.getAttribute("message", null)));
		}
	}

	/**
	 * Can still return null when the user is logged in but there is no current perspective.
	 */
	public static com.valrotra.client.gui.perspectives.IPerspective getCurrentPerspective()
	{
		IPerspective perspective;
		if(Application.instance().getDesktop() == null)
		{
			perspective = Application.instance().getFrame().getLoginPerspective();
		}
		else
		{
			perspective = Application.instance().getCurrentPerspective();
		}
		if(perspective == null && !Application.isLoggedIn())
		{
			perspective = Application.instance().getFrame().getLoginPerspective();
		}
		return perspective;
	}

	/**
	 * Acts only when the view's perspective is the current one, compared by name; if either is
	 * null nothing happens. MESSAGE level goes to the ShowServerMessage command with message and
	 * creator and is never matched against alerts. Other levels are matched against each alert's
	 * translated pattern with String.matches, which must cover the whole message, and the first
	 * match opens a non-modal dialog whose type comes from the level.
	 */
	public void checkAlerts(String message, ServerLogEntry.Status messageLevel, String creator, AbstractView view)
	{
		IPerspective perspective = view.getPerspective();
		IPerspective currentPerspective = getCurrentPerspective();
		
		if(perspective == null || currentPerspective==null)
		{
			return;
		}
		if(!perspective.getPerspectiveName().equals(currentPerspective.getPerspectiveName()))
		{
			return;
		}
		if(messageLevel == ServerLogEntry.Status.MESSAGE)
		{
			Command command = CommandFactory.getInstance().get("ShowServerMessage");
			command.getParameter().setParameter("message", message);
			command.getParameter().setParameter("creator", creator);
			command.execute();
			return;
		}

		for(StatusAlert alert : alerts)
		{
			if(message!=null && message.matches(Translations.get(alert.getRegularExpression())))
			{
				if(alert.getMessage() != null)
				{
					message = Translations.get(alert.getMessage());
				}
				JOptionPane optionPane = new JOptionPane(message, getMessageType(messageLevel));
				JDialog dialog = optionPane.createDialog(Application.instance().getFrame(), Translations.get(alert.getTitle()));
				dialog.setModal(false);
				dialog.setVisible(true);
				return;
			}
		}
	}

	/**
	 * Returns the current perspective's log view and creates it when it is absent; the current
	 * perspective must not be null here, since it is dereferenced.
	 */
	protected LogView getLogView(IStatusbar view)
	{
		IPerspective p = StatusbarHelper.getCurrentPerspective();
		LogView logger = (LogView)p.get(LOG_VIEW_DESC);
		if(logger == null)
		{
			logger = createLogView(p, view);
		}
		return logger;
	}

	/**
	 * Builds the log view from a copy of the status bar's configuration node under the key
	 * "logview" and adds it to the perspective's composite; on a CfgException it logs the error
	 * and returns null.
	 */
	protected LogView createLogView(IPerspective p, IStatusbar view)
	{
		LogView logger = null;
		IViewFactory viewFactory = Application.instance().getViewFactory();
		try
		{
			ViewDescription name = new ViewDescription("logview", Translations.get("view.logview.display"));
			logger = (LogView)viewFactory.get(p, p.getComposite(), view.getCfgNode().copyWithNewKey("logview"), name);
			p.getComposite().add(logger);
		}
		catch(CfgException e)
		{
			log.error(e.getMessage(), e);
		}
		return logger;
	}

	/**
	 * Toggles the log view: if it is absent it is created and shown. If it is docked, a visible
	 * view's frame is hidden, after the detail dialog is closed, and a hidden one is shown. If it
	 * floats, a visible view hides the floating view, and a hidden one shows the floating view
	 * with the log view selected. Without a current perspective nothing happens.
	 */
	protected void showHistory(IStatusbar view)
	{
		IPerspective currentPerspective = StatusbarHelper.getCurrentPerspective();
		if(currentPerspective == null)
		{
			return;
		}
		LogView logger = (LogView)currentPerspective.get(LOG_VIEW_DESC);
		if(logger == null)
		{
			logger = createLogView(currentPerspective, view);
			DockableFrame frame = logger.getDockableFrame();
			frame.getDockingManager().showFrame(frame.getKey());
		}
		else
		{
			IFloatingView enclosingFloatingView = ViewUtils.getEnclosingFloatingView(logger);
			if(enclosingFloatingView == null)
			{
				if(logger.isVisibleForUser())
				{
					DockableFrame frame = logger.getDockableFrame();
					AdapterExceptionDialog.getInstance().hideDialog();
					frame.getDockingManager().hideFrame(frame.getKey());
				}
				else
				{
					DockableFrame frame = logger.getDockableFrame();
					frame.getDockingManager().showFrame(frame.getKey());
				}
			}
			else
			{
				if(logger.isVisibleForUser())
				{
					AdapterExceptionDialog.getInstance().hideDialog();
					enclosingFloatingView.hide();
				}
				else
				{
					currentPerspective.show(enclosingFloatingView.getDescription());
					enclosingFloatingView.show(logger.getDescription());
				}
			}
		}
	}

	/**
	 * Builds four menu items for details, copying the current line, copying all lines and clearing
	 * the history. The copy items go through getLogView, so using them can create the log view,
	 * and clearing empties the whole status context.
	 */
	protected JPopupMenu createContextMenu(StatusInformation statusInformation, final IStatusbar view)
	{
		JPopupMenu popupMenu = ComponentFactory.MENU.createPopupMenu(view, view.getLocal(), null);
		JMenuItem detailItem = ComponentFactory.MENU.createContextMenuItem(view, view.getLocal(), Translations.get("menu.statusbar.details"));
		JMenuItem copyItem = ComponentFactory.MENU.createContextMenuItem(view, view.getLocal(), Translations.get("menu.statusbar.copyLineToSystemClipboard"));
		JMenuItem copyAllItem = ComponentFactory.MENU.createContextMenuItem(view, view.getLocal(), Translations.get("menu.statusbar.copyAllLinesToSystemClipboard"));
		JMenuItem clearItem = ComponentFactory.MENU.createContextMenuItem(view, view.getLocal(), Translations.get("menu.statusbar.clearHistory"));
		popupMenu.add(detailItem);
		popupMenu.add(copyItem);
		popupMenu.add(copyAllItem);
		popupMenu.add(clearItem);
		copyItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				getLogView(view).copyToSystemClipboard();
			}
		});
		copyAllItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				getLogView(view).copyAllToSystemClipboard();	
			}
		});
		clearItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				Application.instance().getStatusContext().clearStatusContext();	
			}
		});
		detailItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Reads the view's current information when the item is clicked, so the dialog
				// shows whatever is on display at that moment.
				AdapterExceptionDialog.getInstance().showText(view.getCurrentStatusInformation().getIcon(), view.getCurrentStatusInformation().getMessage(), view.getCurrentStatusInformation().getAdditionalInfo());
			}
		});
		return popupMenu;
	}
}
