package com.valrotra.tools;

import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.docking.DockableFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * Static helpers for fonts, icons, colours, painting and window placement used throughout the
 * client.
 */
public class GuiTools
{
	/**
	 * Measuring graphics for fonts that are not yet shown on any component.
	 */
	private static final Graphics2D MEASURE_GRAPHICS = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

	/**
	 * Client property value that keeps an open popup open when its component is clicked; it is
	 * taken from a combo box, whose UI installs the look and feel's own key.
	 */
	private static Object doNotCancelPopupValue;

	private GuiTools()
	{
	}

	/**
	 * Called for each component of a hierarchy walked by {@link GuiTools#traverse}.
	 */
	public interface IComponentTraversalCallback
	{
		void visit(Component component, StringUtils.Indent indent);
	}

	/**
	 * Visits the component and then all its descendants depth first; the indent is one level deeper
	 * for each level of nesting.
	 */
	public static void traverse(Component component, IComponentTraversalCallback callback)
	{
		traverse(component, callback, new StringUtils.Indent());
	}

	private static void traverse(Component component, IComponentTraversalCallback callback, StringUtils.Indent indent)
	{
		// Pre-order: the container is visited before its children.
		callback.visit(component, indent);
		if (component instanceof Container)
		{
			// enter and leave are paired around the children, so the indent is back at its level
			// once this container is done.
			indent.enter();
			for (Component child : ((Container) component).getComponents())
			{
				traverse(child, callback, indent);
			}
			indent.leave();
		}
	}

	/**
	 * Centers the dialog on the frame; without a frame it is centered on the screen.
	 */
	public static void center(Frame frame, JDialog dialog)
	{
		// setLocationRelativeTo(null) centers on the screen.
		dialog.setLocationRelativeTo(frame);
	}

	/**
	 * Bounds of the frame's preferred size, centered on the given frame.
	 */
	public static Rectangle getCenteredPosition(Frame frame, DockableFrame dockableFrame)
	{
		return getCenteredPosition(frame, dockableFrame, false);
	}

	/**
	 * Bounds of the dockable frame's preferred size centered on the frame. With shrinkToFrame the
	 * size is limited to the frame's size.
	 */
	public static Rectangle getCenteredPosition(Frame frame, DockableFrame dockableFrame, boolean shrinkToFrame)
	{
		Dimension size = dockableFrame.getPreferredSize();
		Rectangle bounds = frame.getBounds();
		int width = size.width;
		int height = size.height;
		if (shrinkToFrame)
		{
			// Without shrinking, a larger dockable frame sticks out evenly on both sides of the
			// frame.
			width = Math.min(width, bounds.width);
			height = Math.min(height, bounds.height);
		}
		// e.g. frame x=100, width 800, dockable width 300: x = 100 + (800 - 300) / 2 = 350.
		return new Rectangle(bounds.x + (bounds.width - width) / 2, bounds.y + (bounds.height - height) / 2, width, height);
	}

	/**
	 * The window itself for a window, otherwise the window that holds the component or null.
	 */
	public static Window getContainingWindow(Component component)
	{
		if (component == null || component instanceof Window)
		{
			// Casting null gives null, so a null component returns null.
			return (Window) component;
		}
		return SwingUtilities.getWindowAncestor(component);
	}

	public static FontMetrics getFontMetrics(Font font)
	{
		return MEASURE_GRAPHICS.getFontMetrics(font);
	}

	public static FontMetrics getFontMetrics(AbstractButton button, Graphics g, Font font)
	{
		return button.getFontMetrics(font);
	}

	/**
	 * The pixel height of the font's glyphs: ascent plus descent, without the leading.
	 */
	public static int getFontHeight(Font font)
	{
		FontMetrics metrics = getFontMetrics(font);
		// e.g. ascent 12 and descent 3 give 15.
		return metrics.getAscent() + metrics.getDescent();
	}

	/**
	 * Derives a font from the default font: the family of the default font, the style of the given
	 * font, and its size grown by resize unless ignoreResize is set. The result is a plain font, so
	 * an adjustment of the look and feel defaults that runs again does not resize it twice.
	 */
	public static Font deriveFont(Font font, Font defaultFont, int resize, boolean ignoreResize)
	{
		if (font == null)
		{
			return null;
		}
		// e.g. size 12 with resize 2 gives 14; with ignoreResize it stays 12.
		int size = font.getSize() + (ignoreResize ? 0 : resize);
		return (defaultFont == null) ? font.deriveFont(font.getStyle(), size) : defaultFont.deriveFont(font.getStyle(), size);
	}

	/**
	 * The same font, but no look and feel resource, so an update of the look and feel keeps it.
	 */
	public static Font getPlainFont(Font font)
	{
		return font == null ? null : font.deriveFont(font.getStyle());
	}

	/**
	 * The same colour, but no look and feel resource, so an update of the look and feel keeps it.
	 */
	public static Color getPlainColor(Color color)
	{
		// hasalpha true keeps the alpha of the given colour.
		return color == null ? null : new Color(color.getRGB(), true);
	}

	public static Color createTransparentColor(Color color, int alpha)
	{
		// alpha runs from 0 (transparent) to 255 (opaque); other values make Color throw
		// IllegalArgumentException.
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
	}

	/**
	 * Parses "top,left,bottom,right"; a single value is used on every side, and null or an empty
	 * text give zero insets.
	 */
	public static Insets getInsets(String insets)
	{
		if (insets == null || insets.trim().isEmpty())
		{
			return new Insets(0, 0, 0, 0);
		}
		// Needs one value or at least four, e.g. "2" or "2,4,2,4"; values past the fourth are
		// ignored, and text that is not a number throws NumberFormatException.
		String[] values = insets.split(",");
		if (values.length == 1)
		{
			int value = Integer.parseInt(values[0].trim());
			return new Insets(value, value, value, value);
		}
		return new Insets(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
				Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()));
	}

	/**
	 * The border layout position named by the node's "position" attribute (north, south, east,
	 * west or center, in any case); north when it is missing.
	 */
	public static String getBorderPosition(CfgNode node)
	{
		// Locale.ENGLISH keeps case folding independent of the default locale; any unknown value
		// also falls back to north.
		String position = node.getAttribute("position", "north").toLowerCase(Locale.ENGLISH);
		switch (position)
		{
			case "south":
				return BorderLayout.SOUTH;
			case "east":
				return BorderLayout.EAST;
			case "west":
				return BorderLayout.WEST;
			case "center":
				return BorderLayout.CENTER;
			default:
				return BorderLayout.NORTH;
		}
	}

	public static boolean getBooleanClientProperty(JComponent component, String key, boolean defaultValue)
	{
		Object value = component.getClientProperty(key);
		if (value instanceof Boolean)
		{
			return (Boolean) value;
		}
		// A non-Boolean value is parsed from its text: only "true" in any case gives true, e.g.
		// "yes" gives false.
		return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
	}

	/**
	 * Clicks on the component no longer close an open popup.
	 */
	public static void setDoNotCancelPopup(JComponent component)
	{
		if (doNotCancelPopupValue == null)
		{
			// Read once from a fresh combo box and kept; while it is null, putClientProperty
			// removes the property.
			doNotCancelPopupValue = new JComboBox<Object>().getClientProperty("doNotCancelPopup");
		}
		component.putClientProperty("doNotCancelPopup", doNotCancelPopupValue);
	}

	/**
	 * Loads an icon: the configured icon parameter first, then the icon named by the bundle key if
	 * the translations hold it, then the default icon.
	 */
	public static ImageIcon getIcon(String iconParameter, String bundleKey, String defaultIcon, Font font)
	{
		return getIcon(iconParameter, bundleKey, defaultIcon, font, false);
	}

	public static ImageIcon getIcon(String iconParameter, String bundleKey, String defaultIcon, Font font, boolean darkTheme)
	{
		String icon = iconParameter;
		// The bundle key is used as icon name only when the translations hold it.
		if (icon == null && bundleKey != null && Translations.getTranslator().hasTranslation(bundleKey))
		{
			icon = bundleKey;
		}
		if (icon == null)
		{
			icon = defaultIcon;
		}
		return ResourceLoader.getInstance().loadImageIcon(icon, font, darkTheme);
	}

	public static ImageIcon createTransparentIcon(int width, int height)
	{
		// A new ARGB image is all zero, i.e. fully transparent.
		return new ImageIcon(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
	}

	/**
	 * Paints the annotation over a copy of the base icon, scaled to dim (width x height) at pos.
	 * The result has the size of the base icon.
	 */
	public static ImageIcon createAnnotatedIcon(ImageIcon baseIcon, ImageIcon annotation, Point pos, Point dim)
	{
		BufferedImage image = new BufferedImage(baseIcon.getIconWidth(), baseIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.drawImage(baseIcon.getImage(), 0, 0, null);
		// Drawn after the base, so the annotation lies on top; parts outside the base icon's size
		// are cut off.
		g.drawImage(annotation.getImage(), pos.x, pos.y, dim.x, dim.y, null);
		g.dispose();
		return new ImageIcon(image);
	}

	public static Image iconToImage(Icon icon)
	{
		BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		return image;
	}

	/**
	 * Inverts the colours of the icon and keeps its transparency; used to make bright icons for
	 * dark themes.
	 */
	public static ImageIcon invertImage(ImageIcon icon)
	{
		BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.drawImage(icon.getImage(), 0, 0, null);
		g.dispose();
		for (int y = 0; y < image.getHeight(); y++)
		{
			for (int x = 0; x < image.getWidth(); x++)
			{
				int argb = image.getRGB(x, y);
				// Alpha kept and RGB inverted, e.g. 0x80FF0000 becomes 0x8000FFFF.
				image.setRGB(x, y, (argb & 0xff000000) | (~argb & 0x00ffffff));
			}
		}
		return new ImageIcon(image);
	}

	public static ImageIcon resize(ImageIcon icon, int width, int height)
	{
		return resize(icon, width, height, false);
	}

	/**
	 * Scales the icon to width x height. A width or height of -1 follows from the other one by the
	 * icon's proportions; with keepAspectRatio the icon is fitted into width x height.
	 */
	public static ImageIcon resize(ImageIcon icon, int width, int height, boolean keepAspectRatio)
	{
		int iconWidth = icon.getIconWidth();
		int iconHeight = icon.getIconHeight();
		if (width < 0)
		{
			// Integer arithmetic with at least 1 pixel, e.g. a 32x16 icon at height 8 gives width
			// 32 * 8 / 16 = 16.
			width = Math.max(1, iconWidth * height / iconHeight);
		}
		else if (height < 0)
		{
			height = Math.max(1, iconHeight * width / iconWidth);
		}
		else if (keepAspectRatio)
		{
			// The smaller scale fits both sides, e.g. 32x16 into 20x20: scale 0.625 gives 20x10.
			double scale = Math.min((double) width / iconWidth, (double) height / iconHeight);
			width = Math.max(1, (int) (iconWidth * scale));
			height = Math.max(1, (int) (iconHeight * scale));
		}
		if (width == iconWidth && height == iconHeight)
		{
			// An unchanged size returns the same instance, not a copy.
			return icon;
		}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.drawImage(icon.getImage(), 0, 0, width, height, null);
		g.dispose();
		return new ImageIcon(image);
	}

	/**
	 * Shortens the text with "..." so it fits into the available width.
	 */
	public static String clipStringIfNecessary(FontMetrics metrics, String text, int availableWidth)
	{
		return text == null ? null : BasicGraphicsUtils.getClippedString(null, metrics, text, availableWidth);
	}

	public static void drawAAString(Graphics g, String text, int x, int y)
	{
		Graphics2D g2 = (Graphics2D) g;
		// The graphics belong to the caller, so the previous hint is restored.
		Object old = g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.drawString(text, x, y);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, old);
	}

	public static void drawAAStringUnderlineCharAt(Graphics g, String text, int underlinedIndex, int x, int y)
	{
		Graphics2D g2 = (Graphics2D) g;
		Object old = g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		BasicGraphicsUtils.drawStringUnderlineCharAt(g2, text, underlinedIndex, x, y);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, old);
	}

	/**
	 * A filled triangle pointing down in the box x, y, width, height.
	 */
	public static void drawDropdownArrow(Graphics g, Color color, int x, int y, int width, int height)
	{
		// Works on a copy, so the caller's hints and colour stay as they were.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(color);
		// e.g. x=0, y=0, width 8, height 4 give the points (0,0), (8,0), (4,4).
		g2.fillPolygon(new int[] { x, x + width, x + width / 2 }, new int[] { y, y, y + height }, 3);
		g2.dispose();
	}

	/**
	 * Two chevrons pointing right in the box x, y, width, height, as used by overflow buttons.
	 */
	public static void drawExpandArrow(Graphics g, Color color, int x, int y, int width, int height)
	{
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(color);
		int half = width / 2;
		// Runs for offsets 0 and half, giving two chevrons; the step of at least 1 ends the loop
		// when width is below 2, which draws a single chevron.
		for (int offset = 0; offset <= half; offset += Math.max(1, half))
		{
			g2.drawLine(x + offset, y, x + offset + half, y + height / 2);
			g2.drawLine(x + offset + half, y + height / 2, x + offset, y + height);
		}
		g2.dispose();
	}

	/**
	 * A gradient from the first to the second colour across the box, top to bottom when vertical,
	 * otherwise left to right.
	 */
	public static Paint getGradient(Color from, Color to, boolean vertical, int x, int y, int width, int height)
	{
		// The colours repeat no further than the box because GradientPaint is acyclic by default.
		return vertical ? new GradientPaint(x, y, from, x, y + height, to) : new GradientPaint(x, y, from, x + width, y, to);
	}
}
