/*
 * Shows one selected component at a time above a stack of category buttons, in the Outlook style.
 * A vertical split pane holds the current component on top, optionally under a bold title label,
 * and the first displayedCategories category buttons below it. The remaining categories appear as
 * icon-only buttons in a horizontal strip at the bottom. addTab appends to the parallel buttons,
 * components and MorePanel lists, so index i names the same category in all three. Dragging the
 * split divider changes how many categories are shown, and relayoutButtons rebuilds both button
 * areas. configure schedules a task on the Swing thread that shows all current categories and
 * selects index 0; selection changes notify registered ChangeListeners.
 */
package com.veltaren.client.gui.toolbar;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.tools.HoverButton;
import com.valrotra.client.gui.views.IToolbarContainer;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.widgets.WidgetTools;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.IGuiManager;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.JideSplitPaneDivider;
import com.jidesoft.swing.PartialLineBorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Toolbar representation as done in MS Outlook.
 */
public class OutlookToolbarContainer extends JPanel implements IToolbarContainer {
	protected EventListenerList listenerList = new EventListenerList();
	/**
	 * Created lazily on the first notification and then reused, since its source is always this
	 * container.
	 */
	protected transient ChangeEvent changeEvent = null;
	private final IView parent;
	private MouseListener popupHandler;
	private JideSplitPane split;
	/**
	 * Keeps the bottom strip visible even when every category fits in the button stack.
	 */
	private boolean alwaysShowMore = false;
	/**
	 * Set by configure; lets the last stacked button, or the bottom strip, take the full
	 * categoryBorder instead of categoryTopBorder.
	 */
	private boolean borderAtBottom;
	private MorePanel more;
	private MouseMotionAdapter dragHandler;
	private MouseAdapter dragEndHandler;
	private boolean showCategoryLabel = true;
	private JPanel categoryLabelContainer;
	private JLabel categoryLabel;
	private Color backgroundColor;
	private Color foregroundColor;
	private Color activeBackground;
	private Color activeForeground;

	/**
	 * buttons, components and MorePanel.innerButtons grow together in addTab, so one index
	 * addresses the same category in all three lists.
	 */
	private ArrayList<AbstractButton> buttons = new ArrayList<AbstractButton>();
	private ArrayList<Component> components = new ArrayList<Component>();
	/**
	 * -1 means no selection. Because setSelectedIndex ignores an unchanged index, this start value
	 * ensures that the first selection of 0 is applied.
	 */
	private int selectedIndex = -1;

	private JPanel currentComponentPanel;
	private JPanel categoryButtonsPanel;
	private JPanel moreButtonsPanel;

	/**
	 * Drag bounds for displayedCategories. A minimum of 0 lets the user collapse every category
	 * into the bottom strip.
	 */
	private int minDisplayCategories = 0;
	private int maxDisplayCategories = Integer.MAX_VALUE;
	/**
	 * Starts at 0, so tabs added before configure runs its deferred task first land only in the
	 * bottom strip.
	 */
	private int displayedCategories = 0;
	/**
	 * Vertical drag distance in pixels, measured from the divider, that adds or removes one
	 * category: 16 with small button icons, otherwise 32.
	 */
	private int resizeThreshold;
	private boolean categoryLabelActive;
	/**
	 * Built in the configured border colour. categoryTopBorder is the default for stacked buttons,
	 * categoryBorder marks an edge that closes the toolbar, and categoryBottomBorder goes on the
	 * title label when there is no top border.
	 */
	private final Border categoryBorder;

	private final Border categoryTopBorder;
	private final Border categoryBottomBorder;

	public OutlookToolbarContainer(IView parent, MouseListener popupHandler) {
		super(new BorderLayout());
		this.parent = parent;
		this.popupHandler = popupHandler;
		ILocal local = parent.getLocal();

		ComponentFactory.PANEL.configure(this,parent, local);
		backgroundColor = GuiGetter.getColor(parent, local, "view-background");
		foregroundColor = GuiGetter.getColor(parent, local, "view-foreground");
		activeBackground = GuiGetter.getColor(parent, local, "toolbar-activecategory-background");
		activeForeground = GuiGetter.getColor(parent, local, "toolbar-activecategory-foreground");
		Color borderColor = GuiGetter.getColor(parent, local, "toolbar-category-border-color");
		categoryTopBorder = new PartialLineBorder(borderColor, 1, 1);
		categoryBorder = new PartialLineBorder(borderColor, 1, 3);
		categoryBottomBorder = new PartialLineBorder(borderColor, 1, 2);

		resizeThreshold = WidgetGroupBuilder.isButtonSmallIcons(parent, local, true) ? 16 : 32;
		// The panels must exist before createSplit adds them, and the split must exist before
		// installListeners fetches its divider.
		createPanels();
		createCategoryLabel();
		createSplit();

		add(split, BorderLayout.CENTER);
		add(moreButtonsPanel, BorderLayout.SOUTH);

		installListeners();
	}

	/**
	 * The content panel is added first and the button panel second, so divider 0 separates them;
	 * installListeners and updateSplitPosition rely on this.
	 */
	private void createSplit() {
		split = new JideSplitPane(JSplitPane.VERTICAL_SPLIT);
		ComponentFactory.PANEL.configure(split,parent, parent.getLocal());
		split.setShowGripper(true);
		split.add(currentComponentPanel, "vary");
		split.add(categoryButtonsPanel, "flexible");
	}


	private void createPanels() {
		more = new MorePanel();
		currentComponentPanel = new JPanel();
		currentComponentPanel.setBorder(BorderFactory.createEmptyBorder());
		currentComponentPanel.setLayout(new BorderLayout());
		categoryButtonsPanel = new JPanel();
		categoryButtonsPanel.setBorder(BorderFactory.createEmptyBorder());
		moreButtonsPanel = new JPanel();
		moreButtonsPanel.setBorder(BorderFactory.createEmptyBorder());
	}

	private void createCategoryLabel() {
		ILocal local = parent.getLocal();
		IGuiManager manager = parent.getManager();
		IGuiContext context = parent;
		categoryLabel = com.valrotra.client.gui.ComponentFactory.LABEL.create(parent, local);
		com.valrotra.client.gui.ComponentFactory.configureColors(categoryLabel, manager, context, local, manager.getCategory("view"));
		com.valrotra.client.gui.ComponentFactory.configureFont(categoryLabel, manager, context, local, manager.getCategory("view"));
		categoryLabel.setOpaque(true);
		categoryLabel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		Font font = categoryLabel.getFont();
		// The title label is bold and 2 points larger than the view font. Its container gets its
		// border in configure and is placed on top by setSelectedIndex.
		categoryLabel.setFont(font.deriveFont(Font.BOLD, font.getSize()+2));
		categoryLabelContainer = com.valrotra.client.gui.ComponentFactory.PANEL.create(context, local, new BorderLayout());
		categoryLabelContainer.setBorder(BorderFactory.createEmptyBorder());
		categoryLabelContainer.add(categoryLabel, BorderLayout.CENTER);
	}

	/**
	 * Controls the number of categories that are shown.
	 */
	public void setDisplayedCategories(int displayedCategories) {
		// The value is capped at the button count but not floored. For example, 10 with 4 buttons
		// gives 4, which empties the bottom strip unless alwaysShowMore is set.
		this.displayedCategories = Math.min(displayedCategories, buttons.size());
		relayoutButtons();
	}

	private void installListeners() {
		// A drag event at y = 40 with a threshold of 32 and 5 categories shown drops to 4; y = -40
		// raises it to 6 if there are that many buttons and maxDisplayCategories allows it.
		dragHandler = new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				dragging = true;
				if (e.getY()>resizeThreshold && displayedCategories>minDisplayCategories) {
					displayedCategories = displayedCategories - 1;
					relayoutButtons();
					updateSplitPosition();
				}
				if (e.getY()<-resizeThreshold && displayedCategories<Math.min(buttons.size(), maxDisplayCategories)) {
					displayedCategories = displayedCategories+1;
					relayoutButtons();
					updateSplitPosition();
				}
			}
		};
		// After a drag, the refresh is deferred so that updateSplitPosition reads the split height
		// and the minimum height of the button panel after the new layout. A plain click without
		// dragging does nothing.
		dragEndHandler = new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				if (dragging) {
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							revalidate();
							repaint();
							updateSplitPosition();
						}
					};
					SwingThreadRunner.invokeDelayed(runnable);
				}
				dragging = false;
			}
		};
		// Both handlers sit on the divider itself, so the drag coordinates are relative to the
		// divider.
		JideSplitPaneDivider divider = split.getDividerAt(0);
		divider.addMouseMotionListener(dragHandler);
		divider.addMouseListener(dragEndHandler);
	}

	/**
	 * Set by any drag event and cleared on release, so it only tells the release handler whether a
	 * drag happened.
	 */
	private boolean dragging = false;

	@Override
	public int indexOfComponent(Component content) {
		return components.indexOf(content);
	}

	@Override
	public void addChangeListener(ChangeListener l) {
		listenerList.add(ChangeListener.class, l);
	}

	@Override
	public void removeChangeListener(ChangeListener l) {
		listenerList.remove(ChangeListener.class, l);
	}

	/**
	 * Notify all listeners that have registered interest for notification on this event type.
	 *
	 * @see EventListenerList
	 */
	protected void fireStateChanged() {
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ChangeListener.class) {
				if (changeEvent == null) {
					changeEvent = new ChangeEvent(this);
				}
				((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
			}
		}
	}

	@Override
	public int getSelectedIndex() {
		return selectedIndex;
	}

	public Vector<AbstractButton> getButtons() {
		// A new Vector is returned, so adding to it or removing from it leaves this container's
		// list unchanged.
		return new Vector<AbstractButton>(buttons);
	}

	@Override
	public void setSelectedComponent(Component content, boolean show) {
		// A component that was never added gives index -1, which clears the selection.
		setSelectedIndex(indexOfComponent(content), show);
	}

	@Override
	public void addTab(String name, Icon icon, final Component content, String description, CfgNode node) {
		AbstractAction action = new AbstractAction(name, icon) {
			@Override
			public void actionPerformed(ActionEvent e) {
				setSelectedComponent(content, false);
			}
		};
		AbstractButton button = WidgetGroupBuilder.createCategoryButton(parent, parent.getCfgNode(), action);
		// The shared popupHandler is attached to every category button, but not to the strip
		// buttons.
		button.addMouseListener(popupHandler);
		ComponentFactory.setToolTip(description, button);
		buttons.add(button);
		components.add(content);

		JButton innerButton = WidgetTools.getFlatButton(parent,parent.getLocal(), false, false, true, 4, null);
		innerButton.setIcon(icon);
		// The text is cleared so that only the icon shows in the strip, with the tab name as its
		// tooltip.
		innerButton.setText("");
		WidgetGroupBuilder.configureHoverButtonForToolbarContainer(parent, parent.getLocal(), (HoverButton) innerButton);
		innerButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setSelectedComponent(content, false);
			}
		});
		ComponentFactory.setToolTip(name, innerButton);
		more.addButton(innerButton);
		// displayedCategories is left unchanged, so a new tab goes to the bottom strip whenever
		// the stack is already full.
		relayoutButtons();
	}

	private void updateSplitPosition() {
		int splitHeight = split.getHeight();
		int minHeight = categoryButtonsPanel.getMinimumSize().height;
		// Gives the button panel its minimum height, but never less than 5 pixels. For example, a
		// 400-pixel split with a 120-pixel minimum puts the divider at 280; a minimum of 0 puts it
		// at 395.
		int pos = splitHeight - Math.max(5, minHeight);
		split.setDividerLocation(0, pos);
	}

	private void relayoutButtons() {
		// Both areas are emptied and rebuilt from scratch, so each call puts every button in
		// exactly one place.
		categoryButtonsPanel.removeAll();
		moreButtonsPanel.removeAll();
		int slots = Math.min(displayedCategories, buttons.size());
		boolean moreIsDisplayed = moreIsDisplayed();
		categoryButtonsPanel.setLayout(new BorderLayout());
		categoryButtonsPanel.add(createSlotsPanel(slots), BorderLayout.CENTER);

		if (moreIsDisplayed) {
			moreButtonsPanel.setLayout(new BorderLayout());
			moreButtonsPanel.add(more, BorderLayout.CENTER);
			more.relayoutButtons();
			// The strip's border closes the toolbar when borderAtBottom is set, because the strip
			// is then the lowest element.
			more.setBorder(borderAtBottom? categoryBorder : categoryTopBorder);
		}
		revalidate();
		repaint();
	}

	private boolean moreIsDisplayed() {
		return displayedCategories<buttons.size() || alwaysShowMore;
	}

	private JPanel createSlotsPanel(int slots) {
		JPanel slotPanel = new JPanel();
		slotPanel.setBorder(BorderFactory.createEmptyBorder());
		layoutCategorySlots(slots, slotPanel);
		slotPanel.setBackground(backgroundColor);
		slotPanel.setOpaque(true);
		return slotPanel;
	}

	private void layoutCategorySlots(int slots, JPanel slotPanel) {
		// There is one "fill:pref:none" row per slot. For 3 slots the rows are "pref:grow,
		// fill:pref:none, fill:pref:none, fill:pref:none". The first, growing row pushes the
		// buttons to the bottom, which is why buttons start at row 2.
		String slotLayout = StringUtils.getReadableList(new Object[slots], ", ", e -> "fill:pref:none");
		FormLayout layout = new FormLayout("fill:pref:grow", slots==0? "pref:grow" : "pref:grow, "+slotLayout);
		DefaultFormBuilder builder = new DefaultFormBuilder(layout, slotPanel);
		CellConstraints cc = new CellConstraints();
		for (int i = 0; i < slots; i++) {
			HoverButton button = (HoverButton) buttons.get(i);
			builder.add(button, cc.xy(1, i+2));
			final Border border = getBorder(i, slots);
			button.setStaticBorder(border);
			button.setMouseOverBorder(border);
			button.setDisabledStaticBorder(border);
			button.setPressedBorder(border);
		}
		// Grouping rows 2 to slots+1 gives every stacked button the same height.
		int[] rowGroup = new int[slots];
		for (int i = 0; i < rowGroup.length; i++)
			rowGroup[i] = i+2;
		layout.setRowGroups(new int[][] {rowGroup});
	}

	private Border getBorder(int currentIndex, int total) {
		// Only the last stacked button gets categoryBorder, and only when borderAtBottom is set
		// and no strip is shown below it. With 4 of 4 shown and alwaysShowMore false, index 3 gets
		// it.
		return currentIndex+1 == total && borderAtBottom && !moreIsDisplayed() ? categoryBorder : categoryTopBorder;
	}

	@Override
	public Component getComponentAt(int currentIndex) {
		return components.get(currentIndex);
	}

	private AbstractButton getButtonAt(int currentIndex) {
		return buttons.get(currentIndex);
	}

	@Override
	public void setTitleAt(int index, String display) {
		// The strip button shows no text, so only the stacked button and, for the selected tab,
		// the title label are updated.
		getButtonAt(index).setText(display);
		if (getSelectedIndex()==index)
			categoryLabel.setText(display);
	}

	@Override
	public void setIconAt(int index, Icon icon) {
		getButtonAt(index).setIcon(icon);
		more.getButtonAt(index).setIcon(icon);
	}

	@Override
	public void remove(Component component) {
		// Intentionally does nothing.
	}

	@Override
	public void updateComponentTreeUI() {
		SwingUtilities.updateComponentTreeUI(this);
		// Components and buttons that are not currently in the hierarchy would miss the
		// look-and-feel update, so each one is refreshed explicitly.
		for (Component component : components)
			SwingUtilities.updateComponentTreeUI(component);
		for (AbstractButton button : buttons)
			SwingUtilities.updateComponentTreeUI(button);
		more.updateComponentTreeUI();
	}

	@Override
	public void setSelectedIndex(int index, boolean show) {
		// Selecting the current index again neither rebuilds the panel nor notifies listeners.
		if (selectedIndex==index)
			return;
		selectedIndex = index;
		currentComponentPanel.removeAll();
		// The title label is re-added on every change, above the selected component; -1 leaves
		// only the label, with empty text.
		currentComponentPanel.setLayout(new BorderLayout());
		if(showCategoryLabel)
			currentComponentPanel.add(categoryLabelContainer, BorderLayout.NORTH);
		if (index!=-1) {
			currentComponentPanel.add(getComponentAt(index), BorderLayout.CENTER);
			categoryLabel.setText(getButtonAt(index).getText());
		} else {
			categoryLabel.setText("");
		}

		// Both the stacked button and the strip button of each tab are recoloured, so the active
		// colours mark the selection wherever the tab is shown.
		for (int i = 0; i < buttons.size(); i++) {
			AbstractButton button = buttons.get(i);
			AbstractButton moreButton = more.innerButtons.get(i);
			if (i==index) {
				((HoverButton)button).setStaticBackground(activeBackground);
				button.setForeground(activeForeground);
				((HoverButton)moreButton).setStaticBackground(activeBackground);
				moreButton.setForeground(activeForeground);
			} else {
				((HoverButton)button).setStaticBackground(backgroundColor);
				button.setForeground(foregroundColor);
				((HoverButton)moreButton).setStaticBackground(backgroundColor);
				moreButton.setForeground(foregroundColor);
			}
		}
		revalidate();
		repaint();
		fireStateChanged();
	}

	@Override
	public int getButtonCount() {
		if (buttons==null)
			return 0;
		return buttons.size();
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	/**
	 * Shows, right-aligned in a horizontally scrolling row, the icon buttons of categories from
	 * index displayedCategories onward.
	 */
	private class MorePanel extends JPanel {

		private ArrayList<AbstractButton> innerButtons = new ArrayList<AbstractButton>();
		private JPanel content;
		/**
		 * This placeholder icon fills the strip when no category overflows, so the strip keeps a
		 * visible height.
		 */
		private JLabel emptyLabel = new JLabel(ResourceLoader.getInstance().loadImageIcon("icons/32x32/empty.png"));
		public MorePanel() {
			super(new BorderLayout());
			emptyLabel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
			content = com.valrotra.client.gui.ComponentFactory.PANEL.create(parent, parent.getLocal());
			JScrollPane scroller = com.valrotra.client.gui.ComponentFactory.PANEL.createScrollPane(parent, parent.getLocal(), content);
			scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
			scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			scroller.setBorder(BorderFactory.createEmptyBorder());
			content.setBorder(BorderFactory.createEmptyBorder());
			add(scroller, BorderLayout.NORTH);
			setBorder(BorderFactory.createEmptyBorder());
			content.setLayout(new FlowLayout(FlowLayout.TRAILING, 0,0));
			content.add(emptyLabel);
		}

		void addButton(AbstractButton button) {
			innerButtons.add(button);
		}

		void relayoutButtons() {
			content.removeAll();
			content.setLayout(new FlowLayout(FlowLayout.TRAILING, 0,0));
			// With 5 buttons and 3 categories shown, buttons 3 and 4 appear here; with 5 shown,
			// only the placeholder appears.
			if (displayedCategories>=innerButtons.size()) {
				content.add(emptyLabel);
				return;
			}
			for (int i = 0; i < innerButtons.size(); i++) {
				if (i>=displayedCategories) {
					content.add(innerButtons.get(i));
				}
			}
		}

		public AbstractButton getButtonAt(int index) {
			return innerButtons.get(index);
		}

		public void updateComponentTreeUI() {
			SwingUtilities.updateComponentTreeUI(this);
			for (AbstractButton innerButton : innerButtons)
				SwingUtilities.updateComponentTreeUI(innerButton);
		}
	}

	@Override
	public void configure(CfgNode node, boolean borderAtTop, boolean borderAtBottom) throws CfgException {
		// All three flags come from the node; category label activity and the title label default
		// to true, and alwaysShowMore defaults to false.
		showCategoryLabel = Getter.getBooleanAttribute(node, "showCategoryLabel", true);
		categoryLabelActive = Getter.getBooleanAttribute(node, "categoryLabelActive", true);
		alwaysShowMore = Getter.getBooleanAttribute(node, "alwaysShowMore", false);
		this.borderAtBottom = borderAtBottom;
		categoryLabelContainer.setBorder(borderAtTop ? categoryBorder : categoryBottomBorder);
		// The task runs later on the Swing thread. It looks up component 0, so at least one tab
		// must exist by then.
		SwingThreadRunner.invokeLater(new Runnable() {
			@Override
			public void run() {
				categoryLabel.setBackground(categoryLabelActive? activeBackground : backgroundColor);
				categoryLabel.setForeground(categoryLabelActive? activeForeground : foregroundColor);

				setDisplayedCategories(buttons.size());
				setSelectedIndex(0, false);
			}
		});
	}
}
