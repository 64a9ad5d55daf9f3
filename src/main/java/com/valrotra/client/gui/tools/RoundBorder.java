/*
 * Draws a rounded-rectangle outline around a component. It can first paint a toolkit gradient, and
 * it can fill the corners outside the curve with the parent's background or a chosen colour. The
 * arc sizes, colour, insets and stroke thickness are fields read on every paint, so setter changes
 * show on the next repaint. Text components get the border insets plus their own margin.
 */
package com.valrotra.client.gui.tools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

public class RoundBorder implements Border
{
    /**
     * Constant for line thickness.
     */
	private final float thickness;
    private int arcWidth;
	private int arcHeight;
	private Color borderColor;
	private Insets insets;

	public RoundBorder(int arcWidth, int arcHeight)
	{
		this(arcWidth, arcHeight, Color.LIGHT_GRAY);
	}

	public RoundBorder(int arcWidth, int arcHeight, Color borderColor) {
		// The default insets are half the arc on each side; for example, arcWidth 10 and arcHeight
		// 8 give top and bottom 4 and left and right 5.
		this(arcWidth, arcHeight, borderColor, new Insets(arcHeight/2, arcWidth/2, arcHeight/2, arcWidth/2));
	}

	public RoundBorder(int arcWidth, int arcHeight, Color borderColor, Insets i) {
    this(arcWidth, arcHeight, borderColor, i, 1.0f);
	}

    public RoundBorder(int arcWidth, int arcHeight, Color borderColor, Insets i, float thickness) {
        this.borderColor = borderColor;
        this.arcWidth = arcWidth;
        this.arcHeight = arcHeight;
        this.insets = i;
        this.thickness = thickness;
    }

	/**
	 * Adds the insets of this border to the margin of a text component c.
	 */
	public Insets getBorderInsets(Component c) {
		if (c instanceof JTextComponent) {
			Insets margin = ((JTextComponent) c).getMargin();
			// Text components keep their margin inside the border by adding it to the border
			// insets; a new Insets is built, so the stored insets object is not changed.
			return new Insets(insets.top + margin.top,
					insets.left + margin.left,
					insets.bottom + margin.bottom,
					insets.right + margin.right);
		}
		return insets;
	}

	public void setInsets(Insets insets) {
		this.insets = insets;
	}

	public Insets getInsets() {
		return insets;
	}

	public boolean isBorderOpaque()
	{
	    // Returns false because the border does not paint every pixel of its area; the corners are
	    // filled only when paintOuterArea is set and a parent exists.
	    return false;
	}

	private boolean paintOuterArea = true;
	public void setPaintOuterArea(boolean paintOuterArea) {
		this.paintOuterArea = paintOuterArea;
	}
	public boolean isPaintOuterArea() {
		return paintOuterArea;
	}

	private Color backGroundColor = null;
	public void setBackGroundColor(Color backGroundColor) {
		this.backGroundColor = backGroundColor;
	}

	public Color getBackGroundColor() {
		return backGroundColor;
	}

	private boolean borderShadow = true;
	public boolean isBorderShadow() {
		return borderShadow;
	}
	public void setBorderShadow(boolean borderShadow) {
		this.borderShadow = borderShadow;
	}

	/**
	 * Paints the lines to print.
	 */
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{		
		Graphics2D g2d = (Graphics2D) g;
		Object oldAntialias = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (borderShadow) {
			GUIToolkit.getInstance().paintBackgroundGradient(c, x, y, width, height, g2d);
	  }

        // One pixel is taken off the width and height so the outline's right and bottom edges fall
        // inside the painted bounds.
        RoundRectangle2D roundRectangle = new RoundRectangle2D.Float(x, y, width - 1, height - 1, arcWidth, arcHeight);
        Area innerArea = new Area(roundRectangle);
        Area outerArea = new Area(new Rectangle2D.Float(x, y, width, height));
        // What remains after the subtraction is the four corner pieces between the bounding
        // rectangle and the rounded shape.
        outerArea.subtract(innerArea);
		if (c.getParent() != null && paintOuterArea) {
			if (backGroundColor != null) {
				g2d.setColor(backGroundColor);
			} else {
				g2d.setColor(c.getParent().getBackground());
			}
			g2d.fill(outerArea);
		}
		   g2d.setColor(borderColor);
	     g2d.setStroke(new BasicStroke(thickness));
	     g2d.draw(roundRectangle);
		
	    // The antialiasing hint saved at the start is put back, so later painting with this
	    // Graphics keeps its former setting.
	    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialias);
	}

    public void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
    }

    public Color getBorderColor() {
        return borderColor;
    }
    
    public int getArcWidth() {
        return arcWidth;
    }

    public void setArcWidth(int arcWidth) {
        this.arcWidth = arcWidth;
    }

    public int getArcHeight() {
        return arcHeight;
    }

    public void setArcHeight(int arcHeight) {
        this.arcHeight = arcHeight;
    }

}
