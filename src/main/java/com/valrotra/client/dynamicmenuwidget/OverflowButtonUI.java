/*
 * Paints and sizes a small overflow button and, on a click, shows a popup listing the menu
 * elements that did not fit. A caller first hands over the elements with setOverflowElements;
 * actionPerformed then builds a fresh JidePopup through createPopup and shows it. While a popup is
 * open, each command button in it carries a listener that hides the popup. The popup's menu
 * listener removes those listeners again, and itself, when the popup becomes invisible. Popup
 * visibility events are also forwarded to an optional delegate.
 */
package com.valrotra.client.dynamicmenuwidget;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.tools.HoverButton;
import com.valrotra.client.gui.tools.SeparatorPanel;
import com.valrotra.tools.GuiTools;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.popup.JidePopup;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicButtonUI;

import org.apache.log4j.Logger;

public class OverflowButtonUI extends BasicButtonUI implements
		ActionListener {

	private final static Logger log = Logger.getLogger(OverflowButtonUI.class);
	/**
	 * -1 means no fixed height, so getPreferredSize derives the height from the margins and the
	 * icon size.
	 */
	private int height = -1;
	private List<DynamicMenuWidgetElement> overflowElements;
	private JPanel container;
	private JidePopup menuBar;
	private Color foreground;
	private Color pressedForeground;
	private Color mouseOverForeground;
	private Color mouseOverBackground;
	private Color separatorColor;
	private ImageIcon overflowIcon;
	/**
	 * When true, the expand arrow is drawn even if an icon was given, and sizes come from the font
	 * height instead of the icon.
	 */
	private boolean drawOverflow;
	private PopupMenuListener menuListenerDelegee;
	/**
	 * Width handed to every separator panel built in the popup.
	 */
	private int maxWidthForOverflow;
	
	public OverflowButtonUI(boolean drawOverflow,ImageIcon overflowIcon, Color mouseOverForeground,
			Color mouseOverBackground, Color separatorColor) {
		// The icon variant fixes the normal and pressed arrow colours to black and gray; they only
		// matter when drawOverflow makes the arrow be drawn.
		this(overflowIcon, drawOverflow,Color.BLACK,Color.GRAY,mouseOverBackground, separatorColor);
		this.mouseOverForeground = mouseOverForeground;
	}
	public OverflowButtonUI(boolean drawOverflow,Color foreground,Color pressedForeground, Color mouseOverForeground,
			Color mouseOverBackground, Color separatorColor) {
		this(null, drawOverflow,foreground,pressedForeground,mouseOverBackground, separatorColor);
		this.mouseOverForeground = mouseOverForeground;
	}

	public void setMenuListenerDelegee(PopupMenuListener menuListenerDelegee){
		this.menuListenerDelegee = menuListenerDelegee;
	}
	private OverflowButtonUI(ImageIcon overflowIcon, boolean drawOverflow,Color foreground,Color pressedForeground,
			Color mouseOverBackground, Color separatorColor) {
		this.overflowIcon = overflowIcon;
		this.foreground = foreground;
		this.pressedForeground = pressedForeground;
		this.mouseOverBackground = mouseOverBackground;
		this.separatorColor = separatorColor;
		this.drawOverflow  = drawOverflow;
		overflowElements = new ArrayList<DynamicMenuWidgetElement>();
		// Placeholder popup so getPopup does not return null before the first click; createPopup
		// replaces it.
		menuBar = new JidePopup();
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setOverflowElements(List<DynamicMenuWidgetElement> elements, int maxWidthForOverflow) {
		this.maxWidthForOverflow = maxWidthForOverflow;
		// remove widgets from old overflow menu if any
		if(container!=null)
			container.removeAll();
		overflowElements = elements;
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		JButton button = (JButton) c;

		Insets insets = button.getMargin();

		int width = insets.left + insets.right;
		// A height set through setHeight is used as is, without adding the margins.
		int height = this.height;

		// The font height stands in for the icon size, so the drawn arrow scales with the font.
		// Example: margins of 2 on every side and a 16 pixel font give a 20 by 20 button.
		int maybeScaledIconSize = GuiTools.getFontMetrics(button.getFont()).getHeight();
		if (height == -1) {
			height = insets.top + insets.bottom;
			if(overflowIcon != null && !drawOverflow)
				height += overflowIcon.getIconHeight();
			else
				height += maybeScaledIconSize;
		}

		if(overflowIcon != null && !drawOverflow)
			width += overflowIcon.getIconWidth();
		else 
			width += maybeScaledIconSize;
		return new Dimension(width, height);
	}

	public void paint(Graphics g, JComponent c) {
		Graphics2D g2 = (Graphics2D) g;
		RenderingHints rh = new RenderingHints(
				RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHints(rh);

		HoverButton button = (HoverButton) c;
		Insets insets = button.getMargin();
		// The rollover background is also painted while the button reports isToggleIndicator, not
		// only under the mouse.
		final boolean paintRollover = (button.isEnabled() && (button.getModel()
				.isRollover() || button.isToggleIndicator()));

		if (paintRollover) {
			g2.setColor(mouseOverBackground);
			g2.fillRect(0, 0, c.getWidth(), c.getHeight());
		}

		ButtonModel model = button.getModel();
		int height = c.getHeight();
		
		Color overflowColor = foreground;
		// Pressed wins over rollover when choosing the arrow colour.
		if (model.isArmed() && model.isPressed()) {
			overflowColor = pressedForeground;
		} else if (paintRollover)
			overflowColor = mouseOverForeground;
		int maybeScaledIconSize = GuiTools.getFontMetrics(button.getFont()).getHeight();
		int iconHeight = overflowIcon!=null && !drawOverflow ? overflowIcon.getIconHeight() : maybeScaledIconSize; 
		int iconWidth = overflowIcon!=null && !drawOverflow ? overflowIcon.getIconWidth() : maybeScaledIconSize;
		int xOffset = insets.left + 1;
		// Centres the icon vertically, plus one pixel; a 24 pixel button with a 16 pixel icon
		// gives an offset of 5.
		int yOffset = (height-iconHeight)/2 + 1;
		// The content shifts one pixel right and down while pressed, giving a pushed look.
		if (model.isArmed() && model.isPressed()) {
			xOffset += 1;
			yOffset += 1;
		}
		if(overflowIcon!=null && !drawOverflow)
			overflowIcon.paintIcon(c, g, xOffset, yOffset);
		else {
			g2.setColor(overflowColor);
			// Below 32 pixels the arrow covers the middle half of the icon square; from 32 pixels
			// up, the middle third. Example: a 16 pixel size draws an 8 pixel arrow starting 4
			// pixels in.
			if(iconHeight < 32)
				GuiTools.drawExpandArrow(g, overflowColor, xOffset+iconWidth/4, yOffset+iconHeight/4, iconWidth/2, iconHeight/2);
			else
				GuiTools.drawExpandArrow(g, overflowColor, xOffset+iconWidth/3, yOffset+iconHeight/3, iconWidth/3, iconHeight/3);
		}
	}

	public void actionPerformed(ActionEvent e) {
		
		// With nothing in overflow, a click shows no popup.
		if(overflowElements.isEmpty())
			return;
		JButton button = (JButton) e.getSource();
		createPopup(button);
		menuBar.showPopup();
	}

	public JidePopup createPopup(final JButton button) {
		// Builds one "f:p:g" row per element, plus an extra "p" row before each element after the
		// first that has a separator; three elements with a separator on the third give "f:p:g,
		// f:p:g, p, f:p:g".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < overflowElements.size(); i++) {
			if (i != 0) {
				sb.append(", ");
			}
			DynamicMenuWidgetElement element = overflowElements
					.get(i);
			if (i != 0 && element.hasSeparator()) {
				sb.append("p, ");
			}
			sb.append("f:p:g");
		}
		String rowSpec = sb.toString();

		FormLayout formLayout = new FormLayout("l:p",rowSpec);
		DefaultFormBuilder builder = new DefaultFormBuilder(formLayout);
		int row = 1;
		for (int i = 0; i < overflowElements.size(); i++) {
			DynamicMenuWidgetElement element = overflowElements
					.get(i);
			// The separator panel is added only when the element's first separator was not
			// generated; otherwise the row reserved for it stays empty.
			if (i != 0 && element.hasSeparator()
					&& !element.isFirstSeparatorGenerated()) {
				SeparatorPanel separator = new SeparatorPanel(new Insets(1,5,1,5),maxWidthForOverflow,false);
				separator.setBackground(button.getBackground());
				separator.setForeground(separatorColor);
				builder.add(separator, new CellConstraints(1, row++));
			}

			builder.add(element.getLayoutComponent(),
					new CellConstraints(1, row++));
			// Each command button gets the hide listener for this popup; menuListener removes it
			// again when the popup closes.
			if(element.getType() == DynamicMenuWidgetElementType.COMMAND)
				element.getButton().addActionListener(actionListener);
		}

		this.container = builder.getPanel();

		final JidePopup jp = new JidePopup();
		jp.setContentPane(container);
		jp.setPopupBorder(ComponentFactory.createLineBorder());
		jp.setResizable(false);
		jp.setMovable(false);
		jp.setFocusable(true);
		jp.setOwner(button);
		jp.setBackground(button.getBackground());
		container.setBackground(button.getBackground());
		jp.setPopupType(0);
		jp.packPopup();
		jp.addPopupMenuListener(menuListener);
		// Stored so the hide listener and getPopup act on the popup built last.
		this.menuBar = jp;
		return jp;
	}

	
	/**
	 * ActionListener to hide the popup if a button is pressed.
	 */
	private ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// Uses menuBar, so it closes whichever popup createPopup built most recently.
			menuBar.hidePopupImmediately();
		}
	};

	private PopupMenuListener menuListener = new PopupMenuListener(){
		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			if(menuListenerDelegee!=null)
				menuListenerDelegee.popupMenuWillBecomeVisible(e);
		}
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			if(menuListenerDelegee!=null)
				menuListenerDelegee.popupMenuWillBecomeInvisible(e);
			((JidePopup)e.getSource()).removePopupMenuListener(this);
			for (DynamicMenuWidgetElement element : overflowElements) {
				if(element.getType() == DynamicMenuWidgetElementType.COMMAND)
					element.getButton().removeActionListener(actionListener);
			}
		}
		public void popupMenuCanceled(PopupMenuEvent e) {
			if(menuListenerDelegee!=null)
				menuListenerDelegee.popupMenuCanceled(e);
		}
	};
	/**
	 * Returns the popup from the last createPopup, or the empty placeholder before that.
	 */
	public JidePopup getPopup(){
		return menuBar;
	}

}
