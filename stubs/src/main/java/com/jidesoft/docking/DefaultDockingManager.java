/*
 * Replacement for the commercial JIDE class com.jidesoft.docking.DefaultDockingManager, written
 * from its callers in this project. It lays out DockableFrames inside the given container:
 *
 * - docked frames sit in FrameContainers (tabbed panes; frames sharing a place are tabs of one
 *   container), the containers in nested jide-oss JideSplitPanes; the default layout puts frames
 *   by their init mode, side (NORTH 1, SOUTH 2, EAST 4, WEST 8, CENTER 16) and index, frames with
 *   the same side and index sharing one container; a side takes the docked width or height of its
 *   frames (FrameContainer.getPreferredSize), the centre the rest;
 * - frames can be hidden and shown again at their last place, floated into FloatingWindows (a
 *   FloatingContainer), auto hidden into a side bar and shown from there over the layout,
 *   maximized over the whole layout and restored, moved onto or beside other frames (also by
 *   dragging their title bar or tab), activated (also by focus);
 * - every state change fires the matching DockableFrameEvent to the frame's listeners;
 * - layouts are saved and loaded in this replacement's own text format (first line
 *   "docking-layout 1"); loadLayoutFrom answers false for anything else and leaves the layout as
 *   it was.
 */
package com.jidesoft.docking;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.swing.JideBoxLayout;
import com.jidesoft.swing.JideSplitPane;

public class DefaultDockingManager implements DockingManager {

	private static final String LAYOUT_HEADER = "docking-layout 1";
	private static final String CONSTRAINT = "DefaultDockingManager.constraint";
	private static final String CARD_DOCKED = "docked";
	private static final String CARD_MAXIMIZED = "maximized";

	private final RootPaneContainer rootPaneContainer;
	private final Container container;
	private final JPanel workspace = new JPanel(new BorderLayout());
	private final CardLayout cards = new CardLayout();
	private final JPanel centerCards = new JPanel(cards);
	private final JPanel dockedArea = new JPanel(new BorderLayout());
	private final JPanel maximizedArea = new JPanel(new BorderLayout());
	private final Map<Integer, SideBar> sideBars = new HashMap<Integer, SideBar>();

	private final Map<String, DockableFrame> frames = new LinkedHashMap<String, DockableFrame>();
	/** Where a hidden frame goes back to when it is shown. */
	private final Map<String, Place> hiddenPlaces = new HashMap<String, Place>();
	/** Where a floating or auto hidden frame goes back to when it is docked. */
	private final Map<String, Place> dockedPlaces = new HashMap<String, Place>();
	private final List<FloatingWindow> floatingWindows = new ArrayList<FloatingWindow>();

	private DockableFrame activeFrame;
	private DockableFrame maximizedFrame;
	private FrameContainer maximizedContainer;
	private JComponent maximizedPlaceholder;
	private DockableFrame autohideShowingFrame;
	private JPanel autohidePanel;
	private JLayeredPane autohideLayer;

	private boolean loadingLayoutData;
	private boolean floatingFramesVisible = true;
	private TabbedPaneCustomizer tabbedPaneCustomizer;
	private PopupMenuCustomizer popupMenuCustomizer;
	private boolean showContextMenu = true;
	private int doubleClickAction = 1;
	private boolean sidebarRollover;
	private boolean heavyweightComponentEnabled;
	private boolean usePref;

	private DockableFrame draggedFrame;
	private Point dragOffset;
	private boolean dragDocking;
	private Drop currentDrop;
	private DragOutline dragOutline;
	private JLayeredPane dragLayer;

	private final PropertyChangeListener focusListener = evt -> {
		Object focused = evt.getNewValue();
		if (focused instanceof Component) {
			DockableFrame frame = findOwnFrame((Component) focused);
			if (frame != null && frame != activeFrame && !frame.isHidden()) {
				activate(frame, false);
			}
		}
	};

	public DefaultDockingManager(RootPaneContainer rootPaneContainer, Container container) {
		this.rootPaneContainer = rootPaneContainer;
		this.container = container;
		workspace.setOpaque(false);
		centerCards.setOpaque(false);
		dockedArea.setOpaque(false);
		maximizedArea.setOpaque(false);
		centerCards.add(dockedArea, CARD_DOCKED);
		centerCards.add(maximizedArea, CARD_MAXIMIZED);
		workspace.add(centerCards, BorderLayout.CENTER);
		addSideBar(DockableFrame.SIDE_NORTH, BorderLayout.NORTH, BoxLayout.X_AXIS);
		addSideBar(DockableFrame.SIDE_SOUTH, BorderLayout.SOUTH, BoxLayout.X_AXIS);
		addSideBar(DockableFrame.SIDE_EAST, BorderLayout.EAST, BoxLayout.Y_AXIS);
		addSideBar(DockableFrame.SIDE_WEST, BorderLayout.WEST, BoxLayout.Y_AXIS);
		container.add(workspace, BorderLayout.CENTER);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("permanentFocusOwner", focusListener);
	}

	private void addSideBar(int side, String position, int axis) {
		SideBar bar = new SideBar(axis);
		sideBars.put(side, bar);
		workspace.add(bar, position);
	}

	public RootPaneContainer getRootPaneContainer() {
		return rootPaneContainer;
	}

	public Container getMainContainer() {
		return workspace;
	}

	// ====================================================================== frames

	public void addFrame(DockableFrame frame) {
		if (frame == null) {
			return;
		}
		String key = frame.getKey();
		if (frames.containsKey(key)) {
			removeFrame(key);
		}
		frames.put(key, frame);
		frame.dockingManager = this;
		frame.state = DockableFrame.STATE_HIDDEN;
		frame.fireFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_ADDED);
		if (!loadingLayoutData) {
			placeInitially(frame);
			revalidate();
		}
	}

	public void removeFrame(String key) {
		DockableFrame frame = frames.get(key);
		if (frame == null) {
			return;
		}
		if (frame == maximizedFrame) {
			restoreFrame();
		}
		detach(frame);
		frames.remove(key);
		dockedPlaces.remove(key);
		if (activeFrame == frame) {
			activeFrame = null;
			frame.active = false;
		}
		frame.state = DockableFrame.STATE_HIDDEN;
		frame.stateChanged();
		frame.fireFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_REMOVED);
		revalidate();
	}

	public void removeAllFrames() {
		// the tabs belong to the Swing thread; a teardown from another thread (logout) is done there
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(this::removeAllFrames);
			return;
		}
		for (String key : new ArrayList<String>(frames.keySet())) {
			removeFrame(key);
		}
	}

	public void removeFromHiddenFrames(String key) {
		hiddenPlaces.remove(key);
	}

	public void removeExtraContexts() {
		hiddenPlaces.keySet().retainAll(frames.keySet());
		dockedPlaces.keySet().retainAll(frames.keySet());
	}

	public DockableFrame getFrame(String key) {
		return key == null ? null : frames.get(key);
	}

	public Collection<String> getAllFrames() {
		return new ArrayList<String>(frames.keySet());
	}

	public DockableFrame getActiveFrame() {
		return activeFrame;
	}

	public String getActiveFrameKey() {
		return activeFrame == null ? null : activeFrame.getKey();
	}

	public DockableFrame getMaximizedFrame() {
		return maximizedFrame;
	}

	// ====================================================================== default layout

	public void beginLoadLayoutData() {
		loadingLayoutData = true;
	}

	/**
	 * Lays all frames out by their init mode, side and index.
	 */
	public void resetToDefault() {
		loadingLayoutData = false;
		clearLayout();
		Map<Integer, TreeMap<Integer, FrameContainer>> groups = new HashMap<Integer, TreeMap<Integer, FrameContainer>>();
		for (DockableFrame frame : frames.values()) {
			if (placeUndocked(frame)) {
				continue;
			}
			int side = normalizeSide(frame.getInitSide());
			TreeMap<Integer, FrameContainer> sideGroups = groups.computeIfAbsent(side, k -> new TreeMap<Integer, FrameContainer>());
			FrameContainer frameContainer = sideGroups.get(frame.getInitIndex());
			if (frameContainer == null) {
				frameContainer = createContainer();
				frameContainer.dockedSide = side == DockableFrame.SIDE_CENTER ? 0 : side;
				sideGroups.put(frame.getInitIndex(), frameContainer);
			}
			frameContainer.addFrame(frame, -1);
			changeState(frame, DockableFrame.STATE_DOCKED);
		}
		Component center = combine(JideSplitPane.HORIZONTAL_SPLIT, groups.get(DockableFrame.SIDE_CENTER), JideBoxLayout.VARY);
		Component west = combine(JideSplitPane.VERTICAL_SPLIT, groups.get(DockableFrame.SIDE_WEST), JideBoxLayout.FLEXIBLE);
		Component east = combine(JideSplitPane.VERTICAL_SPLIT, groups.get(DockableFrame.SIDE_EAST), JideBoxLayout.FLEXIBLE);
		Component north = combine(JideSplitPane.HORIZONTAL_SPLIT, groups.get(DockableFrame.SIDE_NORTH), JideBoxLayout.FLEXIBLE);
		Component south = combine(JideSplitPane.HORIZONTAL_SPLIT, groups.get(DockableFrame.SIDE_SOUTH), JideBoxLayout.FLEXIBLE);
		Component middle = combine(JideSplitPane.HORIZONTAL_SPLIT, new Component[] {west, center, east},
				new String[] {JideBoxLayout.FLEXIBLE, JideBoxLayout.VARY, JideBoxLayout.FLEXIBLE});
		Component root = combine(JideSplitPane.VERTICAL_SPLIT, new Component[] {north, middle, south},
				new String[] {JideBoxLayout.FLEXIBLE, JideBoxLayout.VARY, JideBoxLayout.FLEXIBLE});
		setRoot(root);
		revalidate();
	}

	private static int normalizeSide(int side) {
		switch (side) {
			case DockableFrame.SIDE_NORTH:
			case DockableFrame.SIDE_SOUTH:
			case DockableFrame.SIDE_EAST:
			case DockableFrame.SIDE_WEST:
				return side;
			default:
				return DockableFrame.SIDE_CENTER;
		}
	}

	private Component combine(int orientation, TreeMap<Integer, FrameContainer> group, String constraint) {
		if (group == null || group.isEmpty()) {
			return null;
		}
		Component[] components = group.values().toArray(new Component[0]);
		String[] constraints = new String[components.length];
		Arrays.fill(constraints, constraint);
		Component combined = combine(orientation, components, constraints);
		setConstraint(combined, constraint);
		return combined;
	}

	private Component combine(int orientation, Component[] components, String[] constraints) {
		List<Component> present = new ArrayList<Component>();
		List<String> presentConstraints = new ArrayList<String>();
		for (int i = 0; i < components.length; i++) {
			if (components[i] != null) {
				present.add(components[i]);
				presentConstraints.add(constraints[i]);
			}
		}
		if (present.isEmpty()) {
			return null;
		}
		if (present.size() == 1) {
			return present.get(0);
		}
		JideSplitPane split = createSplit(orientation);
		for (int i = 0; i < present.size(); i++) {
			insertPane(split, present.get(i), presentConstraints.get(i), i);
		}
		return split;
	}

	/**
	 * Puts a frame where its init mode says, next to frames of the same side and index if there
	 * are any.
	 */
	private void placeInitially(DockableFrame frame) {
		if (!placeUndocked(frame)) {
			dockAtInitPlace(frame);
		}
	}

	/**
	 * Hides, floats or auto hides a frame as its init mode says (an unavailable frame is hidden);
	 * false for a frame to dock.
	 */
	private boolean placeUndocked(DockableFrame frame) {
		switch (frame.isAvailable() ? frame.getInitMode() : DockableFrame.STATE_HIDDEN) {
			case DockableFrame.STATE_HIDDEN:
				changeState(frame, DockableFrame.STATE_HIDDEN);
				return true;
			case DockableFrame.STATE_FLOATING:
				floatInternal(frame, frame.getUndockedBounds(), null);
				return true;
			case DockableFrame.STATE_AUTOHIDE:
			case DockableFrame.STATE_AUTOHIDE_SHOWING:
				autohideInternal(frame, normalizeSide(frame.getInitSide()));
				return true;
			default:
				return false;
		}
	}

	private void dockAtInitPlace(DockableFrame frame) {
		int side = normalizeSide(frame.getInitSide());
		for (DockableFrame other : frames.values()) {
			if (other != frame && other.isDocked() && other.getParent() instanceof FrameContainer
					&& normalizeSide(other.getInitSide()) == side && other.getInitIndex() == frame.getInitIndex()
					&& isInLayout(other.getParent())) {
				((FrameContainer) other.getParent()).addFrame(frame, -1);
				changeState(frame, DockableFrame.STATE_DOCKED);
				return;
			}
		}
		FrameContainer frameContainer = createContainer();
		frameContainer.dockedSide = side == DockableFrame.SIDE_CENTER ? 0 : side;
		frameContainer.addFrame(frame, -1);
		Component root = getRoot();
		if (root == null) {
			setRoot(frameContainer);
		} else if (side == DockableFrame.SIDE_CENTER && findCenter(root) instanceof JideSplitPane) {
			// the centre's frames are all hidden: the frame takes the centre's place, after the panes
			// that lie before the middle of the split the centre was taken from
			JideSplitPane split = (JideSplitPane) findCenter(root);
			int index = 0;
			for (int i = 0; i < split.getPaneCount(); i++) {
				Rectangle r = split.getPaneAt(i).getBounds();
				if (split.getOrientation() == JideSplitPane.HORIZONTAL_SPLIT ? r.getCenterX() < split.getWidth() / 2.0
						: r.getCenterY() < split.getHeight() / 2.0) {
					index = i + 1;
				}
			}
			insertPane(split, frameContainer, JideBoxLayout.VARY, index);
		} else if (side == DockableFrame.SIDE_CENTER) {
			dockBeside(frameContainer, findCenter(root), DockableFrame.SIDE_EAST, JideBoxLayout.VARY);
		} else {
			dockBeside(frameContainer, root, side, JideBoxLayout.FLEXIBLE);
		}
		changeState(frame, DockableFrame.STATE_DOCKED);
	}

	/**
	 * The pane that takes the remaining space: follows VARY panes down the split tree.
	 */
	private Component findCenter(Component component) {
		if (component instanceof JideSplitPane) {
			JideSplitPane split = (JideSplitPane) component;
			for (int i = 0; i < split.getPaneCount(); i++) {
				Component pane = split.getPaneAt(i);
				if (JideBoxLayout.VARY.equals(getConstraint(pane))) {
					return findCenter(pane);
				}
			}
		}
		return component;
	}

	// ====================================================================== show, hide, activate

	public void showFrame(String key) {
		showFrame(key, true);
	}

	public void showFrame(String key, boolean activate) {
		DockableFrame frame = frames.get(key);
		if (frame == null) {
			return;
		}
		if (frame.isHidden()) {
			frame.setAvailable(true);
			Place place = hiddenPlaces.remove(key);
			if (place == null) {
				placeInitially(frame);
				if (frame.isHidden()) {
					dockAtInitPlace(frame);
				}
			} else {
				restorePlace(frame, place);
			}
			revalidate();
		}
		if (frame.isAutohide() && activate) {
			showAutohide(frame);
		}
		if (frame.getParent() instanceof FrameContainer) {
			((FrameContainer) frame.getParent()).setSelectedComponent(frame);
		}
		if (frame.isFloated()) {
			FloatingWindow window = getFloatingWindow(frame);
			if (window != null && floatingFramesVisible && !window.isVisible()) {
				window.setVisible(true);
			}
		}
		if (activate) {
			activate(frame, true);
		}
	}

	public void hideFrame(String key) {
		DockableFrame frame = frames.get(key);
		if (frame == null || frame.isHidden()) {
			return;
		}
		if (frame == maximizedFrame) {
			restoreFrame();
		}
		Place place = detach(frame);
		if (place != null) {
			hiddenPlaces.put(key, place);
		}
		if (activeFrame == frame) {
			deactivateActive();
		}
		changeState(frame, DockableFrame.STATE_HIDDEN);
		revalidate();
	}

	public void activateFrame(String key) {
		DockableFrame frame = frames.get(key);
		if (frame != null) {
			activate(frame, true);
		}
	}

	private void activate(DockableFrame frame, boolean requestFocus) {
		if (frame.isHidden()) {
			showFrame(frame.getKey(), false);
		}
		if (frame.isAutohide()) {
			showAutohide(frame);
		}
		if (autohideShowingFrame != null && autohideShowingFrame != frame) {
			hideAutohideShowing();
		}
		if (frame.getParent() instanceof FrameContainer) {
			FrameContainer frameContainer = (FrameContainer) frame.getParent();
			if (frameContainer.getSelectedComponent() != frame) {
				frameContainer.setSelectedComponent(frame);
			}
		}
		if (activeFrame != frame) {
			deactivateActive();
			activeFrame = frame;
			frame.active = true;
			frame.stateChanged();
			frame.fireFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_ACTIVATED);
		}
		if (requestFocus) {
			focusFrame(frame);
		}
	}

	private void deactivateActive() {
		DockableFrame old = activeFrame;
		activeFrame = null;
		if (old != null) {
			old.active = false;
			old.stateChanged();
			old.fireFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_DEACTIVATED);
		}
	}

	private void focusFrame(DockableFrame frame) {
		Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		if (owner != null && SwingUtilities.isDescendingFrom(owner, frame)) {
			return;
		}
		Component first = firstFocusable(frame.getContentPane(), new FocusPolicy());
		if (first != null) {
			first.requestFocusInWindow();
		}
	}

	private static Component firstFocusable(Component component, FocusPolicy policy) {
		if (!component.isShowing()) {
			return null;
		}
		if (policy.accepts(component)) {
			return component;
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				Component found = firstFocusable(child, policy);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static class FocusPolicy extends LayoutFocusTraversalPolicy {
		private static final long serialVersionUID = 1L;

		boolean accepts(Component component) {
			return !(component instanceof JPanel) && accept(component);
		}
	}

	private DockableFrame findOwnFrame(Component component) {
		for (Component c = component; c != null; c = c.getParent()) {
			if (c instanceof DockableFrame && frames.get(((DockableFrame) c).getKey()) == c) {
				return (DockableFrame) c;
			}
		}
		return null;
	}

	void doubleClicked(DockableFrame frame) {
		if (doubleClickAction == 0) {
			if (frame.isFloated()) {
				dockFrame(frame.getKey());
			} else if (frame.isFloatable()) {
				floatFrame(frame.getKey(), null, true);
			}
		} else if (frame.isMaximized()) {
			restoreFrame();
		} else if (frame.isMaximizable() && frame.isDocked()) {
			maximizeFrame(frame.getKey());
		}
	}

	void frameTitleChanged(DockableFrame frame) {
		for (SideBar bar : sideBars.values()) {
			bar.update(frame);
		}
		FloatingWindow window = getFloatingWindow(frame);
		if (window != null) {
			window.updateTitle();
		}
	}

	// ====================================================================== maximize

	public void maximizeFrame(String key) {
		DockableFrame frame = frames.get(key);
		if (frame == null) {
			return;
		}
		if (maximizedFrame != null) {
			if (maximizedFrame == frame) {
				return;
			}
			restoreFrame();
		}
		if (frame.isHidden()) {
			showFrame(key, false);
		}
		if (!frame.isDocked() || !(frame.getParent() instanceof FrameContainer)) {
			return;
		}
		FrameContainer frameContainer = (FrameContainer) frame.getParent();
		if (!isInLayout(frameContainer)) {
			return;
		}
		maximizedPlaceholder = new JPanel();
		maximizedPlaceholder.setOpaque(false);
		replaceInLayout(frameContainer, maximizedPlaceholder);
		maximizedContainer = frameContainer;
		maximizedArea.add(frameContainer, BorderLayout.CENTER);
		cards.show(centerCards, CARD_MAXIMIZED);
		frameContainer.setSelectedComponent(frame);
		maximizedFrame = frame;
		frame.maximized = true;
		frame.stateChanged();
		revalidate();
		frame.fireFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_MAXIMIZED);
		activate(frame, true);
	}

	public void restoreFrame() {
		DockableFrame frame = maximizedFrame;
		if (frame == null) {
			return;
		}
		maximizedArea.remove(maximizedContainer);
		replaceInLayout(maximizedPlaceholder, maximizedContainer);
		cards.show(centerCards, CARD_DOCKED);
		maximizedFrame = null;
		maximizedContainer = null;
		maximizedPlaceholder = null;
		frame.maximized = false;
		frame.stateChanged();
		revalidate();
		frame.fireFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_RESTORED);
	}

	// ====================================================================== floating

	public void floatFrame(String key, Rectangle bounds, boolean isFloating) {
		DockableFrame frame = frames.get(key);
		if (frame == null || !isFloating) {
			return;
		}
		if (frame == maximizedFrame) {
			restoreFrame();
		}
		if (frame.isFloated()) {
			FloatingWindow window = getFloatingWindow(frame);
			if (window != null && window.frameContainer.getTabCount() == 1) {
				if (bounds != null && bounds.width > 0 && bounds.height > 0) {
					window.setBounds(bounds);
				}
				return;
			}
		}
		hiddenPlaces.remove(key);
		Place place = detach(frame);
		if (place != null && place.state == DockableFrame.STATE_DOCKED) {
			dockedPlaces.put(key, place);
		}
		floatInternal(frame, bounds, null);
		revalidate();
	}

	private void floatInternal(DockableFrame frame, Rectangle bounds, FloatingWindow into) {
		FloatingWindow window = into;
		if (window == null) {
			window = new FloatingWindow();
			Rectangle r = bounds != null ? new Rectangle(bounds) : frame.getUndockedBounds();
			Dimension preferred = frame.getPreferredSize();
			if (r == null) {
				r = new Rectangle(0, 0, preferred.width, preferred.height);
			}
			if (r.width <= 0 || r.height <= 0) {
				r.width = Math.max(preferred.width, 200);
				r.height = Math.max(preferred.height, 150);
			}
			window.frameContainer.addFrame(frame, -1);
			window.pack();
			Window owner = window.getOwner();
			if (r.x == 0 && r.y == 0 && owner != null && owner.isShowing()) {
				Rectangle ownerBounds = owner.getBounds();
				r.x = ownerBounds.x + (ownerBounds.width - r.width) / 2;
				r.y = ownerBounds.y + (ownerBounds.height - r.height) / 2;
			}
			window.setBounds(r);
			floatingWindows.add(window);
		} else {
			window.frameContainer.addFrame(frame, -1);
		}
		window.frameContainer.setSelectedComponent(frame);
		window.updateTitle();
		changeState(frame, DockableFrame.STATE_FLOATING);
		if (floatingFramesVisible && !window.isVisible()) {
			window.setVisible(true);
		}
	}

	/**
	 * Puts a floating or auto hidden frame back where it was docked.
	 */
	void dockFrame(String key) {
		DockableFrame frame = frames.get(key);
		if (frame == null || frame.isDocked()) {
			return;
		}
		Place place = detach(frame);
		hiddenPlaces.remove(key);
		Place docked = dockedPlaces.remove(key);
		if (docked != null) {
			restorePlace(frame, docked);
		} else {
			dockAtInitPlace(frame);
		}
		if (place == null) {
			changeState(frame, DockableFrame.STATE_DOCKED);
		}
		revalidate();
		activate(frame, true);
	}

	public void setFloatingFramesVisible(boolean visible) {
		floatingFramesVisible = visible;
		for (FloatingWindow window : new ArrayList<FloatingWindow>(floatingWindows)) {
			window.setVisible(visible && window.frameContainer.getTabCount() > 0);
		}
	}

	private FloatingWindow getFloatingWindow(DockableFrame frame) {
		for (FloatingWindow window : floatingWindows) {
			if (frame.getParent() == window.frameContainer) {
				return window;
			}
		}
		return null;
	}

	private Window getOwnerWindow() {
		if (rootPaneContainer instanceof Window) {
			return (Window) rootPaneContainer;
		}
		return SwingUtilities.getWindowAncestor(workspace);
	}

	/**
	 * The window of floated frames.
	 */
	private class FloatingWindow extends JDialog implements FloatingContainer {

		private static final long serialVersionUID = 1L;

		final FrameContainer frameContainer;

		FloatingWindow() {
			super(getOwnerWindow());
			setModalityType(ModalityType.MODELESS);
			setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			frameContainer = createContainer();
			getContentPane().add(frameContainer, BorderLayout.CENTER);
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					for (int i = frameContainer.getTabCount() - 1; i >= 0; i--) {
						DockableFrame frame = frameContainer.getFrameAt(i);
						if (frame != null && frame.isHidable()) {
							hideFrame(frame.getKey());
						}
					}
				}

				@Override
				public void windowActivated(WindowEvent e) {
					DockableFrame frame = frameContainer.getSelectedFrame();
					if (frame != null && frame != activeFrame) {
						activate(frame, false);
					}
				}
			});
		}

		void updateTitle() {
			DockableFrame frame = frameContainer.getSelectedFrame();
			setTitle(frame == null ? "" : frame.getTitle());
		}
	}

	// ====================================================================== auto hide

	void autohideFrame(String key) {
		DockableFrame frame = frames.get(key);
		if (frame == null || frame.isAutohide() || !frame.isAutohidable()) {
			return;
		}
		if (frame == maximizedFrame) {
			restoreFrame();
		}
		if (frame.isAutohideShowing()) {
			hideAutohideShowing();
			return;
		}
		int side = normalizeSide(frame.getInitSide());
		Component frameContainer = frame.getParent();
		Place place = detach(frame);
		if (place != null && place.state == DockableFrame.STATE_DOCKED) {
			dockedPlaces.put(key, place);
			side = sideOf(frameContainer, side);
		}
		hiddenPlaces.remove(key);
		if (activeFrame == frame) {
			deactivateActive();
		}
		autohideInternal(frame, side == DockableFrame.SIDE_CENTER ? DockableFrame.SIDE_WEST : side);
		revalidate();
	}

	/**
	 * The side of the layout a docked container is nearest to.
	 */
	private int sideOf(Component component, int fallback) {
		if (component == null || !component.isShowing() || !dockedArea.isShowing()) {
			return fallback;
		}
		Rectangle r = SwingUtilities.convertRectangle(component.getParent(), component.getBounds(), dockedArea);
		int left = r.x;
		int right = dockedArea.getWidth() - r.x - r.width;
		int top = r.y;
		int bottom = dockedArea.getHeight() - r.y - r.height;
		int min = Math.min(Math.min(left, right), Math.min(top, bottom));
		if (min == left) {
			return DockableFrame.SIDE_WEST;
		}
		if (min == right) {
			return DockableFrame.SIDE_EAST;
		}
		return min == top ? DockableFrame.SIDE_NORTH : DockableFrame.SIDE_SOUTH;
	}

	private void autohideInternal(DockableFrame frame, int side) {
		if (side == DockableFrame.SIDE_CENTER) {
			side = DockableFrame.SIDE_WEST;
		}
		sideBars.get(side).addFrame(frame);
		changeState(frame, DockableFrame.STATE_AUTOHIDE);
	}

	private void showAutohide(DockableFrame frame) {
		if (autohideShowingFrame == frame) {
			return;
		}
		if (autohideShowingFrame != null) {
			hideAutohideShowing();
		}
		int side = sideBarSideOf(frame);
		JRootPane rootPane = SwingUtilities.getRootPane(workspace);
		if (rootPane == null || !centerCards.isShowing()) {
			return;
		}
		autohideLayer = rootPane.getLayeredPane();
		autohidePanel = new JPanel(new BorderLayout());
		autohidePanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		autohidePanel.add(frame, BorderLayout.CENTER);
		Rectangle area = SwingUtilities.convertRectangle(workspace, centerCards.getBounds(), autohideLayer);
		Dimension preferred = frame.getPreferredSize();
		Rectangle r = new Rectangle(area);
		if (side == DockableFrame.SIDE_WEST || side == DockableFrame.SIDE_EAST) {
			int width = frame.getDockedWidth() > 0 ? frame.getDockedWidth() : Math.max(preferred.width, 200);
			r.width = Math.min(width, area.width * 4 / 5);
			if (side == DockableFrame.SIDE_EAST) {
				r.x = area.x + area.width - r.width;
			}
		} else {
			int height = frame.getDockedHeight() > 0 ? frame.getDockedHeight() : Math.max(preferred.height, 150);
			r.height = Math.min(height, area.height * 4 / 5);
			if (side == DockableFrame.SIDE_SOUTH) {
				r.y = area.y + area.height - r.height;
			}
		}
		autohidePanel.setBounds(r);
		autohideLayer.add(autohidePanel, JLayeredPane.PALETTE_LAYER);
		autohidePanel.validate();
		autohideLayer.repaint();
		autohideShowingFrame = frame;
		changeState(frame, DockableFrame.STATE_AUTOHIDE_SHOWING);
	}

	/**
	 * The side of the side bar that holds the auto hidden frame (west if none does).
	 */
	private int sideBarSideOf(DockableFrame frame) {
		for (Map.Entry<Integer, SideBar> entry : sideBars.entrySet()) {
			if (entry.getValue().contains(frame)) {
				return entry.getKey();
			}
		}
		return DockableFrame.SIDE_WEST;
	}

	private void hideAutohideShowing() {
		DockableFrame frame = autohideShowingFrame;
		if (frame == null) {
			return;
		}
		closeAutohidePanel();
		if (activeFrame == frame) {
			deactivateActive();
		}
		changeState(frame, DockableFrame.STATE_AUTOHIDE);
	}

	private void closeAutohidePanel() {
		if (autohidePanel != null) {
			autohidePanel.removeAll();
			if (autohideLayer != null) {
				autohideLayer.remove(autohidePanel);
				autohideLayer.repaint();
			}
		}
		autohidePanel = null;
		autohideLayer = null;
		autohideShowingFrame = null;
	}

	public void hideActiveAutohideFrame() {
		hideAutohideShowing();
	}

	/**
	 * The strip along one side of the layout with a button for each auto hidden frame.
	 */
	private class SideBar extends JPanel {

		private static final long serialVersionUID = 1L;

		private final Map<DockableFrame, JButton> buttons = new LinkedHashMap<DockableFrame, JButton>();

		SideBar(int axis) {
			setLayout(new BoxLayout(this, axis));
			setOpaque(false);
			setVisible(false);
		}

		void addFrame(final DockableFrame frame) {
			JButton button = new JButton(frame.getSideTitle(), frame.getFrameIcon());
			button.setFocusable(false);
			button.setMargin(new Insets(1, 3, 1, 3));
			button.addActionListener(e -> {
				if (frame.isAutohideShowing()) {
					hideAutohideShowing();
				} else {
					activate(frame, true);
				}
			});
			button.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent e) {
					if (sidebarRollover && frame.isAutohide()) {
						activate(frame, false);
					}
				}
			});
			buttons.put(frame, button);
			add(button);
			setVisible(true);
			revalidate();
		}

		boolean contains(DockableFrame frame) {
			return buttons.containsKey(frame);
		}

		void removeFrame(DockableFrame frame) {
			JButton button = buttons.remove(frame);
			if (button != null) {
				remove(button);
				setVisible(!buttons.isEmpty());
				revalidate();
				repaint();
			}
		}

		void update(DockableFrame frame) {
			JButton button = buttons.get(frame);
			if (button != null) {
				button.setText(frame.getSideTitle());
				button.setIcon(frame.getFrameIcon());
			}
		}

		void clear() {
			buttons.clear();
			removeAll();
			setVisible(false);
		}
	}

	// ====================================================================== moving

	public void moveFrame(String key, String targetKey) {
		moveFrame(key, targetKey, DockableFrame.SIDE_CENTER);
	}

	public void moveFrame(String key, String targetKey, int side) {
		DockableFrame frame = frames.get(key);
		DockableFrame target = frames.get(targetKey);
		if (frame == null || target == null || frame == target || target.isHidden()) {
			return;
		}
		if (frame == maximizedFrame) {
			restoreFrame();
		}
		hiddenPlaces.remove(key);
		if (target.isAutohide() || target.isAutohideShowing()) {
			detach(frame);
			autohideInternal(frame, sideBarSideOf(target));
		} else {
			FrameContainer targetContainer = (FrameContainer) target.getParent();
			side = normalizeSide(side);
			if (side == DockableFrame.SIDE_CENTER || !target.isDocked()) {
				if (frame.getParent() != targetContainer) {
					detach(frame);
					targetContainer.addFrame(frame, -1);
				}
			} else {
				detach(frame);
				FrameContainer frameContainer = createContainer();
				frameContainer.addFrame(frame, -1);
				if (!isInLayout(targetContainer)) {
					// the target is maximized: dock beside its place in the layout
					dockBeside(frameContainer, maximizedPlaceholder, side, JideBoxLayout.FLEXIBLE);
				} else {
					dockBeside(frameContainer, targetContainer, side, JideBoxLayout.FLEXIBLE);
				}
			}
			changeState(frame, target.isFloated() ? DockableFrame.STATE_FLOATING : DockableFrame.STATE_DOCKED);
			((FrameContainer) frame.getParent()).setSelectedComponent(frame);
		}
		frame.fireFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_MOVED);
		revalidate();
	}

	// ====================================================================== frame places

	/**
	 * A place a frame was taken from.
	 */
	private static class Place {
		int state;
		FrameContainer container;
		int index;
		String neighbour;
		Rectangle bounds;
		int side;
	}

	/**
	 * Takes the frame out of wherever it is (docked container, floating window, side bar), drops
	 * containers left empty and answers where it was; fires nothing.
	 */
	private Place detach(DockableFrame frame) {
		Place place = null;
		if (frame == autohideShowingFrame) {
			closeAutohidePanel();
		}
		for (Map.Entry<Integer, SideBar> entry : sideBars.entrySet()) {
			if (entry.getValue().contains(frame)) {
				entry.getValue().removeFrame(frame);
				place = new Place();
				place.state = DockableFrame.STATE_AUTOHIDE;
				place.side = entry.getKey();
			}
		}
		Container parent = frame.getParent();
		if (parent instanceof FrameContainer) {
			FrameContainer frameContainer = (FrameContainer) parent;
			FloatingWindow window = getFloatingWindow(frame);
			place = new Place();
			place.state = window != null ? DockableFrame.STATE_FLOATING : DockableFrame.STATE_DOCKED;
			place.container = frameContainer;
			place.index = frameContainer.indexOfComponent(frame);
			frameContainer.remove(frame);
			if (frameContainer.getTabCount() > 0) {
				DockableFrame neighbour = frameContainer.getFrameAt(Math.min(place.index, frameContainer.getTabCount() - 1));
				place.neighbour = neighbour == null ? null : neighbour.getKey();
			}
			if (window != null) {
				place.bounds = window.getBounds();
				if (frameContainer.getTabCount() == 0) {
					floatingWindows.remove(window);
					window.dispose();
				} else {
					window.updateTitle();
				}
			} else if (frameContainer.getTabCount() == 0) {
				if (frameContainer == maximizedContainer) {
					restoreFrame();
				}
				removeFromLayout(frameContainer);
			}
		} else if (parent != null && place == null) {
			parent.remove(frame);
		}
		return place;
	}

	private void restorePlace(DockableFrame frame, Place place) {
		switch (place.state) {
			case DockableFrame.STATE_FLOATING: {
				DockableFrame neighbour = place.neighbour == null ? null : frames.get(place.neighbour);
				FloatingWindow window = neighbour != null && neighbour.isFloated() ? getFloatingWindow(neighbour) : null;
				Rectangle bounds = frame.getUndockedBounds() != null ? frame.getUndockedBounds() : place.bounds;
				floatInternal(frame, bounds, window);
				break;
			}
			case DockableFrame.STATE_AUTOHIDE:
				autohideInternal(frame, place.side);
				break;
			default: {
				DockableFrame neighbour = place.neighbour == null ? null : frames.get(place.neighbour);
				if (place.container != null && place.container.getTabCount() > 0 && (isInLayout(place.container) || place.container == maximizedContainer)) {
					place.container.addFrame(frame, place.index);
				} else if (neighbour != null && neighbour.isDocked() && neighbour.getParent() instanceof FrameContainer) {
					((FrameContainer) neighbour.getParent()).addFrame(frame, place.index);
				} else {
					dockAtInitPlace(frame);
				}
				changeState(frame, DockableFrame.STATE_DOCKED);
				break;
			}
		}
	}

	/**
	 * Sets the frame's state and fires SHOWN when it leaves the hidden state, then the event of
	 * the new state.
	 */
	private void changeState(DockableFrame frame, int state) {
		int old = frame.state;
		if (old == state) {
			return;
		}
		frame.state = state;
		frame.stateChanged();
		if (old == DockableFrame.STATE_HIDDEN) {
			frame.fireFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_SHOWN);
		}
		switch (state) {
			case DockableFrame.STATE_HIDDEN:
				frame.fireFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_HIDDEN);
				break;
			case DockableFrame.STATE_FLOATING:
				frame.fireFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_FLOATING);
				break;
			case DockableFrame.STATE_AUTOHIDE:
				frame.fireFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_AUTOHIDDEN);
				break;
			case DockableFrame.STATE_AUTOHIDE_SHOWING:
				frame.fireFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_AUTOHIDESHOWING);
				break;
			default:
				frame.fireFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_DOCKED);
				break;
		}
	}

	// ====================================================================== split tree

	private FrameContainer createContainer() {
		final FrameContainer frameContainer = new FrameContainer(this);
		frameContainer.addChangeListener(new ChangeListener() {
			private DockableFrame shown;

			public void stateChanged(ChangeEvent e) {
				DockableFrame selected = frameContainer.getSelectedFrame();
				if (selected == shown) {
					return;
				}
				DockableFrame old = shown;
				shown = selected;
				if (old != null && old.getParent() == frameContainer) {
					old.fireFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_TABHIDDEN);
				}
				if (selected != null) {
					selected.fireFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_TABSHOWN);
				}
			}
		});
		if (tabbedPaneCustomizer != null) {
			tabbedPaneCustomizer.customize(frameContainer);
		}
		return frameContainer;
	}

	private JideSplitPane createSplit(int orientation) {
		JideSplitPane split = new JideSplitPane(orientation);
		split.setOpaque(false);
		split.setContinuousLayout(true);
		split.setHeavyweightComponentEnabled(heavyweightComponentEnabled);
		return split;
	}

	private static void setConstraint(Component component, String constraint) {
		if (component instanceof JComponent && constraint != null) {
			((JComponent) component).putClientProperty(CONSTRAINT, constraint);
		}
	}

	private static String getConstraint(Component component) {
		Object constraint = component instanceof JComponent ? ((JComponent) component).getClientProperty(CONSTRAINT) : null;
		return constraint instanceof String ? (String) constraint : JideBoxLayout.FLEXIBLE;
	}

	private static void insertPane(JideSplitPane split, Component pane, String constraint, int index) {
		setConstraint(pane, constraint);
		split.insertPane(pane, constraint, index);
	}

	private Component getRoot() {
		return dockedArea.getComponentCount() == 0 ? null : dockedArea.getComponent(0);
	}

	private void setRoot(Component root) {
		dockedArea.removeAll();
		if (root != null) {
			dockedArea.add(root, BorderLayout.CENTER);
		}
	}

	private boolean isInLayout(Component component) {
		for (Component c = component; c != null; c = c.getParent()) {
			if (c == dockedArea) {
				return true;
			}
		}
		return false;
	}

	private void replaceInLayout(Component old, Component replacement) {
		Container parent = old.getParent();
		setConstraint(replacement, getConstraint(old));
		if (parent instanceof JideSplitPane) {
			JideSplitPane split = (JideSplitPane) parent;
			int index = split.indexOfPane(old);
			split.removePane(index);
			split.insertPane(replacement, getConstraint(replacement), index);
		} else if (parent == dockedArea) {
			setRoot(replacement);
		}
	}

	private void removeFromLayout(Component component) {
		Container parent = component.getParent();
		if (parent instanceof JideSplitPane) {
			JideSplitPane split = (JideSplitPane) parent;
			split.removePane(component);
			if (split.getPaneCount() == 1) {
				Component last = split.getPaneAt(0);
				split.removePane(0);
				setConstraint(last, getConstraint(split));
				replaceInLayout(split, last);
			} else if (split.getPaneCount() == 0) {
				removeFromLayout(split);
			}
		} else if (parent == dockedArea) {
			setRoot(null);
		} else if (parent != null) {
			parent.remove(component);
		}
	}

	/**
	 * Docks the component on the given side of the target: into the target's split when that runs
	 * the same way, else into a new split that takes the target's place.
	 */
	private void dockBeside(Component component, Component target, int side, String constraint) {
		if (target == null || !isInLayout(target) && target.getParent() == null) {
			if (getRoot() == null) {
				setRoot(component);
			} else {
				dockBeside(component, getRoot(), side, constraint);
			}
			return;
		}
		int orientation = side == DockableFrame.SIDE_WEST || side == DockableFrame.SIDE_EAST ? JideSplitPane.HORIZONTAL_SPLIT
				: JideSplitPane.VERTICAL_SPLIT;
		boolean before = side == DockableFrame.SIDE_WEST || side == DockableFrame.SIDE_NORTH;
		Container parent = target.getParent();
		if (parent instanceof JideSplitPane && ((JideSplitPane) parent).getOrientation() == orientation) {
			JideSplitPane split = (JideSplitPane) parent;
			int index = split.indexOfPane(target);
			insertPane(split, component, constraint, before ? index : index + 1);
			return;
		}
		JideSplitPane split = createSplit(orientation);
		replaceInLayout(target, split);
		if (before) {
			insertPane(split, component, constraint, 0);
			insertPane(split, target, JideBoxLayout.VARY, 1);
		} else {
			insertPane(split, target, JideBoxLayout.VARY, 0);
			insertPane(split, component, constraint, 1);
		}
	}

	private List<FrameContainer> getLayoutContainers() {
		List<FrameContainer> result = new ArrayList<FrameContainer>();
		collectContainers(dockedArea, result);
		if (maximizedContainer != null) {
			result.add(maximizedContainer);
		}
		return result;
	}

	private static void collectContainers(Container parent, List<FrameContainer> result) {
		for (Component child : parent.getComponents()) {
			if (child instanceof FrameContainer) {
				result.add((FrameContainer) child);
			} else if (child instanceof JideSplitPane || child instanceof JPanel && !(child instanceof DockableFrame)) {
				collectContainers((Container) child, result);
			}
		}
	}

	/**
	 * Takes every frame out of the layout and empties it, without events.
	 */
	private void clearLayout() {
		if (maximizedFrame != null) {
			restoreFrame();
		}
		closeAutohidePanel();
		for (DockableFrame frame : frames.values()) {
			Container parent = frame.getParent();
			if (parent != null) {
				parent.remove(frame);
			}
		}
		for (FloatingWindow window : floatingWindows) {
			window.dispose();
		}
		floatingWindows.clear();
		for (SideBar bar : sideBars.values()) {
			bar.clear();
		}
		setRoot(null);
		hiddenPlaces.clear();
		dockedPlaces.clear();
	}

	private void revalidate() {
		workspace.revalidate();
		workspace.repaint();
	}

	// ====================================================================== context menu

	public void showContextMenu(Component component, Point point, final DockableFrame frame, boolean onTab) {
		if (frame == null || component == null) {
			return;
		}
		final String key = frame.getKey();
		JPopupMenu menu = new JPopupMenu();
		if (frame.isFloatable()) {
			if (frame.isFloated()) {
				if (frame.isDockable()) {
					addItem(menu, UIManager.getString("DockableFrameTitlePane.dockText"), "Dock", () -> dockFrame(key));
				}
			} else {
				addItem(menu, UIManager.getString("DockableFrameTitlePane.floatText"), "Float", () -> floatFrame(key, null, true));
			}
		}
		if (frame.isAutohidable() && frame.isDocked()) {
			addItem(menu, UIManager.getString("DockableFrameTitlePane.autohideText"), "Auto Hide", () -> autohideFrame(key));
		}
		if (frame.isAutohide() || frame.isAutohideShowing()) {
			addItem(menu, UIManager.getString("DockableFrameTitlePane.dockText"), "Dock", () -> dockFrame(key));
		}
		if (frame.isMaximizable() && frame.isDocked()) {
			if (frame.isMaximized()) {
				addItem(menu, UIManager.getString("DockableFrameTitlePane.restoreText"), "Restore", () -> restoreFrame());
			} else {
				addItem(menu, UIManager.getString("DockableFrameTitlePane.maximizeText"), "Maximize", () -> maximizeFrame(key));
			}
		}
		if (frame.isHidable()) {
			addItem(menu, UIManager.getString("DockableFrameTitlePane.hideText"), "Hide", () -> hideFrame(key));
		}
		if (popupMenuCustomizer != null) {
			popupMenuCustomizer.customizePopupMenu(menu, this, frame, onTab);
		}
		if (showContextMenu && menu.getComponentCount() > 0 && component.isShowing()) {
			menu.show(component, point.x, point.y);
		}
	}

	private static void addItem(JPopupMenu menu, String text, String fallback, final Runnable action) {
		JMenuItem item = new JMenuItem(text != null ? text : fallback);
		item.addActionListener(e -> action.run());
		menu.add(item);
	}

	public void setPopupMenuCustomizer(PopupMenuCustomizer customizer) {
		this.popupMenuCustomizer = customizer;
	}

	public void setTabbedPaneCustomizer(TabbedPaneCustomizer customizer) {
		this.tabbedPaneCustomizer = customizer;
	}

	// ====================================================================== dragging

	public void beginDraggingFrame(DockableFrame frame, int x, int y, double xRatio, double yRatio, boolean allowDocking) {
		if (frame == null || frames.get(frame.getKey()) != frame) {
			return;
		}
		draggedFrame = frame;
		dragOffset = new Point((int) Math.round(xRatio * frame.getWidth()), (int) Math.round(yRatio * frame.getHeight()));
		dragDocking = allowDocking && frame.isDockable();
		currentDrop = null;
		JRootPane rootPane = SwingUtilities.getRootPane(workspace);
		if (rootPane != null) {
			dragLayer = rootPane.getLayeredPane();
			dragOutline = new DragOutline();
			dragLayer.add(dragOutline, JLayeredPane.DRAG_LAYER);
		}
	}

	/**
	 * x and y are relative to the window that holds the main container.
	 */
	public void dragFrame(DockableFrame frame, int x, int y, int modifiers) {
		Window window = SwingUtilities.getWindowAncestor(workspace);
		Point screen = new Point(x, y);
		if (window != null && window.isShowing()) {
			Point origin = window.getLocationOnScreen();
			screen.translate(origin.x, origin.y);
		}
		dragFrameOnScreen(frame, screen);
	}

	void dragFrameOnScreen(DockableFrame frame, Point screen) {
		if (frame != draggedFrame || frame == null) {
			return;
		}
		currentDrop = findDrop(frame, screen);
		if (dragOutline != null) {
			if (currentDrop == null) {
				dragOutline.setVisible(false);
			} else {
				Point origin = dragLayer.getLocationOnScreen();
				Rectangle r = new Rectangle(currentDrop.outline);
				r.translate(-origin.x, -origin.y);
				dragOutline.setBounds(r);
				dragOutline.setVisible(true);
			}
			dragLayer.repaint();
		}
	}

	public void endDraggingFrame(DockableFrame frame) {
		Drop drop = currentDrop;
		if (dragOutline != null && dragLayer != null) {
			dragLayer.remove(dragOutline);
			dragLayer.repaint();
		}
		dragOutline = null;
		dragLayer = null;
		currentDrop = null;
		draggedFrame = null;
		if (frame == null || drop == null) {
			return;
		}
		String key = frame.getKey();
		if (drop.target == null) {
			floatFrame(key, drop.outline, true);
		} else {
			DockableFrame targetFrame = drop.target.getSelectedFrame();
			if (targetFrame == null || targetFrame == frame && drop.side == DockableFrame.SIDE_CENTER) {
				return;
			}
			if (targetFrame == frame) {
				// docking beside its own container: take a neighbour tab as the target
				for (int i = 0; i < drop.target.getTabCount(); i++) {
					if (drop.target.getFrameAt(i) != frame) {
						targetFrame = drop.target.getFrameAt(i);
						break;
					}
				}
			}
			moveFrame(key, targetFrame.getKey(), drop.side);
		}
		activate(frame, true);
	}

	/**
	 * Where a drag ends: on a container (side CENTER = as a tab, else beside it), or floating.
	 */
	private static class Drop {
		FrameContainer target;
		int side;
		Rectangle outline;
	}

	private Drop findDrop(DockableFrame frame, Point screen) {
		if (dragDocking) {
			List<FrameContainer> candidates = getLayoutContainers();
			for (FloatingWindow window : floatingWindows) {
				candidates.add(window.frameContainer);
			}
			for (FrameContainer candidate : candidates) {
				if (!candidate.isShowing()) {
					continue;
				}
				Point origin = candidate.getLocationOnScreen();
				Rectangle bounds = new Rectangle(origin, candidate.getSize());
				if (!bounds.contains(screen)) {
					continue;
				}
				boolean own = frame.getParent() == candidate;
				double rx = (screen.x - bounds.x) / (double) bounds.width;
				double ry = (screen.y - bounds.y) / (double) bounds.height;
				int side = DockableFrame.SIDE_CENTER;
				boolean floatingTarget = !isInLayout(candidate) && candidate != maximizedContainer;
				if (!floatingTarget) {
					if (rx < 0.25) {
						side = DockableFrame.SIDE_WEST;
					} else if (rx > 0.75) {
						side = DockableFrame.SIDE_EAST;
					} else if (ry < 0.25) {
						side = DockableFrame.SIDE_NORTH;
					} else if (ry > 0.75) {
						side = DockableFrame.SIDE_SOUTH;
					}
				}
				if (own && (candidate.getTabCount() == 1 || side == DockableFrame.SIDE_CENTER)) {
					return null;
				}
				if (side == DockableFrame.SIDE_CENTER && !frame.isTabDockAllowed()) {
					return null;
				}
				Drop drop = new Drop();
				drop.target = candidate;
				drop.side = side;
				drop.outline = new Rectangle(bounds);
				switch (side) {
					case DockableFrame.SIDE_WEST:
						drop.outline.width /= 2;
						break;
					case DockableFrame.SIDE_EAST:
						drop.outline.x += bounds.width / 2;
						drop.outline.width -= bounds.width / 2;
						break;
					case DockableFrame.SIDE_NORTH:
						drop.outline.height /= 2;
						break;
					case DockableFrame.SIDE_SOUTH:
						drop.outline.y += bounds.height / 2;
						drop.outline.height -= bounds.height / 2;
						break;
					default:
						break;
				}
				return drop;
			}
			if (workspace.isShowing() && new Rectangle(workspace.getLocationOnScreen(), workspace.getSize()).contains(screen)) {
				return null;
			}
		}
		if (!frame.isFloatable()) {
			return null;
		}
		Drop drop = new Drop();
		Dimension size = frame.isShowing() ? frame.getSize() : frame.getPreferredSize();
		drop.outline = new Rectangle(screen.x - dragOffset.x, screen.y - dragOffset.y, Math.max(size.width, 100), Math.max(size.height, 80));
		return drop;
	}

	private static class DragOutline extends JComponent {
		private static final long serialVersionUID = 1L;

		@Override
		protected void paintComponent(Graphics g) {
			g.setColor(new Color(60, 60, 60, 60));
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(Color.DARK_GRAY);
			g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
			g.drawRect(1, 1, getWidth() - 3, getHeight() - 3);
		}
	}

	// ====================================================================== layout persistence

	/**
	 * Writes the layout: a header line, one line per frame (key and state), one per floating
	 * window (bounds, selected tab, keys), one per side bar, the maximized frame, then the split
	 * tree of the docked frames ("split H|V count size..." followed by its panes, "tabs selected
	 * count key..."). Keys are URL-encoded.
	 */
	public void saveLayoutTo(OutputStream out) throws IOException {
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		writer.write(LAYOUT_HEADER + "\n");
		for (DockableFrame frame : frames.values()) {
			writer.write("frame " + encode(frame.getKey()) + " " + frame.state + "\n");
		}
		for (FloatingWindow window : floatingWindows) {
			Rectangle b = window.getBounds();
			writer.write("float " + b.x + " " + b.y + " " + b.width + " " + b.height + " " + tabs(window.frameContainer) + "\n");
		}
		for (Map.Entry<Integer, SideBar> entry : sideBars.entrySet()) {
			if (!entry.getValue().buttons.isEmpty()) {
				writer.write("autohide " + entry.getKey() + " " + entry.getValue().buttons.size());
				for (DockableFrame frame : entry.getValue().buttons.keySet()) {
					writer.write(" " + encode(frame.getKey()));
				}
				writer.write("\n");
			}
		}
		if (maximizedFrame != null) {
			writer.write("maximized " + encode(maximizedFrame.getKey()) + "\n");
		}
		writer.write("docked\n");
		Component root = getRoot();
		if (root == null) {
			writer.write("empty\n");
		} else {
			writeTree(writer, root);
		}
		writer.write("end\n");
		writer.flush();
	}

	private void writeTree(Writer writer, Component component) throws IOException {
		if (component == maximizedPlaceholder && maximizedContainer != null) {
			component = maximizedContainer;
		}
		if (component instanceof JideSplitPane) {
			JideSplitPane split = (JideSplitPane) component;
			boolean horizontal = split.getOrientation() == JideSplitPane.HORIZONTAL_SPLIT;
			int count = split.getPaneCount();
			StringBuilder line = new StringBuilder("split ").append(horizontal ? "H " : "V ").append(count);
			for (int i = 0; i < count; i++) {
				Component pane = split.getPaneAt(i);
				int size = horizontal ? pane.getWidth() : pane.getHeight();
				if (size <= 0) {
					size = horizontal ? pane.getPreferredSize().width : pane.getPreferredSize().height;
				}
				line.append(' ').append(constraintCode(getConstraint(pane))).append(size);
			}
			writer.write(line + "\n");
			for (int i = 0; i < count; i++) {
				writeTree(writer, split.getPaneAt(i));
			}
		} else if (component instanceof FrameContainer) {
			writer.write("tabs " + tabs((FrameContainer) component) + "\n");
		} else {
			writer.write("tabs 0 0\n");
		}
	}

	private static char constraintCode(String constraint) {
		return JideBoxLayout.VARY.equals(constraint) ? 'v' : JideBoxLayout.FIX.equals(constraint) ? 'x' : 'f';
	}

	private static String tabs(FrameContainer frameContainer) {
		StringBuilder line = new StringBuilder();
		line.append(Math.max(0, frameContainer.getSelectedIndex())).append(' ').append(frameContainer.getTabCount());
		for (int i = 0; i < frameContainer.getTabCount(); i++) {
			DockableFrame frame = frameContainer.getFrameAt(i);
			line.append(' ').append(encode(frame == null ? "" : frame.getKey()));
		}
		return line.toString();
	}

	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	private static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	/**
	 * Reads a layout written by saveLayoutTo. Anything else (or a broken layout) answers false
	 * and leaves the current layout as it is. Frames the layout does not name are placed by their
	 * init mode.
	 */
	public boolean loadLayoutFrom(InputStream in) {
		if (in == null) {
			return false;
		}
		LayoutData data;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String header = reader.readLine();
			if (header == null || !LAYOUT_HEADER.equals(header.trim())) {
				return false;
			}
			List<String[]> lines = new ArrayList<String[]>();
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (!line.isEmpty()) {
					lines.add(line.split(" "));
				}
			}
			data = parseLayout(lines);
		} catch (IOException | RuntimeException e) {
			return false;
		}
		if (data == null) {
			return false;
		}
		applyLayout(data);
		return true;
	}

	/** A parsed layout. */
	private static class LayoutData {
		final Map<String, Integer> states = new LinkedHashMap<String, Integer>();
		final List<Rectangle> floatBounds = new ArrayList<Rectangle>();
		final List<TabsNode> floatTabs = new ArrayList<TabsNode>();
		final Map<Integer, List<String>> autohide = new LinkedHashMap<Integer, List<String>>();
		String maximized;
		Node root;
	}

	private abstract static class Node {
	}

	private static class TabsNode extends Node {
		int selected;
		final List<String> keys = new ArrayList<String>();
	}

	private static class SplitNode extends Node {
		boolean horizontal;
		final List<String> constraints = new ArrayList<String>();
		final List<Integer> sizes = new ArrayList<Integer>();
		final List<Node> children = new ArrayList<Node>();
	}

	private static LayoutData parseLayout(List<String[]> lines) {
		LayoutData data = new LayoutData();
		int[] position = {0};
		boolean ended = false;
		while (position[0] < lines.size()) {
			String[] t = lines.get(position[0]++);
			switch (t[0]) {
				case "frame":
					data.states.put(decode(t[1]), Integer.valueOf(t[2]));
					break;
				case "float":
					data.floatBounds.add(new Rectangle(Integer.parseInt(t[1]), Integer.parseInt(t[2]), Integer.parseInt(t[3]), Integer.parseInt(t[4])));
					data.floatTabs.add(parseTabs(t, 5));
					break;
				case "autohide": {
					List<String> keys = new ArrayList<String>();
					int count = Integer.parseInt(t[2]);
					for (int i = 0; i < count; i++) {
						keys.add(decode(t[3 + i]));
					}
					data.autohide.put(Integer.valueOf(t[1]), keys);
					break;
				}
				case "maximized":
					data.maximized = decode(t[1]);
					break;
				case "docked":
					if (position[0] < lines.size() && "empty".equals(lines.get(position[0])[0])) {
						position[0]++;
					} else {
						data.root = parseNode(lines, position);
					}
					break;
				case "end":
					ended = true;
					break;
				default:
					return null;
			}
		}
		return ended ? data : null;
	}

	private static TabsNode parseTabs(String[] t, int start) {
		TabsNode node = new TabsNode();
		node.selected = Integer.parseInt(t[start]);
		int count = Integer.parseInt(t[start + 1]);
		for (int i = 0; i < count; i++) {
			node.keys.add(decode(t[start + 2 + i]));
		}
		return node;
	}

	private static Node parseNode(List<String[]> lines, int[] position) {
		String[] t = lines.get(position[0]++);
		if ("tabs".equals(t[0])) {
			return parseTabs(t, 1);
		}
		if (!"split".equals(t[0])) {
			throw new IllegalArgumentException(t[0]);
		}
		SplitNode node = new SplitNode();
		node.horizontal = "H".equals(t[1]);
		int count = Integer.parseInt(t[2]);
		for (int i = 0; i < count; i++) {
			String size = t[3 + i];
			char kind = size.charAt(0);
			node.constraints.add(kind == 'v' ? JideBoxLayout.VARY : kind == 'x' ? JideBoxLayout.FIX : JideBoxLayout.FLEXIBLE);
			node.sizes.add(Integer.valueOf(size.substring(1)));
		}
		for (int i = 0; i < count; i++) {
			node.children.add(parseNode(lines, position));
		}
		return node;
	}

	private void applyLayout(LayoutData data) {
		loadingLayoutData = false;
		clearLayout();
		List<DockableFrame> placed = new ArrayList<DockableFrame>();
		setRoot(buildTree(data.root, placed));
		for (int i = 0; i < data.floatTabs.size(); i++) {
			TabsNode tabs = data.floatTabs.get(i);
			FloatingWindow window = null;
			for (String key : tabs.keys) {
				DockableFrame frame = frames.get(key);
				if (frame == null || placed.contains(frame)) {
					continue;
				}
				placed.add(frame);
				floatInternal(frame, data.floatBounds.get(i), window);
				window = getFloatingWindow(frame);
			}
			if (window != null && tabs.selected < window.frameContainer.getTabCount()) {
				window.frameContainer.setSelectedIndex(tabs.selected);
			}
		}
		for (Map.Entry<Integer, List<String>> entry : data.autohide.entrySet()) {
			for (String key : entry.getValue()) {
				DockableFrame frame = frames.get(key);
				if (frame != null && !placed.contains(frame)) {
					placed.add(frame);
					autohideInternal(frame, normalizeSide(entry.getKey()));
				}
			}
		}
		for (DockableFrame frame : frames.values()) {
			if (placed.contains(frame)) {
				continue;
			}
			Integer state = data.states.get(frame.getKey());
			if (state != null && state.intValue() == DockableFrame.STATE_HIDDEN) {
				changeState(frame, DockableFrame.STATE_HIDDEN);
			} else {
				placeInitially(frame);
			}
		}
		revalidate();
		if (data.maximized != null && frames.containsKey(data.maximized)) {
			maximizeFrame(data.maximized);
		}
	}

	private Component buildTree(Node node, List<DockableFrame> placed) {
		if (node instanceof TabsNode) {
			TabsNode tabs = (TabsNode) node;
			FrameContainer frameContainer = null;
			for (String key : tabs.keys) {
				DockableFrame frame = frames.get(key);
				if (frame == null || placed.contains(frame) || !frame.isAvailable()) {
					continue;
				}
				if (frameContainer == null) {
					frameContainer = createContainer();
				}
				placed.add(frame);
				frameContainer.addFrame(frame, -1);
				changeState(frame, DockableFrame.STATE_DOCKED);
			}
			if (frameContainer != null && tabs.selected < frameContainer.getTabCount()) {
				frameContainer.setSelectedIndex(tabs.selected);
			}
			return frameContainer;
		}
		if (node instanceof SplitNode) {
			SplitNode splitNode = (SplitNode) node;
			Component[] children = new Component[splitNode.children.size()];
			List<Integer> sizes = new ArrayList<Integer>();
			for (int i = 0; i < children.length; i++) {
				children[i] = buildTree(splitNode.children.get(i), placed);
				if (children[i] != null) {
					sizes.add(splitNode.sizes.get(i));
				}
			}
			Component combined = combine(splitNode.horizontal ? JideSplitPane.HORIZONTAL_SPLIT : JideSplitPane.VERTICAL_SPLIT, children,
					splitNode.constraints.toArray(new String[0]));
			if (sizes.size() > 1) {
				// more than one pane: combine made a new split
				applySizesWhenShown((JideSplitPane) combined, sizes);
			}
			return combined;
		}
		return null;
	}

	/**
	 * Sets the divider locations from the saved pane sizes, scaled to the split's size, once the
	 * split has been laid out.
	 */
	private static void applySizesWhenShown(final JideSplitPane split, final List<Integer> sizes) {
		split.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				boolean horizontal = split.getOrientation() == JideSplitPane.HORIZONTAL_SPLIT;
				int available = horizontal ? split.getWidth() : split.getHeight();
				if (available <= 0) {
					return;
				}
				split.removeComponentListener(this);
				int count = Math.min(sizes.size(), split.getPaneCount());
				int dividers = (count - 1) * split.getDividerSize();
				double total = 0;
				for (int i = 0; i < count; i++) {
					total += Math.max(1, sizes.get(i));
				}
				double scale = (available - dividers) / total;
				int location = 0;
				for (int i = 0; i < count - 1; i++) {
					location += (int) Math.round(Math.max(1, sizes.get(i)) * scale);
					split.setDividerLocation(i, location);
					location += split.getDividerSize();
				}
			}
		});
	}

	// ====================================================================== settings and disposal

	public void setSidebarRollover(boolean rollover) {
		this.sidebarRollover = rollover;
	}

	public void setHeavyweightComponentEnabled(boolean enabled) {
		this.heavyweightComponentEnabled = enabled;
	}

	public void setUseFrameBounds(boolean useFrameBounds) {
	}

	public void setUseFrameState(boolean useFrameState) {
	}

	public void setUsePref(boolean usePref) {
		this.usePref = usePref;
	}

	boolean isUsePref() {
		return usePref;
	}

	/**
	 * The argument is ignored in this stub, so the workspace area stays in the layout either way;
	 * JIDE's DefaultDockingManager hides its workspace when this is set to false.
	 */
	public void setShowWorkspace(boolean showWorkspace) {
	}

	/**
	 * The mode is ignored in this stub, and a drag always paints the same translucent DragOutline
	 * rectangle; JIDE's DefaultDockingManager uses this setting to choose how the outline is drawn
	 * during a drag.
	 */
	public void setOutlineMode(int mode) {
	}

	public void setDoubleClickAction(int action) {
		this.doubleClickAction = action;
	}

	/**
	 * The flag is ignored in this stub; tab docking during a drag is decided only by
	 * DockableFrame.isTabDockAllowed and the pointer position in findDrop, whereas JIDE's
	 * DefaultDockingManager uses this setting when deciding whether a drop becomes a tab.
	 */
	public void setEasyTabDock(boolean easyTabDock) {
	}

	public void setShowContextMenu(boolean showContextMenu) {
		this.showContextMenu = showContextMenu;
	}

	/**
	 * The limit is ignored in this stub, which keeps no undo history of layout changes; JIDE's
	 * DefaultDockingManager supports undoing layout changes and uses this value as the size of
	 * that history.
	 */
	public void setUndoLimit(int limit) {
	}

	public void dispose() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener("permanentFocusOwner", focusListener);
		closeAutohidePanel();
		for (FloatingWindow window : floatingWindows) {
			window.dispose();
		}
		floatingWindows.clear();
		for (DockableFrame frame : frames.values()) {
			Container parent = frame.getParent();
			if (parent != null) {
				parent.remove(frame);
			}
		}
		frames.clear();
		hiddenPlaces.clear();
		dockedPlaces.clear();
		activeFrame = null;
		maximizedFrame = null;
		container.remove(workspace);
		tabbedPaneCustomizer = null;
		popupMenuCustomizer = null;
	}
}
