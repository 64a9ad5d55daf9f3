/*
 * Paints buttons with a configurable vertical gloss gradient read from the look-and-feel context,
 * and paints hover-style buttons with backgrounds and borders that depend on their state. The
 * constructor reads all settings once into color and fraction arrays. installUI attaches a mouse
 * listener that flips a hover flag and repaints the button. paint layers the normal or focused
 * gloss, then the mouse-over gloss, under the standard button content, and disabled configurable
 * buttons get their own text color.
 */
package com.valrotra.client.gui.tools;

import com.valrotra.client.gui.IConfigurableComponent;
import com.valrotra.client.gui.tools.borderfactory.BorderManager;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.tools.GuiTools;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LinearGradientPaint;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * <p>
 * Draws gloss for buttons. The settings for the gloss are retrieved from
 * keyword entries in the L&F.
 */
public class ECSButtonUI extends BasicButtonUI
{
	/**
	 * These are keys looked up in the look-and-feel; the fraction and color prefixes get a 1-based
	 * index appended, e.g. button-gloss-fraction-1.
	 */
	protected static final String GLOSS_BOOL_ENABLED = "button-gloss-enabled";

	protected static final String GLOSS_INT_ALPHA = "button-gloss-alpha"; // NON-NLS

	protected static final String GLOSS_INT_ALPHA_MOUSEOVER = "button-gloss-mouseover-alpha"; // NON-NLS

	protected static final String GLOSS_INT_NUMCOLORS = "button-gloss-colors"; // NON-NLS

	protected static final String GLOSS_INT_FRACTION = "button-gloss-fraction-"; // NON-NLS

	protected static final String GLOSS_COLOR = "button-gloss-"; // NON-NLS

	protected static final String GLOSS_COLOR_FOCUSED = "button-gloss-focused-"; // NON-NLS

	protected static final String GLOSS_COLOR_MOUSEOVER = "button-gloss-mouseover-"; // NON-NLS

	/**
	 * Settings are read only at construction, so later changes to the context are not picked up by
	 * an existing instance.
	 */
	private boolean glossEnabled = true;

	private Color[] glossColor;

	private Color[] glossColorFocused;

	private Color[] glossColorMouseOver;

	/**
	 * Gradient stops, one per gloss color, as fractions of the button height.
	 */
	private final float[] glossFraction;

	/**
	 * The button last passed to installUI; the hover listener repaints it, so one instance serves
	 * one button.
	 */
	private AbstractButton button;

	private final IGuiContext context;

	private final ILocal local;

	private final boolean installBorder;

	/**
	 * Creates a ButtonUI which paints gloss.
	 * 
	 * @param context
	 * @param local
	 */
	public ECSButtonUI(final IGuiContext context, final ILocal local)
	{
		this(context, local, true);
	}

	public ECSButtonUI(final IGuiContext context, final ILocal local,
			final boolean installBorder)
	{
		super();
		this.context = context;
		this.local = local;
		this.installBorder = installBorder;
		// get that values
		glossEnabled = GuiGetter.getBoolean(context,
										local,
										GLOSS_BOOL_ENABLED);
		// numColors sizes all three color arrays and the fraction array; LinearGradientPaint needs
		// at least two stops, so a value below two fails at paint time.
		final int numColors = GuiGetter.getInt(context,
										   local,
										   GLOSS_INT_NUMCOLORS);

		// Fills the normal, focused and mouse-over palettes; the focused palette shares the normal
		// alpha, while the mouse-over palette has its own.
		for (int i = 0; i < 3; i++)
		{
			switch (i)
			{
				case 0:
					glossColor = new Color[numColors];
					fillColors(glossColor, GLOSS_COLOR, GLOSS_INT_ALPHA);
					break;
				case 1:
					glossColorFocused = new Color[numColors];
					fillColors(glossColorFocused, GLOSS_COLOR_FOCUSED, GLOSS_INT_ALPHA);
					break;
				case 2:
					glossColorMouseOver = new Color[numColors];
					fillColors(glossColorMouseOver, GLOSS_COLOR_MOUSEOVER, GLOSS_INT_ALPHA_MOUSEOVER);
					break;
				default:
					;
			}
		}

		glossFraction = new float[numColors];
		// Fractions are configured as percentages, so a value of 50 becomes 0.5;
		// LinearGradientPaint requires them to rise strictly within 0 to 1.
		for (int i = 1; i <= numColors; i++)
		{
			final float value = GuiGetter.getInt(context,
											 local,
					                         GLOSS_INT_FRACTION + i) / 100.0f;
			glossFraction[i - 1] = value;
		}
	}

	/**
	 * Reads the colors type1 to typeN into the array and replaces each alpha with the single
	 * configured value; an alpha outside 0 to 255 makes the Color constructor throw.
	 */
	private void fillColors(final Color[] colors,
			final String type,
			final String alpha)
	{
		final Color[] temp = new Color[colors.length];
		for (int i = 1; i <= temp.length; i++)
		{
			temp[i - 1] = GuiGetter.getColor(context,
									   local,
			                           type + i);
		}

		// replace the colors' alpha with the configured one
		final int a = GuiGetter.getInt(context,
								   local,
				                   alpha);
		for (int i = 0; i < temp.length; i++)
		{
			final int r = temp[i].getRed();
			final int g = temp[i].getGreen();
			final int b = temp[i].getBlue();

			colors[i] = new Color(r, g, b, a);
		}
	}

	/**
	 * The listener below sets this on enter and clears it on exit, and paint reads it to decide
	 * whether to add the mouse-over layer.
	 */
	private boolean mouseOver = false;

	private final MouseAdapter mouseListener = new MouseAdapter()
	{
		@Override
		public void mouseEntered(final MouseEvent e)
		{
			mouseOver = true;
			button.repaint();
		}

		@Override
		public void mouseExited(final MouseEvent e)
		{
			mouseOver = false;
			button.repaint();
		}
	};

	@Override
	public void installUI(final JComponent c)
	{
		super.installUI(c);

		if (installBorder)
		{
			BorderManager.installBorder(context, local, c);
		}

		// add mousehandler
		c.addMouseListener(mouseListener);
		// Stored after the listener is added; the cast fails for any component that is not an
		// AbstractButton.
		button = (AbstractButton) c;
	}

	@Override
	public void uninstallUI(final JComponent c)
	{
		super.uninstallUI(c);

		if (installBorder)
		{
			BorderManager.uninstallBorder(context, local, c, c);
		}

		// and remove
		c.removeMouseListener(mouseListener);
	}

	@Override
	protected void paintButtonPressed(final Graphics g, final AbstractButton b)
	{
		// Replaces the default pressed fill with the plain background, so a pressed button shows a
		// flat fill over the gloss painted in paint.
		if (b.isContentAreaFilled() && b.isOpaque())
		{
			g.setColor(b.getBackground());
			g.fillRect(0, 0, b.getWidth(), b.getHeight());
		}
	}

	@Override
	public void paint(final Graphics g, final JComponent c)
	{
		// Hover buttons take their own painting path and skip the gloss entirely.
		if (c instanceof HoverButton)
		{
			paint(g, (HoverButton) c);
			return;
		}

		// paint the gloss
		final Graphics2D g2d = (Graphics2D) g;

		// Focused buttons use the focused palette; the mouse-over layer below is drawn on top of
		// this one, so a hovered button shows both, blended by their alphas.
		if (((AbstractButton) c).isContentAreaFilled() && c.isOpaque() && glossEnabled)
		{
			final LinearGradientPaint paint = new LinearGradientPaint(0, 0, 0, c.getHeight(),
					                                              glossFraction,
					                                              c.hasFocus() ? glossColorFocused : glossColor);
			g2d.setPaint(paint);
			g.fillRect(0, 0, c.getWidth(), c.getHeight());
		}

		if (((AbstractButton) c).isContentAreaFilled() && c.isOpaque() && mouseOver && glossEnabled && c.isEnabled())
		{
			final LinearGradientPaint paint = new LinearGradientPaint(0, 0, 0, c.getHeight(),
					                                              glossFraction,
					                                              glossColorMouseOver);
			g2d.setPaint(paint);
			g.fillRect(0, 0, c.getWidth(), c.getHeight());
		}

		// Text and icon are painted last so that they sit above the gloss.
		super.paint(g, c);
	}

	/**
	 * Picks a background and border from the button state, fills and draws them, then lets the
	 * basic UI paint the content. When the button is enabled but content-on-hover is off, nothing
	 * is filled here.
	 */
	private void paint(final Graphics g, final HoverButton b)
	{
		final boolean enabled = b.isEnabled();
		final boolean toggleIndicator = b.isToggleIndicator();
		final boolean armed = b.getModel().isArmed();
		final boolean rollover = b.getModel().isRollover()
				|| b.isMouseOverButton();
		final boolean pressed = b.getModel().isPressed();
		final boolean selected = b.getModel().isSelected();

		Border border = null;
		Color backgroundColor = null;

		if (!enabled)
		{
			if (b.isShowStaticBackground())
			{
				backgroundColor = b.getDisabledStaticBackground();
			}
			if (b.isShowStaticBorder())
			{
				border = b.getStaticBorder();
			}
		}
		else if (b.isShowContentOnHover())
		{
			// This is the idle state, with no hover, press, arm, toggle or selection, so the
			// static look applies.
			if (!rollover && !pressed && !armed && !toggleIndicator
					&& !selected)
			{
				// Default display, normal
				if (b.isShowStaticBackground())
				{
					backgroundColor = b.getStaticBackground();
				}
				if (b.isShowStaticBorder())
				{
					border = b.getStaticBorder();
				}
			}
			else
			{
				backgroundColor = b.getBackground();

				if (b.isShowBorderOnHover())
				{
					border = b.getMouseOverBorder();
				}

				// Any pressed-like state, when pressed display is on, overrides the hover
				// background and border.
				if ((pressed || armed || toggleIndicator || selected)
						&& b.isShowPressed())
				{
					// Pressed
					backgroundColor = b.getPressedBackground();
					if (b.isShowPressed())
					{
						border = b.getPressedBorder();
					}
				}
			}
		}

		// Fill the background
		if (backgroundColor != null)
		{
			g.setColor(backgroundColor);

			// With a border, the fill stays inside its insets; for example, insets of 2 on a 40x20
			// button fill a 36x16 area at 2,2.
			if (border != null)
			{
				Insets i = border.getBorderInsets(button);

				g.fillRect(i.left,
						i.top,
						b.getWidth() - i.left - i.right,
						b.getHeight() - i.bottom - i.top);
			}
			else
			{
				g.fillRect(0, 0, b.getWidth(), b.getHeight());
			}
		}

		// Paint the border
		if (border != null)
		{
			border.paintBorder(b, g, 0, 0, b.getWidth(), b.getHeight());
		}

		// Turning off opacity and content fill for the basic paint keeps paintButtonPressed from
		// filling over the background chosen above; both flags are restored afterwards.
		final boolean contentAreaFilled = button.isContentAreaFilled();
		final boolean opaque = button.isOpaque();
		button.setOpaque(false);
		button.setContentAreaFilled(false);
		super.paint(g, b);
		button.setContentAreaFilled(contentAreaFilled);
		button.setOpaque(opaque);
	}

	/**
	 * Override of {@link BasicButtonUI#paintText(Graphics, AbstractButton,
	 * Rectangle, String)} to handle {@link IConfigurableComponent}
	 * s which implement
	 * {@link IConfigurableComponent#getDisabledTextColor()}.
	 * 
	 * @see javax.swing.plaf.basic.BasicButtonUI#paintText(java.awt.Graphics,
	 *      javax.swing.AbstractButton, java.awt.Rectangle, java.lang.String)
	 */
	@Override
	protected void paintText(final Graphics g,
			final AbstractButton b,
			final Rectangle textRect,
			final String text)
	{

		final AbstractButton c = b;
		final ButtonModel model = b.getModel();

		// Disabled configurable components draw their text in their own disabled color, with the
		// mnemonic underlined, at the same offsets the basic UI uses.
		if (!(model.isEnabled()) && (b instanceof IConfigurableComponent))
		{
			FontMetrics fm = GuiTools.getFontMetrics(b, g, b.getFont());
			int mnemonicIndex = b.getDisplayedMnemonicIndex();

			g.setColor(((IConfigurableComponent) b).getDisabledTextColor());

			BasicGraphicsUtils.drawStringUnderlineCharAt(g,
					text,
					mnemonicIndex,
					textRect.x + getTextShiftOffset(),
					textRect.y + fm.getAscent() + getTextShiftOffset());
		}
		else
		{
			super.paintText(g, b, textRect, text);
		}
	}
}
