/*
 * A popup alert that shows a command's icon and plain-text title above a message, animated in and
 * out near the view that raised it. configure builds the show and hide animations and ties both to
 * one on-screen point. createContent builds the collapsible pane that holds the message.
 * getShowRectangle picks the anchor. A view visible to the user gets the alert just above its
 * dockable frame or content. Otherwise the alert is centred on the main desktop frame. The result
 * is shifted onto the screen before use.
 */
package com.valrotra.client.gui.tools;

import com.valrotra.client.Application;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.DesktopFrame;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.tools.StringUtils;
import com.jidesoft.animation.CustomAnimation;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.plaf.CollapsiblePaneUI;
import com.jidesoft.utils.PortingUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class CommandAlert extends AbstractAlert {
    private final Command command;
    private final String message;

    public CommandAlert(Command command, String message, IView view) {
        super(view, "statusbar", 2000);
        this.command = command;
        this.message = message;
    }

    /**
     * Returns the computed location; the show animation starts there and the hide animation ends
     * there, so the alert appears and disappears at the same spot.
     */
    protected @Override Point configure() {
        CustomAnimation show = new CustomAnimation();
        show.setType(0);
        show.setEffect(101);
        show.setDirection(8);
        show.setSmoothness(20);
        show.setSpeed(25);

        CustomAnimation hide = new CustomAnimation();
        hide.setType(1);
        hide.setEffect(101);
        hide.setDirection(5);
        hide.setSmoothness(20);
        hide.setSpeed(25);

        setShowAnimation(show);
        setHideAnimation(hide);

        // ensureOnScreen moves the alert's rectangle inside the screen bounds; only the adjusted
        // corner is kept.
        Point realLocation = PortingUtils.ensureOnScreen(getShowRectangle()).getLocation();
        show.setStartLocation(realLocation);
        hide.setEndLocation(realLocation);

        return realLocation;
    }

    public @Override Component createContent(IGuiContext context, ILocal local) {
        CollapsiblePane collapsible = ComponentFactory.PANEL.createCollapsible(context, local);
        collapsible.setContentPane(ComponentFactory.PANEL.create(context, local, new BorderLayout()));
        collapsible.setIcon(command.getConfiguration().getIcon(collapsible.getFont()));

        // HTML markup is stripped from the command's display text so that the title shows plain
        // text.
        collapsible.setTitle(StringUtils.removeHTML(command.getConfiguration().getDisplay()));
        // The pane is fixed open, so the message label always stays visible.
        collapsible.setCollapsible(false);
        collapsible.setEmphasized(true);
        collapsible.setStyle(0);

        collapsible.setFocusPainted(false);

        collapsible.getContentPane().setLayout(new BorderLayout());
        JLabel label = ComponentFactory.LABEL.create(context, local, message, null, SwingConstants.LEFT);
        label.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        collapsible.getContentPane().add(label);

        // widen the pane so that the whole title fits
        CollapsiblePaneUI ui = (CollapsiblePaneUI) collapsible.getUI();
        Dimension preferredTitleSize = ui.getTitlePane().getPreferredSize();
        Dimension preferredSize = collapsible.getPreferredSize();
        // The width is the larger of the title pane's and the whole pane's preferred widths plus
        // 10 pixels. For example, 180 and 150 give 190. The height is unchanged.
        collapsible.setPreferredSize(new Dimension(10 + Math.max(preferredTitleSize.width, preferredSize.width), preferredSize.height));

        return collapsible;
    }

    private Rectangle getShowRectangle() {
        DesktopFrame frame = Application.instance().getFrame();
        // non-visible views get anchored to the window, visible ones to the view
        Point location = view.isVisibleForUser() ? getRelative(frame, view) : getLocation(frame, this, false);
        Dimension alertSize = getPreferredSize();
        // wrap the dimension with a rectangle for easy reference (mostly for getX/getY)
        return new Rectangle(location.x, location.y, alertSize.width, alertSize.height);
    }

    private Point getRelative(DesktopFrame frame, IView view) {
        // Anchors to the dockable frame when the view has one, otherwise to its content component.
        Container ref = ((view.getDockableFrame() == null) ? view.getContent() : view.getDockableFrame());
        Point contentLocation = ref.getLocationOnScreen();
        Dimension alertSize = getPreferredSize();
        // The border insets are added to the preferred height, so the alert's bottom edge, border
        // included, lands on ref's top edge. For example, content at y=300, height 40 and insets
        // 2+2 give y=256. The x position sits 1 pixel left of ref.
        Insets alertInsets = getPopupBorder().getBorderInsets(this);
        alertSize.width += alertInsets.left+alertInsets.right;
        alertSize.height += alertInsets.top+alertInsets.bottom;
        Point location = new Point(contentLocation.x-1, contentLocation.y-alertSize.height);
        return location;
    }

    private Point getLocation(Frame frame, Component component, boolean start) {
        // gets the width and height of the frame
        Dimension dim = frame.getSize();
        // gets the location on screen of upper-left corder of frame
        Point loc = frame.getLocationOnScreen();
        // gets the preferred for the dialog/popupmenu
        Dimension size = component.getPreferredSize();

        // Centres horizontally on the frame. For example, a frame at x=100 that is 800 wide with a
        // 200-wide alert gives x=400.
        loc.x += (dim.width - size.width) / 2;

        // With start true, the top stays at the frame's top; the only call here passes false, so
        // the alert is also centred vertically.
        if (!start) {
            loc.y += (dim.height - size.height) / 2;
        }

        // Negative coordinates, from an alert larger than the frame or a frame partly off-screen,
        // are clamped to 0.
        if (loc.x < 0) {
            loc.x = 0;
        }

        if (loc.y < 0) {
            loc.y = 0;
        }

        // The size is first capped at the screen size, and then the location is pulled back so the
        // right and bottom edges stay on screen. For example, on a 1920-wide screen a 300-wide
        // alert at x=1800 moves to x=1620.
        Dimension screen = component.getToolkit().getScreenSize();
        if (size.width > screen.width) {
            size.width = screen.width;
        }

        if (size.height > screen.height) {
            size.height = screen.height;
        }

        if (loc.x + size.width > screen.width) {
            loc.x = screen.width - size.width;
        }

        if (loc.y + size.height > screen.height) {
            loc.y = screen.height - size.height;
        }
        return new Point(loc.x, loc.y);
    }
}
