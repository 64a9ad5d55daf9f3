/*
 * Shows one PDF page as an image. reload renders the page once at the given resolution, and
 * paintComponent draws that cached image inset by BORDER_SPACE. getPreferredSize reports the image
 * plus the border on each side, so an enclosing scroll pane can size its scrollbars.
 */
package com.valrotra.client.tim.views;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JPanel;

import org.apache.pdfbox.pdmodel.PDPage;

public class BufferedImagePanel extends JPanel
{
    private static int BORDER_SPACE = 10;
    private BufferedImage image;

    public BufferedImagePanel()
    {
        super();
    }
    
    public void reload(PDPage page, int resolution) throws IOException
    {
        // The resolution is in dots per inch, so a page 8.5 inches wide at 96 gives an image 816
        // pixels wide.
        this.image = page.convertToImage(BufferedImage.TYPE_USHORT_565_RGB, resolution);
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        if (image != null)
        {
            g.drawImage(image, BORDER_SPACE, BORDER_SPACE, image.getWidth(), image.getHeight(), this);
        }
    }
    
    @Override
    public Dimension getPreferredSize()
    {
        if (image != null)
        {
            int width  = image.getWidth()  + BORDER_SPACE * 2;
            int height = image.getHeight() + BORDER_SPACE * 2;
            return new Dimension(width, height);
        }
        else
            return super.getPreferredSize();
    }
}
