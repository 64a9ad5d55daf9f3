package com.valrotra.client.gui.tools;

import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.Timer;
import javax.swing.text.DefaultCaret;
import javax.swing.text.JTextComponent;

/**
 * Installs the common behaviour of the client's components: the plain caret, the hover look of
 * buttons, background colours that follow another component, and the shadow of bordered fields.
 */
public class GUIToolkit
{
	/**
	 * One instance made at class load; the private constructor prevents others.
	 */
	private static final GUIToolkit instance = new GUIToolkit();

	/**
	 * Number of steps and delay between them when a background colour fades to a new one.
	 */
	private static final int FADE_STEPS = 4;
	/**
	 * With 4 steps of 25 ms, a fade ends about 100 ms after the change. Ticks 1 to 3 show mixes at
	 * 25, 50 and 75 percent, and tick 4 sets the new colour itself.
	 */
	private static final int FADE_STEP_DELAY = 25;

	/**
	 * Height of the shadow painted along the top edge, in pixels.
	 */
	private static final int SHADOW_HEIGHT = 4;

	private GUIToolkit()
	{
	}

	public static GUIToolkit getInstance()
	{
		return instance;
	}

	/**
	 * Replaces the caret a look and feel installs (for example one selecting all text on focus gain)
	 * with a plain caret that keeps the blink rate. A caret that is no UI resource survives later
	 * look and feel updates.
	 */
	public void installDefaultCaret(JTextComponent textComponent)
	{
		// 500 ms is used when no caret is installed yet.
		int blinkRate = textComponent.getCaret() == null ? 500 : textComponent.getCaret().getBlinkRate();
		DefaultCaret caret = new DefaultCaret();
		caret.setBlinkRate(blinkRate);
		textComponent.setCaret(caret);
	}

	public void installButtonHoverOnMouseOver(AbstractButton button)
	{
		installButtonHoverOnMouseOver(button, false);
	}

	/**
	 * Turns on the rollover look of the button. With contentAreaOnHover the button is flat and fills
	 * its content area only while the mouse is over it.
	 */
	public void installButtonHoverOnMouseOver(final AbstractButton button, final boolean contentAreaOnHover)
	{
		button.setRolloverEnabled(true);
		if (contentAreaOnHover)
		{
			button.setContentAreaFilled(false);
		}
		button.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseEntered(MouseEvent e)
			{
				// A disabled button stays flat on hover, but leaving always clears the fill.
				if (contentAreaOnHover && button.isEnabled())
				{
					button.setContentAreaFilled(true);
				}
				button.repaint();
			}

			@Override
			public void mouseExited(MouseEvent e)
			{
				if (contentAreaOnHover)
				{
					button.setContentAreaFilled(false);
				}
				button.repaint();
			}
		});
	}

	/**
	 * The target takes the background of the source now and fades to every later background of the
	 * source, so a panel around a field shows the field's focus and error colours.
	 */
	public void installBackgoundChangeAnimator(IGuiContext context, ILocal local, JComponent source, final JComponent target)
	{
		target.setBackground(source.getBackground());
		source.addPropertyChangeListener("background", new PropertyChangeListener()
		{
			// One timer per installed pair of source and target, kept so the next change can stop
			// it.
			private Timer timer;

			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				// A change during a running fade stops it, and the new fade starts from the colour
				// reached so far, so two fades never run at once.
				if (timer != null)
				{
					timer.stop();
				}
				final Color from = target.getBackground();
				final Color to = (Color) evt.getNewValue();
				// Without a start or an end colour there is nothing to mix, so the new value is
				// set at once.
				if (from == null || to == null)
				{
					target.setBackground(to);
					return;
				}
				timer = new Timer(FADE_STEP_DELAY, new ActionListener()
				{
					private int step = 0;

					@Override
					public void actionPerformed(ActionEvent e)
					{
						step++;
						if (step >= FADE_STEPS)
						{
							((Timer) e.getSource()).stop();
							target.setBackground(to);
						}
						else
						{
							target.setBackground(mix(from, to, (float) step / FADE_STEPS));
						}
					}
				});
				timer.start();
			}
		});
	}

	/**
	 * Linear mix of each channel, alpha included, with the result truncated. For example, ratio
	 * 0.5 between 0 and 255 gives 127.
	 */
	private static Color mix(Color from, Color to, float ratio)
	{
		return new Color(
				(int) (from.getRed() + (to.getRed() - from.getRed()) * ratio),
				(int) (from.getGreen() + (to.getGreen() - from.getGreen()) * ratio),
				(int) (from.getBlue() + (to.getBlue() - from.getBlue()) * ratio),
				(int) (from.getAlpha() + (to.getAlpha() - from.getAlpha()) * ratio));
	}

	/**
	 * Paints a soft shadow along the top edge of the area, so a bordered field looks inset.
	 */
	public void paintBackgroundGradient(int x, int y, int width, int height, Graphics2D g)
	{
		// The shadow is at most half the area high: an area 6 high gets 3 pixels, and one under 2
		// pixels high gets none.
		int shadowHeight = Math.min(SHADOW_HEIGHT, height / 2);
		if (shadowHeight <= 0)
		{
			return;
		}
		// The caller's paint is put back, so later painting on g is unaffected.
		Paint oldPaint = g.getPaint();
		g.setPaint(new GradientPaint(x, y, new Color(0, 0, 0, 48), x, y + shadowHeight, new Color(0, 0, 0, 0)));
		g.fillRect(x, y, width, shadowHeight);
		g.setPaint(oldPaint);
	}

	/**
	 * The component is not used; this overload paints the same shadow.
	 */
	public void paintBackgroundGradient(Component component, int x, int y, int width, int height, Graphics2D g)
	{
		paintBackgroundGradient(x, y, width, height, g);
	}
}
