/*
 * Replacement for the commercial JIDE class com.jidesoft.docking.DockableFrame, written from its
 * callers in this project. A frame is a panel that is its own RootPaneContainer (getRootPane() and
 * getContentPane() stay inside the frame), with an optional title bar (icon, title, float, auto
 * hide, maximize and hide buttons). Its state (docked, floating, hidden, auto hidden, active,
 * maximized) is kept by the DefaultDockingManager it is added to, which also fires the frame's
 * DockableFrameListeners.
 */
package com.jidesoft.docking;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.docking.event.DockableFrameListener;

public class DockableFrame extends JPanel implements RootPaneContainer {

	private static final long serialVersionUID = 1L;

	/** Frame states; the numbers are the init modes the project configures. */
	static final int STATE_HIDDEN = 0;
	static final int STATE_FLOATING = 1;
	static final int STATE_AUTOHIDE = 2;
	static final int STATE_AUTOHIDE_SHOWING = 3;
	static final int STATE_DOCKED = 4;

	/** Dock sides, as the project configures them. */
	static final int SIDE_NORTH = 1;
	static final int SIDE_SOUTH = 2;
	static final int SIDE_EAST = 4;
	static final int SIDE_WEST = 8;
	static final int SIDE_CENTER = 16;

	static final int BUTTON_CLOSE = 1;
	static final int BUTTON_AUTOHIDE = 2;
	static final int BUTTON_FLOATING = 4;
	static final int BUTTON_MAXIMIZE = 8;

	private final String key;
	private final JRootPane rootPane;
	private final TitlePane titlePane;

	private String title;
	private String tabTitle;
	private String sideTitle;
	private Icon frameIcon;

	DefaultDockingManager dockingManager;
	int state = STATE_HIDDEN;
	boolean active;
	boolean maximized;

	private boolean autohidable = true;
	private boolean dockable = true;
	private boolean floatable = true;
	private boolean hidable = true;
	private boolean maximizable = true;
	private boolean showTitleBar = true;
	private boolean tabDockAllowed = true;
	private boolean available = true;
	private int availableButtons = -1;

	private int initMode = STATE_DOCKED;
	private int initSide = SIDE_CENTER;
	private int initIndex;
	private int dockedWidth = -1;
	private int dockedHeight = -1;
	private Rectangle undockedBounds;

	public DockableFrame(String key) {
		super(new BorderLayout());
		this.key = key;
		this.title = key;
		rootPane = new JRootPane();
		rootPane.setOpaque(false);
		titlePane = new TitlePane();
		add(titlePane, BorderLayout.NORTH);
		add(rootPane, BorderLayout.CENTER);
		Border border = UIManager.getBorder("DockableFrame.border");
		if (border != null) {
			setBorder(border);
		}
	}

	public String getKey() {
		return key;
	}

	public DockingManager getDockingManager() {
		return dockingManager;
	}

	// ------------------------------------------------------------------ root pane container

	@Override
	public JRootPane getRootPane() {
		return rootPane;
	}

	public Container getContentPane() {
		return rootPane.getContentPane();
	}

	public void setContentPane(Container contentPane) {
		rootPane.setContentPane(contentPane);
	}

	public JLayeredPane getLayeredPane() {
		return rootPane.getLayeredPane();
	}

	public void setLayeredPane(JLayeredPane layeredPane) {
		rootPane.setLayeredPane(layeredPane);
	}

	public Component getGlassPane() {
		return rootPane.getGlassPane();
	}

	public void setGlassPane(Component glassPane) {
		rootPane.setGlassPane(glassPane);
	}

	// ------------------------------------------------------------------ titles and icon

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		titlePane.update();
		tabChanged();
	}

	public String getTabTitle() {
		return tabTitle != null ? tabTitle : title;
	}

	public void setTabTitle(String tabTitle) {
		this.tabTitle = tabTitle;
		tabChanged();
	}

	public String getSideTitle() {
		return sideTitle != null ? sideTitle : getTabTitle();
	}

	public void setSideTitle(String sideTitle) {
		this.sideTitle = sideTitle;
		if (dockingManager != null) {
			dockingManager.frameTitleChanged(this);
		}
	}

	public Icon getFrameIcon() {
		return frameIcon;
	}

	public void setFrameIcon(Icon frameIcon) {
		this.frameIcon = frameIcon;
		titlePane.update();
		tabChanged();
	}

	private void tabChanged() {
		if (getParent() instanceof FrameContainer) {
			((FrameContainer) getParent()).updateTab(this);
		}
		if (dockingManager != null) {
			dockingManager.frameTitleChanged(this);
		}
	}

	// ------------------------------------------------------------------ state (kept by the manager)

	public boolean isActive() {
		return active;
	}

	public boolean isHidden() {
		return state == STATE_HIDDEN;
	}

	public boolean isFloated() {
		return state == STATE_FLOATING;
	}

	public boolean isAutohide() {
		return state == STATE_AUTOHIDE;
	}

	public boolean isAutohideShowing() {
		return state == STATE_AUTOHIDE_SHOWING;
	}

	boolean isDocked() {
		return state == STATE_DOCKED;
	}

	public boolean isMaximized() {
		return maximized;
	}

	// ------------------------------------------------------------------ capabilities

	public boolean isAutohidable() {
		return autohidable;
	}

	public void setAutohidable(boolean autohidable) {
		this.autohidable = autohidable;
		titlePane.update();
	}

	public boolean isDockable() {
		return dockable;
	}

	public void setDockable(boolean dockable) {
		this.dockable = dockable;
		titlePane.update();
	}

	public boolean isFloatable() {
		return floatable;
	}

	public void setFloatable(boolean floatable) {
		this.floatable = floatable;
		titlePane.update();
	}

	public boolean isHidable() {
		return hidable;
	}

	public void setHidable(boolean hidable) {
		this.hidable = hidable;
		titlePane.update();
	}

	public boolean isMaximizable() {
		return maximizable;
	}

	public void setMaximizable(boolean maximizable) {
		this.maximizable = maximizable;
		titlePane.update();
	}

	public boolean isShowTitleBar() {
		return showTitleBar;
	}

	public void setShowTitleBar(boolean showTitleBar) {
		this.showTitleBar = showTitleBar;
		titlePane.setVisible(showTitleBar);
		revalidate();
	}

	public boolean isTabDockAllowed() {
		return tabDockAllowed;
	}

	public void setTabDockAllowed(boolean tabDockAllowed) {
		this.tabDockAllowed = tabDockAllowed;
	}

	/**
	 * An unavailable frame is kept out of the layout altogether.
	 */
	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		boolean old = this.available;
		this.available = available;
		if (old && !available && dockingManager != null) {
			dockingManager.hideFrame(key);
		}
	}

	public void setAvailableButtons(int availableButtons) {
		this.availableButtons = availableButtons;
		titlePane.update();
	}

	boolean isButtonAvailable(int button) {
		return (availableButtons & button) != 0;
	}

	// ------------------------------------------------------------------ initial placement and sizes

	int getInitMode() {
		return initMode;
	}

	public void setInitMode(int initMode) {
		this.initMode = initMode;
	}

	int getInitSide() {
		return initSide;
	}

	public void setInitSide(int initSide) {
		this.initSide = initSide;
	}

	int getInitIndex() {
		return initIndex;
	}

	public void setInitIndex(int initIndex) {
		this.initIndex = initIndex;
	}

	int getDockedWidth() {
		return dockedWidth;
	}

	public void setDockedWidth(int dockedWidth) {
		this.dockedWidth = dockedWidth;
	}

	int getDockedHeight() {
		return dockedHeight;
	}

	public void setDockedHeight(int dockedHeight) {
		this.dockedHeight = dockedHeight;
	}

	Rectangle getUndockedBounds() {
		return undockedBounds;
	}

	public void setUndockedBounds(Rectangle undockedBounds) {
		this.undockedBounds = undockedBounds == null ? null : new Rectangle(undockedBounds);
	}

	// ------------------------------------------------------------------ listeners

	public void addDockableFrameListener(DockableFrameListener listener) {
		listenerList.add(DockableFrameListener.class, listener);
	}

	public void removeDockableFrameListener(DockableFrameListener listener) {
		listenerList.remove(DockableFrameListener.class, listener);
	}

	void fireFrameEvent(int id) {
		DockableFrameListener[] listeners = listenerList.getListeners(DockableFrameListener.class);
		if (listeners.length == 0) {
			return;
		}
		DockableFrameEvent event = new DockableFrameEvent(this, id);
		for (DockableFrameListener listener : listeners) {
			switch (id) {
				case DockableFrameEvent.DOCKABLE_FRAME_ADDED:
					listener.dockableFrameAdded(event);
					break;
				case DockableFrameEvent.DOCKABLE_FRAME_REMOVED:
					listener.dockableFrameRemoved(event);
					break;
				case DockableFrameEvent.DOCKABLE_FRAME_SHOWN:
					listener.dockableFrameShown(event);
					break;
				case DockableFrameEvent.DOCKABLE_FRAME_HIDDEN:
					listener.dockableFrameHidden(event);
					break;
				case DockableFrameEvent.DOCKABLE_FRAME_DOCKED:
					listener.dockableFrameDocked(event);
					break;
				case DockableFrameEvent.DOCKABLE_FRAME_FLOATING:
					listener.dockableFrameFloating(event);
					break;
				case DockableFrameEvent.DOCKABLE_FRAME_AUTOHIDDEN:
					listener.dockableFrameAutohidden(event);
					break;
				case DockableFrameEvent.DOCKABLE_FRAME_AUTOHIDESHOWING:
					listener.dockableFrameAutohideShowing(event);
					break;
				case DockableFrameEvent.DOCKABLE_FRAME_ACTIVATED:
					listener.dockableFrameActivated(event);
					break;
				case DockableFrameEvent.DOCKABLE_FRAME_DEACTIVATED:
					listener.dockableFrameDeactivated(event);
					break;
				case DockableFrameEvent.DOCKABLE_FRAME_TABSHOWN:
					listener.dockableFrameTabShown(event);
					break;
				case DockableFrameEvent.DOCKABLE_FRAME_TABHIDDEN:
					listener.dockableFrameTabHidden(event);
					break;
				case DockableFrameEvent.DOCKABLE_FRAME_MAXIMIZED:
					listener.dockableFrameMaximized(event);
					break;
				case DockableFrameEvent.DOCKABLE_FRAME_RESTORED:
					listener.dockableFrameRestored(event);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Called by the manager whenever state, activation or maximization changed.
	 */
	void stateChanged() {
		titlePane.update();
	}

	public void dispose() {
		DockableFrameListener[] listeners = listenerList.getListeners(DockableFrameListener.class);
		for (DockableFrameListener listener : listeners) {
			listenerList.remove(DockableFrameListener.class, listener);
		}
		dockingManager = null;
	}

	@Override
	public String toString() {
		return getClass().getName() + "[" + key + "]";
	}

	// ------------------------------------------------------------------ title bar

	/**
	 * Title bar: icon and title on the left, the frame buttons on the right. A press activates the
	 * frame, a double click maximizes or restores it, the popup trigger opens the frame menu and a
	 * drag moves the frame.
	 */
	private class TitlePane extends JPanel {

		private static final long serialVersionUID = 1L;

		private final JLabel label = new JLabel();
		private final JButton floatButton = createButton(ButtonIcon.FLOAT);
		private final JButton autohideButton = createButton(ButtonIcon.AUTOHIDE);
		private final JButton maximizeButton = createButton(ButtonIcon.MAXIMIZE);
		private final JButton hideButton = createButton(ButtonIcon.CLOSE);

		TitlePane() {
			super(new BorderLayout());
			Box buttons = Box.createHorizontalBox();
			buttons.add(floatButton);
			buttons.add(autohideButton);
			buttons.add(maximizeButton);
			buttons.add(hideButton);
			buttons.setOpaque(false);
			add(label, BorderLayout.CENTER);
			add(buttons, BorderLayout.EAST);
			Border border = UIManager.getBorder("DockableFrame.titleBorder");
			Insets margin = UIManager.getInsets("DockableFrameTitlePane.margin");
			if (margin != null) {
				Border marginBorder = BorderFactory.createEmptyBorder(margin.top, margin.left, margin.bottom, margin.right);
				border = border == null ? marginBorder : BorderFactory.createCompoundBorder(border, marginBorder);
			}
			setBorder(border);
			MouseAdapter mouse = new TitleMouseHandler();
			addMouseListener(mouse);
			addMouseMotionListener(mouse);
			label.addMouseListener(mouse);
			label.addMouseMotionListener(mouse);
			floatButton.addActionListener(e -> {
				DefaultDockingManager manager = dockingManager;
				if (manager != null) {
					if (isFloated()) {
						manager.dockFrame(key);
					} else {
						manager.floatFrame(key, null, true);
					}
				}
			});
			autohideButton.addActionListener(e -> {
				DefaultDockingManager manager = dockingManager;
				if (manager != null) {
					if (isAutohide() || isAutohideShowing()) {
						manager.dockFrame(key);
					} else {
						manager.autohideFrame(key);
					}
				}
			});
			maximizeButton.addActionListener(e -> {
				DefaultDockingManager manager = dockingManager;
				if (manager != null) {
					if (maximized) {
						manager.restoreFrame();
					} else {
						manager.maximizeFrame(key);
					}
				}
			});
			hideButton.addActionListener(e -> {
				DefaultDockingManager manager = dockingManager;
				if (manager != null) {
					manager.hideFrame(key);
				}
			});
			update();
		}

		private JButton createButton(ButtonIcon icon) {
			JButton button = new JButton(icon);
			button.setFocusable(false);
			button.setBorderPainted(false);
			button.setContentAreaFilled(false);
			button.setMargin(new Insets(0, 0, 0, 0));
			button.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
			return button;
		}

		void update() {
			label.setText(title);
			Object showIcon = UIManager.get("DockableFrameTitlePane.showIcon");
			label.setIcon(Boolean.FALSE.equals(showIcon) ? null : frameIcon);
			Font font = UIManager.getFont("DockableFrameTitlePane.font");
			if (font != null) {
				label.setFont(font);
			}
			boolean docked = state == STATE_DOCKED;
			floatButton.setVisible(floatable && isButtonAvailable(BUTTON_FLOATING) && (docked || isFloated()));
			autohideButton.setVisible(autohidable && isButtonAvailable(BUTTON_AUTOHIDE) && (docked || isAutohideShowing()));
			maximizeButton.setVisible(maximizable && isButtonAvailable(BUTTON_MAXIMIZE) && docked);
			maximizeButton.setIcon(maximized ? ButtonIcon.RESTORE : ButtonIcon.MAXIMIZE);
			hideButton.setVisible(hidable && isButtonAvailable(BUTTON_CLOSE));
			Color background = UIManager.getColor(active ? "DockableFrame.activeTitleBackground" : "DockableFrame.inactiveTitleBackground");
			Color foreground = UIManager.getColor(active ? "DockableFrame.activeTitleForeground" : "DockableFrame.inactiveTitleForeground");
			if (background != null) {
				setBackground(background);
			}
			if (foreground != null) {
				label.setForeground(foreground);
			}
			repaint();
		}

		@Override
		public Dimension getPreferredSize() {
			Dimension size = super.getPreferredSize();
			size.width = Math.min(size.width, 60);
			return size;
		}
	}

	private class TitleMouseHandler extends MouseAdapter {

		private Point pressedAt;
		private boolean dragging;

		@Override
		public void mousePressed(MouseEvent e) {
			DefaultDockingManager manager = dockingManager;
			if (manager == null) {
				return;
			}
			if (SwingUtilities.isLeftMouseButton(e)) {
				pressedAt = e.getLocationOnScreen();
				if (!active) {
					manager.activateFrame(key);
				}
			}
			maybeShowPopup(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			DefaultDockingManager manager = dockingManager;
			if (dragging && manager != null) {
				manager.endDraggingFrame(DockableFrame.this);
			}
			dragging = false;
			pressedAt = null;
			maybeShowPopup(e);
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			DefaultDockingManager manager = dockingManager;
			if (manager != null && SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
				manager.doubleClicked(DockableFrame.this);
			}
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			DefaultDockingManager manager = dockingManager;
			if (manager == null || pressedAt == null) {
				return;
			}
			Point now = e.getLocationOnScreen();
			if (!dragging) {
				if (Math.abs(now.x - pressedAt.x) + Math.abs(now.y - pressedAt.y) < 6) {
					return;
				}
				Point origin = getLocationOnScreen();
				dragging = true;
				manager.beginDraggingFrame(DockableFrame.this, pressedAt.x, pressedAt.y,
						(pressedAt.x - origin.x) / (double) Math.max(1, getWidth()),
						(pressedAt.y - origin.y) / (double) Math.max(1, getHeight()), !e.isShiftDown());
			}
			manager.dragFrameOnScreen(DockableFrame.this, now);
		}

		private void maybeShowPopup(MouseEvent e) {
			DefaultDockingManager manager = dockingManager;
			if (e.isPopupTrigger() && manager != null) {
				manager.showContextMenu(e.getComponent(), e.getPoint(), DockableFrame.this, false);
			}
		}
	}

	/**
	 * Small line-drawn icons for the title bar buttons.
	 */
	static final class ButtonIcon implements Icon {

		static final ButtonIcon CLOSE = new ButtonIcon(0);
		static final ButtonIcon MAXIMIZE = new ButtonIcon(1);
		static final ButtonIcon RESTORE = new ButtonIcon(2);
		static final ButtonIcon FLOAT = new ButtonIcon(3);
		static final ButtonIcon AUTOHIDE = new ButtonIcon(4);

		private final int kind;

		private ButtonIcon(int kind) {
			this.kind = kind;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setColor(c.getForeground() != null ? c.getForeground() : Color.DARK_GRAY);
			g2.setStroke(new BasicStroke(1.3f));
			g2.translate(x, y);
			switch (kind) {
				case 0:
					g2.drawLine(2, 2, 8, 8);
					g2.drawLine(8, 2, 2, 8);
					break;
				case 1:
					g2.drawRect(1, 1, 8, 8);
					g2.drawLine(1, 2, 9, 2);
					break;
				case 2:
					g2.drawRect(1, 3, 6, 6);
					g2.drawLine(3, 1, 9, 1);
					g2.drawLine(9, 1, 9, 7);
					break;
				case 3:
					g2.drawRect(3, 1, 6, 5);
					g2.drawRect(1, 4, 5, 5);
					break;
				default:
					g2.drawLine(5, 1, 5, 6);
					g2.drawRect(3, 1, 4, 5);
					g2.drawLine(1, 6, 9, 6);
					g2.drawLine(5, 6, 5, 9);
					break;
			}
			g2.dispose();
		}

		public int getIconWidth() {
			return 11;
		}

		public int getIconHeight() {
			return 11;
		}
	}

	JComponent getTitlePane() {
		return titlePane;
	}
}
