/*
 * Paints check boxes as a square image area showing either an empty image or a checkmark image,
 * sized from the configured check box font and scaled to the component height. The constructor
 * derives the icon size and an offset from the font height, and installUI sets those images on the
 * box. getPreferredSize lays out the text against the checkmark image, and paint draws the
 * background, border and image inside a square whose side equals the component height.
 * setAdditionalWidth switches both sizing and painting to the image's natural size.
 */
package com.valrotra.client.gui.tools;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.tools.borderfactory.BorderManager;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.ResourceLoader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicCheckBoxUI;

/**
 * Paints a checkbox using a checkmark to indicate the "on" state.
 */
public class ECSCheckBoxUI extends BasicCheckBoxUI
{
	/**
	 * Passed to the image loader to choose which variant of each image is loaded.
	 */
	protected boolean darkTheme;

	/**
	 * Resource key of the checkmark image loaded in the constructor.
	 */
	public String check = "ecscheckbox.icon.check";

	public String partial = "ecscheckbox.icon.partial";

	protected ILocal local;

	private final boolean installBorder;

	/**
	 * The <code>Context</code> used for most configuration default values.
	 * 
	 */
	protected IGuiContext context;

	protected ImageIcon checkedImage;

	protected ImageIcon emptyImage;

	private boolean additionalWidth = false;

	/**
	 * A fifth of the font height, e.g. 4 for a 20 pixel font; it is used only when additionalWidth
	 * is set.
	 */
	private final int offset;

	/**
	 * Creates a checkbox UI which displays a checkmark icon on selection.
	 * 
	 * @param context
	 * @param local
	 */
	public ECSCheckBoxUI(final IGuiContext context, final ILocal local)
	{
		this(context, local, true);
	}

	public ECSCheckBoxUI(final IGuiContext context, final ILocal local,
			final boolean installBorder)
	{
		super();
		this.context = context;
		this.local = local;
		this.installBorder = installBorder;
		darkTheme = ComponentFactory.isDarkTheme(context, local, "checkbox");
		int fontHeight = GuiTools.getFontHeight(GuiGetter.getFont(context,
					                                          local,
					                                          "checkbox-font"));
		offset = fontHeight / 5;
		// Images are loaded at three quarters of the font height, e.g. 15 for a 20 pixel font.
		fontHeight = (int) (fontHeight * 0.75);
		checkedImage = ResourceLoader.getInstance().loadImageIcon(check,
					                                   fontHeight,
					                                   darkTheme);
		emptyImage = ResourceLoader.getInstance().loadImageIcon("icons/16x16/empty.png",
					                                        fontHeight,
					                                        darkTheme);
	}

	@Override
	public void installUI(final JComponent c)
	{
		super.installUI(c);

		// white background, not opaque
		c.setBackground(Color.WHITE);
		// Kept non-opaque so that Swing does not clear the whole bounds; paint fills only the
		// square behind the image when the content area is filled.
		c.setOpaque(false);

		// set the icons (the desired ones)
		((JCheckBox) c).setIcon(emptyImage);
		((JCheckBox) c).setSelectedIcon(checkedImage);

		if (installBorder)
		{
			BorderManager.installBorder(context, local, c);
		}
	}

	/**
	 * Adds extra width (and reduces the height) of the preferred size and
	 * paints the icon in its natural size.
	 * 
	 * @param additionalWidth
	 */
	public void setAdditionalWidth(final boolean additionalWidth)
	{
		this.additionalWidth = additionalWidth;
	}

	/**
	 * Scratch rectangles and insets shared by all instances and reset on every getPreferredSize
	 * call before layout.
	 */
	private static final Rectangle prefViewRect = new Rectangle();

	private static final Rectangle prefIconRect = new Rectangle();

	private static final Rectangle prefTextRect = new Rectangle();

	private static Insets prefInsets = new Insets(0, 0, 0, 0);

	@Override
	public Dimension getPreferredSize(final JComponent c)
	{
		// Returning null lets JComponent fall back to its layout manager for boxes that hold child
		// components.
		if (c.getComponentCount() > 0)
		{
			return null;
		}

		AbstractButton b = (AbstractButton) c;
		String text = b.getText();

		Icon buttonIcon = b.getIcon();

		if (buttonIcon == null)
		{
			buttonIcon = getDefaultIcon();
		}

		Font font = b.getFont();
		// this should be called by protected method
		// b.calcWidthForModel on the model, but
		// that's protected in AbstractButton too...
		FontMetrics fm = b.getFontMetrics(font);

		prefViewRect.x = prefViewRect.y = 0;
		prefViewRect.width = Short.MAX_VALUE;
		prefViewRect.height = Short.MAX_VALUE;

		prefIconRect.x = prefIconRect.y = prefIconRect.width =
				prefIconRect.height = 0;
		prefTextRect.x = prefTextRect.y = prefTextRect.width =
				prefTextRect.height = 0;

		// layout the text and icon

		SwingUtilities.layoutCompoundLabel(c, fm, text, checkedImage,
				b.getVerticalAlignment(), b.getHorizontalAlignment(),
				b.getVerticalTextPosition(),
				b.getHorizontalTextPosition(), prefViewRect, prefIconRect,
				prefTextRect,
				text == null ? 0 : b.getIconTextGap());

		// Layout always measures with the checkmark image, so the size is the same for both
		// states; the result is the union of the icon and text bounds plus the insets.
		int x1 = Math.min(prefIconRect.x, prefTextRect.x);
		int x2 = Math.max(prefIconRect.x + prefIconRect.width,
				prefTextRect.x + prefTextRect.width);
		int y1 = Math.min(prefIconRect.y, prefTextRect.y);
		int y2 = Math.max(prefIconRect.y + prefIconRect.height,
				prefTextRect.y + prefTextRect.height);
		int width = x2 - x1;
		int height = y2 - y1;

		prefInsets = b.getInsets(prefInsets);
		width += prefInsets.left + prefInsets.right;
		height += prefInsets.top + prefInsets.bottom;

		// For example, with an offset of 4, a computed size of 60x22 becomes 64x18.
		final Dimension dimension = additionalWidth ? new Dimension(width + offset, height - offset)
				: new Dimension(width, height);
		return dimension;
	}

	/**
	 * The background and border are confined to a square at the left edge whose side equals the
	 * component height, and no text is drawn by this method.
	 */
	@Override
	public synchronized void paint(final Graphics g, final JComponent c)
	{
		final JCheckBox box = (JCheckBox) c;
		final Graphics2D g2d = (Graphics2D) g;

		// paint background
		if (box.isContentAreaFilled())
		{
			g2d.setColor(c.getBackground());
			g2d.fillRect(0, 0, c.getHeight(), c.getHeight());
		}

		// paint border
		if (c.getBorder() != null)
		{
			c.getBorder().paintBorder(c, g, 0, 0, c.getHeight(), c.getHeight());
		}

		Image im = null;
		im = determineImage(box, im);

		if (im != null)
		{
			// bounds for the icon (x,y offset and dimension) as a float!!!
			float x = 0;
			float y = 0;
			float width = 0;
			float height = 0;

			final float centerX = c.getHeight() / 2.0f;
			final float centerY = c.getHeight() / 2.0f;

			// At natural size the image is centered in the square without scaling; for example, a
			// 15x15 image in a box 24 pixels tall starts at 4.5 and is drawn from 4.
			if (additionalWidth)
			{
				width = im.getWidth(null);
				height = im.getHeight(null);
				x = centerX - width / 2;
				y = centerY - height / 2;

				// dont paint on 0 size!
				if ((width <= 0) || (height <= 0))
				{
					return;
				}

				final Object oldInterpolation = g2d.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				g2d.drawImage(im,
						(int) x,
						(int) y,
						(int) (x + width),
						(int) (y + height),
						0,
						0,
						im.getWidth(null),
						im.getHeight(null),
						null);
				if (oldInterpolation != null)
				{
					g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldInterpolation);
				}
			}
			else
			{
				// When scaled, the longer side of the image is fitted to the height minus 8; for
				// example, a height of 24 and a 32x32 image give a scale of 0.5 and a 16x16 image
				// at 4,4.
				width = c.getHeight() - 8;
				height = c.getHeight() - 8;
				// the default scale factor for the icon (keep proportions)
				float scale = 1.0f;

				// determine side to scale (longest)
				if (im.getWidth(null) >= im.getHeight(null))
				{
					scale = width / im.getWidth(null);
				}
				else
				{
					scale = height / im.getHeight(null);
				}

				height = im.getHeight(null) * scale;
				width = im.getWidth(null) * scale;
				// find center points
				x = centerX - width / 2;
				y = centerY - height / 2;

				// dont paint on 0 size!
				if ((width <= 0) || (height <= 0))
				{
					// Reached for boxes 8 or fewer pixels tall, where the target size is zero or
					// negative.
					return;
				}

				// The interpolation hint is switched to bicubic for scaling and put back
				// afterwards, unless no hint was set before.
				final Object oldInterpolation = g2d.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				g2d.drawImage(im,
						(int) x,
						(int) y,
						(int) (x + width),
						(int) (y + height),
						0,
						0,
						im.getWidth(null),
						im.getHeight(null),
						null);
				if (oldInterpolation != null)
				{
					g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldInterpolation);
				}
			}
		}

	}

	/**
	 * Chooses the checkmark image for a selected box and the empty image otherwise; the second
	 * argument does not affect the result.
	 */
	public Image determineImage(final JCheckBox box,
			final Image im)
	{
		if (box.isSelected())
		{
			return checkedImage.getImage();
		}
		return emptyImage.getImage();
	}
}
