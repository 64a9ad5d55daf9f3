/*
 * A borderless button that changes its look as the mouse enters and leaves. It either switches
 * between two background colours or, when no normal colour is given, fills the hover colour only
 * while the mouse is over it. The mouse listener is attached in addNotify and removed in
 * removeNotify, so hover tracking runs only while the button is displayable. Every change goes
 * through updateState, which also applies the optional border toggling and repaints.
 */
package com.valrotra.client.gui.dialog.fields;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;

/**
 * A button which hover on or off, without border.
 */
public class FieldHoverButton extends JButton {
    private boolean mouseOverButton = false;
    private Color normalBackground;
    private Color hoverBackground;

    /**
     * When true, paintComponent fills the whole button with the current background before the
     * normal painting.
     */
    private boolean paintBackground;

    private boolean showBorderOnMouseOver = false;
    private boolean hideBorderOnMouseOver = false;

    /**
     * @param normalBackground
     *            the background without hover<br>
     *            null if the background is only painted on mouse hover
     * @param mouseOverBackground
     *            the background while the mouse is over the button
     */
    public FieldHoverButton(Color normalBackground, Color mouseOverBackground) {
        super();

        this.hoverBackground = mouseOverBackground;
        this.normalBackground = normalBackground;
        // With a null normal colour the fill starts off, and updateState then turns it on and off
        // with the hover state.
        this.paintBackground = (normalBackground != null);

        if (!paintBackground) {
            // The background is set once to the hover colour, so the fill shown while hovering
            // uses it.
            setBackground(mouseOverBackground);
        }

        setBorder(BorderFactory.createEmptyBorder());
        setFocusPainted(false);
        // Not opaque, so the background comes from the fill in paintComponent rather than from
        // Swing's own opaque painting.
        setOpaque(false);

        updateState();
    }

    @Override
    public void paintComponent(Graphics g) {
        if (paintBackground) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        super.paintComponent(g);
    }

    private final MouseAdapter hoverListener = new MouseAdapter() {

        @Override
        public void mouseEntered(MouseEvent e) {
            FieldHoverButton.this.mouseEntered();
        }

        @Override
        public void mouseExited(MouseEvent e) {
            FieldHoverButton.this.mouseExited();
        }

    };

    public void mouseExited() {
        mouseOverButton = false;
        updateState();
    }

    public void mouseEntered() {
        mouseOverButton = true;
        updateState();
    }

    private void updateState() {
        if (showBorderOnMouseOver)
            setBorderPainted(mouseOverButton);
        // If both border flags are set, hiding wins because it is applied last: when hovered, the
        // border is first turned on and then off again.
        if (hideBorderOnMouseOver)
            setBorderPainted(!mouseOverButton);
        if (normalBackground == null) {
            paintBackground = mouseOverButton;
        } else {
            setBackground(mouseOverButton ? hoverBackground : normalBackground);
        }
        // A repaint is needed because paintBackground is read only in paintComponent and is not a
        // Swing property that repaints by itself.
        repaint();
    }

    public void setShowBorderOnMouseOver(boolean showBorderOnMouseOver) {
        this.showBorderOnMouseOver = showBorderOnMouseOver;
        updateState();
    }

    public void setHideBorderOnMouseOver(boolean hideBorderOnMouseOver) {
        this.hideBorderOnMouseOver = hideBorderOnMouseOver;
        updateState();
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        // The listener is removed together with the native peer and added again in addNotify, so
        // it is never registered twice.
        removeMouseListener(hoverListener);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        addMouseListener(hoverListener);
    }

}
