/*
 * Sizes and paints one menu item as a single row. The size and paint methods share the same width
 * helpers, so the space reserved for each column matches where it is drawn. The check and icon
 * columns advance from the left inset, and the arrow and accelerator are placed from the right
 * inset, so any extra width ends up after the text. Text, icons, model and accelerator are read
 * from the wrapped item on every call, while insets and bounds come from the component passed in.
 */
package com.valrotra.client.plaf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

/**
 * Lays out and paints a menu item from left to right: check icon, icon, text, accelerator and
 * arrow. HTML text is rendered in the foreground colour handed in, so HTML items follow the colours
 * of the menu like plain ones.
 */
public class HtmlAbleMenuItemRenderer
{
	private final JMenuItem menuItem;
	private final Font acceleratorFont;
	private final Color selectionForeground;
	private final Color disabledForeground;
	private final Color acceleratorForeground;
	private final Color acceleratorSelectionForeground;

	public HtmlAbleMenuItemRenderer(JMenuItem menuItem, boolean iconBorderEnabled, Font acceleratorFont, Color selectionForeground,
			Color disabledForeground, Color acceleratorForeground, Color acceleratorSelectionForeground)
	{
		this.menuItem = menuItem;
		// A null accelerator font falls back to the item's font, so measuring and drawing the
		// accelerator always have a font.
		this.acceleratorFont = acceleratorFont == null ? menuItem.getFont() : acceleratorFont;
		this.selectionForeground = selectionForeground;
		this.disabledForeground = disabledForeground;
		this.acceleratorForeground = acceleratorForeground;
		this.acceleratorSelectionForeground = acceleratorSelectionForeground;
	}

	public Dimension getPreferredMenuItemSize(JComponent c, Icon checkIcon, Icon arrowIcon, int textIconGap)
	{
		Insets insets = c.getInsets();
		// The colour does not change the measured size; it is only needed because HTML text is
		// measured through a coloured view.
		Dimension text = getTextSize(menuItem.getForeground());
		// Example: insets 2+2, check 13+4, icon 16+4 and text 60 give 101.
		int width = insets.left + insets.right + getCheckWidth(checkIcon, textIconGap) + getIconWidth(textIconGap) + text.width;
		int height = text.height;
		String accelerator = getAcceleratorText();
		if (accelerator != null)
		{
			// Three gaps separate text from accelerator. With a gap of 4 and an accelerator 40
			// pixels wide, the row grows by 52.
			width += 3 * textIconGap + menuItem.getFontMetrics(acceleratorFont).stringWidth(accelerator);
		}
		if (hasArrow(arrowIcon))
		{
			width += textIconGap + arrowIcon.getIconWidth();
			height = Math.max(height, arrowIcon.getIconHeight());
		}
		if (menuItem.getIcon() != null)
		{
			height = Math.max(height, menuItem.getIcon().getIconHeight());
		}
		return new Dimension(width, height + insets.top + insets.bottom);
	}

	public void paintMenuItem(Graphics g, JComponent c, Icon checkIcon, Icon arrowIcon, Color background, Color foreground, int textIconGap)
	{
		ButtonModel model = menuItem.getModel();
		// A JMenu also counts as armed while its model is selected, so a submenu stays highlighted
		// while it is selected.
		boolean armed = model.isArmed() || (menuItem instanceof JMenu && model.isSelected());
		boolean enabled = menuItem.isEnabled();
		Insets insets = c.getInsets();
		int height = c.getHeight();

		// Items that are neither armed nor opaque get no fill and show whatever lies beneath them.
		if (armed)
		{
			g.setColor(background);
			g.fillRect(0, 0, c.getWidth(), height);
		}
		else if (c.isOpaque())
		{
			g.setColor(c.getBackground());
			g.fillRect(0, 0, c.getWidth(), height);
		}

		int x = insets.left;
		// The check column is reserved for checkable items whether or not they are selected, so
		// text lines up between checked and unchecked items.
		if (checkIcon != null && isCheckable())
		{
			if (model.isSelected())
			{
				// Centred vertically: a row of 20 and an icon of 13 give y = 3.
				checkIcon.paintIcon(c, g, x, (height - checkIcon.getIconHeight()) / 2);
			}
			x += getCheckWidth(checkIcon, textIconGap);
		}
		Icon icon = getIcon(enabled, armed);
		if (icon != null)
		{
			icon.paintIcon(c, g, x, (height - icon.getIconHeight()) / 2);
		}
		// Advances by the normal icon's width even when a disabled or pressed icon was painted,
		// matching the preferred size.
		x += getIconWidth(textIconGap);

		// Precedence: the disabled colour, then the selection colour when armed, then the colour
		// passed in, then the item's own foreground.
		Color textColor = (foreground != null) ? foreground : menuItem.getForeground();
		if (!enabled && disabledForeground != null)
		{
			textColor = disabledForeground;
		}
		else if (armed && selectionForeground != null)
		{
			textColor = selectionForeground;
		}
		paintText(g, x, height, textColor);

		// Right-hand elements are placed leftwards from the right inset: the arrow first, then a
		// gap, then the accelerator right-aligned against it.
		int right = c.getWidth() - insets.right;
		if (hasArrow(arrowIcon))
		{
			right -= arrowIcon.getIconWidth();
			arrowIcon.paintIcon(c, g, right, (height - arrowIcon.getIconHeight()) / 2);
			right -= textIconGap;
		}
		String accelerator = getAcceleratorText();
		if (accelerator != null)
		{
			FontMetrics metrics = menuItem.getFontMetrics(acceleratorFont);
			g.setFont(acceleratorFont);
			g.setColor(!enabled ? disabledForeground : armed ? acceleratorSelectionForeground : acceleratorForeground);
			// The baseline centres the line: a row of 20, a font height of 15 and an ascent of 12
			// give y = 2 + 12 = 14.
			g.drawString(accelerator, right - metrics.stringWidth(accelerator), (height - metrics.getHeight()) / 2 + metrics.getAscent());
		}
	}

	private void paintText(Graphics g, int x, int height, Color textColor)
	{
		String text = menuItem.getText();
		if (text == null || text.isEmpty())
		{
			return;
		}
		// HTML is painted by a view at its preferred size, centred vertically; it carries its own
		// font and colour, so g is not set up for it.
		if (BasicHTML.isHTMLString(text))
		{
			View view = createHTMLView(textColor);
			int textWidth = (int) view.getPreferredSpan(View.X_AXIS);
			int textHeight = (int) view.getPreferredSpan(View.Y_AXIS);
			view.paint(g, new Rectangle(x, (height - textHeight) / 2, textWidth, textHeight));
			return;
		}
		// The hint is set on the caller's Graphics itself, not on a copy, so it stays in effect
		// for later painting with it.
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		FontMetrics metrics = menuItem.getFontMetrics(menuItem.getFont());
		g2.setFont(menuItem.getFont());
		g2.setColor(textColor);
		g2.drawString(text, x, (height - metrics.getHeight()) / 2 + metrics.getAscent());
	}

	/**
	 * The HTML is rendered through a label in the wanted colour and the item's font, so the item's
	 * own foreground is left alone.
	 */
	private View createHTMLView(Color textColor)
	{
		// A fresh label and view are built on each call, for measuring and for painting alike.
		JLabel renderer = new JLabel();
		renderer.setFont(menuItem.getFont());
		renderer.setForeground(textColor);
		return BasicHTML.createHTMLView(renderer, menuItem.getText());
	}

	private Dimension getTextSize(Color textColor)
	{
		String text = menuItem.getText();
		if (text == null || text.isEmpty())
		{
			// An item with no text still takes one line of font height, so its row does not
			// collapse.
			return new Dimension(0, menuItem.getFontMetrics(menuItem.getFont()).getHeight());
		}
		if (BasicHTML.isHTMLString(text))
		{
			View view = createHTMLView(textColor);
			return new Dimension((int) view.getPreferredSpan(View.X_AXIS), (int) view.getPreferredSpan(View.Y_AXIS));
		}
		FontMetrics metrics = menuItem.getFontMetrics(menuItem.getFont());
		return new Dimension(metrics.stringWidth(text), metrics.getHeight());
	}

	private Icon getIcon(boolean enabled, boolean armed)
	{
		// The disabled icon wins over the pressed icon; otherwise the normal icon is used.
		if (!enabled && menuItem.getDisabledIcon() != null)
		{
			return menuItem.getDisabledIcon();
		}
		if (armed && menuItem.getPressedIcon() != null)
		{
			return menuItem.getPressedIcon();
		}
		return menuItem.getIcon();
	}

	private boolean isCheckable()
	{
		return menuItem instanceof JCheckBoxMenuItem || menuItem instanceof JRadioButtonMenuItem;
	}

	private int getCheckWidth(Icon checkIcon, int textIconGap)
	{
		return (checkIcon != null && isCheckable()) ? checkIcon.getIconWidth() + textIconGap : 0;
	}

	private int getIconWidth(int textIconGap)
	{
		return menuItem.getIcon() == null ? 0 : menuItem.getIcon().getIconWidth() + textIconGap;
	}

	private boolean hasArrow(Icon arrowIcon)
	{
		// Only submenus get an arrow; top-level menus on a menu bar do not.
		return arrowIcon != null && menuItem instanceof JMenu && !((JMenu) menuItem).isTopLevelMenu();
	}

	/**
	 * For example "Ctrl+S".
	 */
	private String getAcceleratorText()
	{
		KeyStroke accelerator = menuItem.getAccelerator();
		if (accelerator == null)
		{
			return null;
		}
		String modifiers = KeyEvent.getModifiersExText(accelerator.getModifiers());
		// A key code of 0 (VK_UNDEFINED, as for key-typed strokes) means there is no key name, so
		// the character itself is shown.
		String key = accelerator.getKeyCode() == 0 ? String.valueOf(accelerator.getKeyChar()) : KeyEvent.getKeyText(accelerator.getKeyCode());
		// Without modifiers, only the key is returned.
		return modifiers.isEmpty() ? key : modifiers + "+" + key; //$NON-NLS-1$
	}
}
