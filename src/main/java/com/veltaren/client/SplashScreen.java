/*
 * Shows an undecorated window centred on the screen, holding an image, an indeterminate progress
 * bar below it and an optional version label drawn over the image. The constructor builds, sizes,
 * positions and shows the window at once. hideSplash, called by the owner or by a mouse press on
 * the image, stops the bar and disposes the window. updateProgress only refreshes the bar's
 * look-and-feel delegate.
 */
package com.veltaren.client;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.tools.ResourceLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * A Window displaying a title page.  The user can click on the splash screen
 * to make it disappear.
 *
 */
public class SplashScreen extends JWindow {

    /**
     * Set to null by hideSplash, which uses that as the sign that the window is already torn down.
     */
    JProgressBar bar = new JProgressBar();
    /**
     * Display a screen with the specified filename in the center of this
     * JWindow.  The image cannot be animated.
     */
    public SplashScreen(String filename, String versionText, int versionX, int versionY, Color versionColor, Font versionFont) {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // The loader receives a quarter of the screen height along with the file name.
        ImageIcon icon = ResourceLoader.getInstance().loadImageIcon(filename, screen.height / 4);
        ImagePanel panel = new ImagePanel(icon.getImage());
        JPanel bPanel = new JPanel(new BorderLayout());
        bPanel.setBorder(ComponentFactory.createLineBorder());
        bPanel.add(panel, BorderLayout.CENTER);
        bPanel.add(bar, BorderLayout.SOUTH);
        getContentPane().add(bPanel, BorderLayout.CENTER);
        bar.setIndeterminate(true);
        bar.setBorder(BorderFactory.createEmptyBorder());
        // Sizes the window from the image panel and bar before the version label is added, so the
        // label does not change the window size.
        pack();
        Dimension labelSize = panel.getPreferredSize();
        // Centres on the image panel's preferred size, not the whole window; e.g. on a 1920x1080
        // screen a 400x300 panel is placed at (760, 390).
        setLocation(screen.width / 2 - (labelSize.width / 2), screen.height / 2 - (labelSize.height / 2));
        if (versionText != null) {
            JLabel versionLabel = new JLabel(versionText);
            versionLabel.setOpaque(false);

            if (versionColor != null) {
                versionLabel.setForeground(versionColor);
            }

            if (versionFont != null) {
                versionLabel.setFont(versionFont);
            }

            int versionTop = versionY;
            int versionBottom = 0;
            // A negative offset selects the opposite edge. versionX -10 aligns right with a
            // 10-pixel inset on both sides, and versionY -5 aligns bottom with a 5-pixel bottom
            // inset and none at the top. Positive values align left and top, with versionY as the
            // top inset.
            boolean right = versionX < 0;

            if (right) {
                versionX = -versionX;
            }

            boolean bottom = versionY < 0;

            if (bottom) {
                versionTop = 0;
                versionBottom = -versionY;
            }

            Border empty = BorderFactory.createEmptyBorder(versionTop, versionX, versionBottom, versionX);
            versionLabel.setHorizontalAlignment(right ? SwingConstants.RIGHT : SwingConstants.LEFT);
            versionLabel.setVerticalAlignment(bottom ? SwingConstants.BOTTOM : SwingConstants.TOP);
            versionLabel.setBorder(empty);
            // The panel uses BorderLayout, so the label fills the whole image area, and its
            // alignment and empty border position the text.
            panel.add(versionLabel, BorderLayout.CENTER);
        }

        panel.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                hideSplash();
            }
        });
        setVisible(true);
        requestFocus();
        toFront();
    }

    public void updateProgress() {
        bar.updateUI();
    }

    public void hideSplash() {
        setVisible(false);
        // A second call only hides the window and returns here.
        if (bar == null) {
            return;
        }
        bar.setIndeterminate(false);
        getContentPane().remove(bar);
        bar = null;
        dispose();
    }

    private static class ImagePanel extends JPanel {

        private Image img;

        public ImagePanel(Image img) {
            super(new BorderLayout());
            this.img = img;
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Draws the image unscaled at the top-left corner; child components such as the
            // version label are painted after this, on top of it.
            g.drawImage(img, 0, 0, null);
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension superPref = super.getPreferredSize();
            // Takes the larger of the image size and the layout's own preferred size in each
            // direction, e.g. a 400x200 image with a 120x20 label gives 400x200.
            int height = img.getHeight(null);
            int width = img.getWidth(null);

            int w = Math.max(width, superPref.width);
            int h = Math.max(height, superPref.height);

            return new Dimension(w, h);
        }
    }
}
