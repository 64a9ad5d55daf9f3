package com.valrotra.client.gui.views;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Paint;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Panel that paints a background paint (for example a gradient) and a background image under its
 * children. With transparent add, added components are made transparent so the background shows
 * through them.
 */
public class BackgroundImagePanel extends JPanel
{
	/** The image is stretched over the whole panel. */
	private static final int SCALED = 0;
	/** The image keeps its size, placed by the horizontal image alignment and centered vertically. */
	private static final int ACTUAL = 1;

	private Image image;
	/**
	 * Any value other than ACTUAL stretches the image.
	 */
	private int style = SCALED;
	/**
	 * 0 puts the image at the left edge, 1 at the right, and 0.5 centers it; only ACTUAL uses it.
	 */
	private float imageAlignmentX = 0.5f;
	private Paint paint;
	private boolean transparentAdd = true;

	public BackgroundImagePanel()
	{
		super();
	}

	public BackgroundImagePanel(LayoutManager layout)
	{
		super(layout);
	}

	public void setImage(Image image)
	{
		this.image = image;
		repaint();
	}

	public void setStyle(int style)
	{
		this.style = style;
		repaint();
	}

	public void setImageAlignmentX(float imageAlignmentX)
	{
		this.imageAlignmentX = imageAlignmentX;
		repaint();
	}

	public void setPaint(Paint paint)
	{
		this.paint = paint;
		repaint();
	}

	public void setTransparentAdd(boolean transparentAdd)
	{
		this.transparentAdd = transparentAdd;
	}

	@Override
	protected void addImpl(Component comp, Object constraints, int index)
	{
		// Only JComponents are made transparent. Turning transparent add off later does not
		// restore components already added.
		if (transparentAdd && comp instanceof JComponent)
		{
			((JComponent) comp).setOpaque(false);
		}
		super.addImpl(comp, constraints, index);
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		// The plain background comes first, the paint lies over it, and the image over both.
		super.paintComponent(g);
		if (paint != null)
		{
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setPaint(paint);
			g2.fillRect(0, 0, getWidth(), getHeight());
			g2.dispose();
		}
		if (image == null)
		{
			return;
		}
		int imageWidth = image.getWidth(this);
		int imageHeight = image.getHeight(this);
		// An image still loading reports -1 and is skipped; the panel as observer is repainted
		// once the size is known.
		if (imageWidth <= 0 || imageHeight <= 0)
		{
			return;
		}
		switch (style)
		{
			case ACTUAL:
				// For example, a panel 300 wide, an image 100 wide and alignment 0.5 give x = 100.
				// An image wider than the panel gets a negative x and is cut off.
				g.drawImage(image, (int) ((getWidth() - imageWidth) * imageAlignmentX), (getHeight() - imageHeight) / 2, this);
				break;
			default:
				g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
				break;
		}
	}
}
