/*
 * Sizes and paints a menu element button that shows an icon, text and an optional extra image,
 * either side by side or with the text below the icon, and optionally stacks the extra image under
 * the text. getPreferredSize adds the margins to calculateContentWidth and calculateContentHeight,
 * then clamps the width by element and widget limits, unless an "overflow" client property fixes
 * it. paint works out the same gaps again, paints the background and border chosen from the
 * HoverButton state, then places the icon, the clipped text and the extra image or a dropdown
 * arrow. maxIconHeight and maxAdditionalIconHeight come from the setters and reserve vertical
 * space even when nothing fills it.
 */
package com.valrotra.client.dynamicmenuwidget;

import com.valrotra.client.gui.tools.HoverButton;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.ResourceLoader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicButtonUI;

public class MenuElementButtonUI extends BasicButtonUI
{
    /**
     * Start and end colours of the vertical gradient used as the text paint while the button is
     * armed and pressed.
     */
    private Color                    pressedGradientColor1;
    private Color                    pressedGradientColor2;
    private Color                    mouseOverForeground;
    private Color                    mouseOverBackground;
    /**
     * Only set through setMaxIconHeight and 0 until then; it sizes the icon slot in the
     * text-below-icon layout so the text row starts at the same height whatever the actual icon
     * height.
     */
    private int                      maxIconHeight;
    /**
     * Height reserved for the extra image row in every height calculation, even when no extra
     * image is loaded.
     */
    private int                      maxAdditionalIconHeight;
    private boolean                  drawDropdown;
    /**
     * Width limits: 0 means no limit for the two maxima and no minimum for the two minima.
     */
    private int                      maxWidthFromElement;
    private int                      minWidthFromElement;
    private int                      maxWidthFromWidget;
    private int                      minWidthFromWidget;
    /**
     * -1 means the preferred height is computed from the content; any other value is returned as
     * the preferred height.
     */
    private int                      height             = -1;
    private Image                    additionalImageIcon;
    private boolean                  textBelowIcon;
    private boolean                  stacked;
    /**
     * Pixel gaps between layout parts, each added only when both parts it separates are shown.
     */
    private final int                defaultHorizontalIconTextGap = 2;
    private final int                defaultVerticalIconTextGap   = 2;
    private final int                defaultTextAdditionalIconGap   = 4;
    private final int                defaultIconAdditionalIconGap    = 2;
    private final int                defaultStackedGap 				= 2;
    
    private Color                    disabledForeground;
    /**
     * Read once in the constructor for width limits, layout and extra icon, and queried again on
     * every call for the show-text and show-icon flags.
     */
    DynamicMenuWidgetElement element;
    
    public MenuElementButtonUI(DynamicMenuWidgetElement element, boolean stacked, Color pressedGradientColor1, Color pressedGradientColor2,
            Color disabledForeground, Color mouseOverForeground, Color mouseOverBackground, int maxWidthFromWidget, int maxAdditionalIconHeight, boolean drawDropdown)
    {
        this.element = element;
        this.disabledForeground = disabledForeground;
        this.mouseOverForeground = mouseOverForeground;
        this.mouseOverBackground = mouseOverBackground;
        this.maxAdditionalIconHeight = maxAdditionalIconHeight;
        this.drawDropdown = drawDropdown;
        this.maxWidthFromElement = element.getMaxWidth();
        this.minWidthFromElement = element.getMinWidth();
        this.maxWidthFromWidget = maxWidthFromWidget;
        this.minWidthFromWidget = 20;
        this.textBelowIcon = element.isTextBelowIcon();
        String extraIcon = element.getExtraIcon();
        // The extra image is loaded once here; a null name means no extra image, which also zeroes
        // its width and the gaps around it.
        this.additionalImageIcon = extraIcon != null ? ResourceLoader.getInstance().loadImageIcon(extraIcon).getImage() : null;
        this.stacked = stacked;
        this.pressedGradientColor1 = pressedGradientColor1;
        this.pressedGradientColor2 = pressedGradientColor2;
    }
    
    @Override
    public Dimension getPreferredSize(JComponent c)
    {
        AbstractButton button = (AbstractButton) c;
        FontMetrics fm = button.getFontMetrics(button.getFont());
        Insets insets = button.getMargin();
        // The height override, when set, replaces the computed height but never the width.
        int prefHeight = this.height == -1 ? insets.top + calculateContentHeight(button, fm, false) + insets.bottom : this.height;
        int prefWidth = insets.left + calculateContentWidth(button, fm) + insets.right;
        
        // An "overflow" value other than -1 becomes the width outright, skipping both the maxima
        // and the minima below.
        Integer overflow = (Integer) c.getClientProperty("overflow");
        if (overflow != null && overflow.intValue() != -1) {
            return new Dimension(overflow.intValue(), prefHeight);
        }
        
        // Maxima are applied before minima, so a minimum wins on conflict: preferred 150 with
        // element max 100 and element min 120 gives 100, then 120.
        int width = prefWidth;
        if (this.maxWidthFromElement != 0) {
            width = Math.min(this.maxWidthFromElement, width);
        }
        if (this.maxWidthFromWidget != 0) {
            width = Math.min(this.maxWidthFromWidget, width);
        }
        if (this.minWidthFromWidget != 0) {
            width = Math.max(this.minWidthFromWidget, width);
        }
        if (this.minWidthFromElement != 0) {
            width = Math.max(this.minWidthFromElement, width);
        }
        return new Dimension(width, prefHeight);
    }
    
    /**
     * Sums or maxes the widths of icon, text and extra image by layout; the text counts only when
     * shown and non-empty, the icon only when shown and non-null.
     */
    protected int calculateContentWidth(AbstractButton button, FontMetrics fm)
    {
        boolean hasTextToDisplay = isShowText() && ! button.getText().isEmpty();
        boolean hasAdditionalIconToDisplay = additionalImageIcon != null;
        Icon icon = button.getIcon();
        boolean hasIconToDisplay = isShowIcon() && icon != null;
        
        int iconWidth = ! hasIconToDisplay ? 0 : icon.getIconWidth();
        
        // The horizontal icon-text gap applies only when text sits beside a visible icon.
        int gapBeforeText = ! textBelowIcon && hasTextToDisplay ? hasIconToDisplay ? defaultHorizontalIconTextGap : 0 : 0;
        
        int textWidth = ! hasTextToDisplay ? 0 : SwingUtilities.computeStringWidth(fm, button.getText());
        int additionalIconWidth = ! hasAdditionalIconToDisplay ? 0 : additionalImageIcon.getWidth(button);
        
        int contentWidth;
        
        // With text below the icon the width is the widest row; non-stacked puts text and extra
        // image on one row with a 4 px gap between them.
        if (textBelowIcon) {
            if (stacked) {
                contentWidth = Math.max(iconWidth, Math.max(textWidth, additionalIconWidth));
            }
            else {
                int gapBeforeAdditionalIcon = hasAdditionalIconToDisplay && hasTextToDisplay ? defaultTextAdditionalIconGap : 0;
                contentWidth = Math.max(iconWidth, textWidth + gapBeforeAdditionalIcon + additionalIconWidth);
            }
        }
        else {
            // Stacked layouts need no horizontal gap before the extra image because it sits under
            // the text; otherwise the gap is 4 after text or 2 after a lone icon.
            int gapBeforeAdditionalIcon = stacked ? 0 : 
                hasAdditionalIconToDisplay ? 
                    hasTextToDisplay ? defaultTextAdditionalIconGap : 
                        hasIconToDisplay ? defaultIconAdditionalIconGap : 0
                        : 0;
            if(stacked){
                // Icon, then a column holding text over extra image, so only the wider of the two
                // counts.
                contentWidth = iconWidth + gapBeforeText + Math.max(textWidth, additionalIconWidth);
            }else{
                // Example: icon 16, text 40, extra image 8 gives 16 + 2 + 40 + 4 + 8 = 70.
                contentWidth = iconWidth + gapBeforeText + textWidth + gapBeforeAdditionalIcon + additionalIconWidth;
            }
        }
        
        return contentWidth;
    }
    
    /**
     * With useMaxIconHeight true the icon slot uses maxIconHeight even if no icon is shown, which
     * paint relies on to line up the text below icons.
     */
    protected int calculateContentHeight(AbstractButton button, FontMetrics fm, boolean useMaxIconHeight)
    {
        boolean hasTextToDisplay = isShowText() && ! button.getText().isEmpty();
        boolean hasAdditionalIconToDisplay = additionalImageIcon != null;
        boolean hasIconToDisplay = isShowIcon() && button.getIcon() != null;
        
        if (textBelowIcon) {
            // Without icon and without the fixed slot, height is just text and/or the reserved
            // extra image row.
            if (! hasIconToDisplay && ! useMaxIconHeight) {
                if (isShowText()) {
                    if (stacked) {
                        return fm.getHeight() + defaultStackedGap + this.maxAdditionalIconHeight;
                    }
                    else {
                        return Math.max(fm.getHeight(), maxAdditionalIconHeight);
                    }
                }
                else {
                    return maxAdditionalIconHeight;
                }
            }
            else {
                // getIcon cannot be null here when useMaxIconHeight is false, since that case
                // requires a visible icon.
                int iconHeight = useMaxIconHeight ? maxIconHeight: button.getIcon().getIconHeight();
                if (isShowText()) {
                    if (stacked) {
                        // Example: icon 24, gap 2, font height 15, gap 2, extra row 8 gives 51.
                        return iconHeight + defaultVerticalIconTextGap + fm.getHeight() + defaultVerticalIconTextGap + maxAdditionalIconHeight;
                    }
                    else {
                        return iconHeight + defaultVerticalIconTextGap + Math.max(fm.getHeight(), maxAdditionalIconHeight);
                    }
                }
                else {
                    return iconHeight + defaultVerticalIconTextGap + maxAdditionalIconHeight;
                }
            }
        }
        else {
            // Beside the icon, stacked text and extra image form a column that competes with the
            // icon height; otherwise the tallest single part wins.
            if (hasIconToDisplay) {
                int iconHeight = button.getIcon().getIconHeight();
                if (stacked && isShowText()) {
                    return Math.max(iconHeight, maxAdditionalIconHeight + fm.getHeight() + defaultStackedGap);
                }
                return Math.max(fm.getHeight(), Math.max(iconHeight, maxAdditionalIconHeight));
            }
            else {
                if (stacked && isShowText()) {
                    return maxAdditionalIconHeight + fm.getHeight() + defaultStackedGap;
                }
                else {
                    return Math.max(fm.getHeight(), maxAdditionalIconHeight);
                }
            }
        }
        
    }
    
    @Override
    public void paint(Graphics g, JComponent c)
    {
        if (this.height == -1)
            getPreferredSize(c);

        HoverButton button = (HoverButton) c;
        
        Font font = button.getFont();
        ButtonModel model = button.getModel();
        Graphics2D g2 = (Graphics2D) g;
        FontMetrics fm = button.getFontMetrics(font);
        // A disabled button paints its disabled icon, which counts as absent when null.
        Icon icon = button.isEnabled() ? button.getIcon() : button.getDisabledIcon();
        Insets insets = button.getMargin();
        
        int width = button.getWidth();
        int height = button.getHeight();
        
        boolean hasTextToDisplay = isShowText() && ! button.getText().isEmpty();
        boolean hasAdditionalIconToDisplay = additionalImageIcon != null;
        boolean hasIconToDisplay = isShowIcon() && icon != null;
        
        int iconHeight = hasIconToDisplay ? icon.getIconHeight() : 0;
        
        int iconWidth = ! hasIconToDisplay ? 0 : icon.getIconWidth();
        
        int gapBeforeText = hasTextToDisplay && ! textBelowIcon ? hasIconToDisplay ? defaultHorizontalIconTextGap : 0 : 0;
        
        int textWidth = ! hasTextToDisplay ? 0 : SwingUtilities.computeStringWidth(fm, button.getText());
        
        int gapBeforeAdditionalIcon = stacked ? 0 : 
            hasAdditionalIconToDisplay ? 
                hasTextToDisplay ? defaultTextAdditionalIconGap : 
                    hasIconToDisplay ? defaultIconAdditionalIconGap
                        : 0: 
                            0;
        
        int additionalIconWidth = ! hasAdditionalIconToDisplay ? 0 : additionalImageIcon.getWidth(button);
        
        // Background and border are painted first so the icon, text and image draw over them.
        paintBackgroundAndBorder(g, button);
        
        // A toggle indicator is treated as hovered, giving it the hover text colour.
        boolean paintRollover = button.isEnabled() && (button.getModel().isRollover() || button.isToggleIndicator());
        
        if (textBelowIcon) {
            // The content height uses the fixed icon slot so every part is placed relative to the
            // same block top.
            int cH = calculateContentHeight(button, fm, true);
            calculateContentWidth(button, fm);
            if(hasIconToDisplay){
                // Example: button height 60, cH 51, maxIconHeight 24, icon height 16 gives y = (60
                // - 51 + 1) / 2 + (24 - 16) / 2 = 5 + 4 = 9, centring the icon in its slot.
                icon.paintIcon(c, g, (width - iconWidth) / 2, (height - cH + 1) / 2 + (maxIconHeight - iconHeight)/2);
            }
            
            // Paint the text
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
            
            String text = isShowText() ? button.getText() : "";
            
            int additionalImageHeight = additionalImageIcon != null ? additionalImageIcon.getHeight(button) : 0;
            int additionalImageWidth = additionalImageIcon != null ? additionalImageIcon.getWidth(button) : 0;
            
            if (! button.isEnabled()) {
                g2.setColor(this.disabledForeground);
            }
            else {
                if (model.isArmed() && model.isPressed()) {
                    // The pressed gradient runs from the top to the bottom edge of the button.
                    g2.setPaint(new GradientPaint(width / 2.0f, 0, pressedGradientColor1, width / 2.0f, height, pressedGradientColor2));
                }
                else if (paintRollover) {
                    g2.setColor(mouseOverForeground);
                }
                else {
                    g2.setColor(button.getForeground());
                }
            }
            // Text is clipped only against a configured maximum. When only one maximum is set, the
            // other is 0 and the set one is used.
            if (this.maxWidthFromElement != 0 || this.maxWidthFromWidget != 0) {
                int maxWidth = this.maxWidthFromElement == 0 ? this.maxWidthFromWidget
                        : this.maxWidthFromWidget == 0 ? this.maxWidthFromElement : Math.min(this.maxWidthFromElement, this.maxWidthFromWidget);
                // Only the margins are taken off here; in the stacked layout the extra image has
                // its own row, so its width is not subtracted.
                int availableForText = maxWidth - insets.left - insets.right;
                if(!stacked && additionalImageIcon != null){
                    availableForText -= additionalImageWidth;
                }
                text = GuiTools.clipStringIfNecessary(fm, text, availableForText);
            }
            int fontHeight = fm.getHeight();
            fm.getMaxAscent();
            int maxDescent = fm.getMaxDescent();
            fm.stringWidth(text);
            // The clipped text width, not the full one, drives horizontal centring below.
            int actualTextWidth = SwingUtilities.computeStringWidth(fm, text);
            
            int iconHeightToUse = this.maxIconHeight;
            if(stacked){
                int textXOffset = (width - actualTextWidth) / 2;
                // The baseline sits one font height below the icon slot and gap, lifted by the
                // maximum descent so descenders end at the bottom of the text row.
                GuiTools.drawAAString(g2, text, textXOffset, (height - cH) / 2 + iconHeightToUse + defaultVerticalIconTextGap + fontHeight - maxDescent);
            }
            else{
                // Text, gap and extra image are centred as one group.
                int textXOffset = (width - (actualTextWidth + gapBeforeAdditionalIcon + additionalImageWidth))/2;
                GuiTools.drawAAString(g2, text, textXOffset, (height - cH) / 2 + iconHeightToUse + defaultVerticalIconTextGap + fontHeight - maxDescent);
            }
            
            // In the non-stacked case, the offset uses the clipped text width, on which the group is
            // centred.
            int xOffset = stacked ? (width - additionalIconWidth) / 2 : (width - (actualTextWidth + gapBeforeAdditionalIcon + additionalImageWidth))/2 + actualTextWidth + gapBeforeAdditionalIcon;
            // Stacked places the image 2 px under the text row; non-stacked centres the image
            // height within the text row.
            int yOffset = stacked ? (height - cH) / 2 + iconHeightToUse + defaultVerticalIconTextGap + fontHeight + 2 : (height - cH) / 2 + iconHeightToUse + defaultVerticalIconTextGap + (fontHeight - additionalImageHeight) / 2;
            
            if (additionalImageIcon != null) {
                // With drawDropdown the extra image only decides whether anything is drawn; an
                // arrow replaces it at the same position.
                if (this.drawDropdown) {
                    drawDropdownArrow(g, button, xOffset, yOffset);
                }
                else {
                    g2.drawImage(additionalImageIcon, xOffset, yOffset, button);
                }
            }
        }
        else {
            if(hasIconToDisplay){
                // Side by side, the icon sits at the left margin, centred vertically in the
                // button.
                icon.paintIcon(c, g, insets.left, (height - iconHeight) / 2);
            }
            
            // Paint the text
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
            
            String text = button.getText();
            
            int additionalImageHeight = additionalImageIcon != null ? additionalImageIcon.getHeight(button) : 0;
            int additionalImageWidth = additionalImageIcon != null ? additionalImageIcon.getWidth(button) : 0;
            
            // Text starts right after the icon and its gap, which is 0 when there is no icon or no
            // text.
            int textXOffset = insets.left + iconWidth + gapBeforeText;
            
            if (isShowText()) {
                if (! button.isEnabled()) {
                    g2.setColor(this.disabledForeground);
                }
                else {
                    if (model.isArmed() && model.isPressed()) {
                        g2.setPaint(new GradientPaint(width / 2.0f, 0, pressedGradientColor1, width / 2.0f, height, pressedGradientColor2));
                    }
                    else if (paintRollover) {
                        g2.setColor(mouseOverForeground);
                    }
                    else {
                        g2.setColor(button.getForeground());
                    }
                }
                if (this.maxWidthFromElement != 0 || this.maxWidthFromWidget != 0) {
                    int maxWidth = this.maxWidthFromElement == 0 ? this.maxWidthFromWidget
                            : this.maxWidthFromWidget == 0 ? this.maxWidthFromElement : Math.min(this.maxWidthFromElement, this.maxWidthFromWidget);
                    // Margins, icon and gap come off the widest allowed width before clipping.
                    int availableForText = maxWidth - insets.left - insets.right - iconWidth - gapBeforeText;
                    if(!stacked && additionalImageIcon != null){
                        // In the non-stacked layout the extra image shares the text row, so its
                        // width is also taken from the space.
                        availableForText = availableForText - additionalImageWidth - gapBeforeText;
                    }
                    text = GuiTools.clipStringIfNecessary(fm, text, availableForText);
                }
                
                int fontHeight = fm.getHeight();
                int maxAscent = fm.getMaxAscent();
                
                if (stacked) {
                    // Text and extra row are centred together as one block; adding maxAscent turns
                    // the block top into a baseline.
                    GuiTools.drawAAString(g2, text, textXOffset,
                            (height - fontHeight - defaultStackedGap - maxAdditionalIconHeight) / 2  + maxAscent);
                }
                else {
                    GuiTools.drawAAString(g2, text, textXOffset, (height - fontHeight) / 2 + maxAscent);
                }
                
                // Non-stacked, the extra image follows the clipped text plus its gap.
                int xOffset = stacked ? textXOffset + textWidth / 2 - additionalImageWidth : textXOffset + SwingUtilities.computeStringWidth(fm, text) + gapBeforeAdditionalIcon;
                // Stacked puts the image row one gap below the text; non-stacked centres the
                // reserved extra row height in the button.
                int yOffset = stacked ? (height - fontHeight - defaultStackedGap - this.maxAdditionalIconHeight) / 2 + defaultStackedGap + fontHeight : (height - this.maxAdditionalIconHeight) / 2;
                
                if (additionalImageIcon != null) {
                    if (this.drawDropdown) {
                        drawDropdownArrow(g, button, xOffset, yOffset);
                    }
                    else {
                        g2.drawImage(additionalImageIcon, xOffset, yOffset, button);
                    }
                }
            }
            else if (additionalImageIcon != null) {
                g2.drawImage(additionalImageIcon, textXOffset, height / 2 - this.maxAdditionalIconHeight / 2, button);
            }
        }
    }
    
    /**
     * Selected, armed and toggle-indicator states all count as pressed here; the fill stays inside
     * the border insets and the border is painted last over the full bounds.
     */
    private void paintBackgroundAndBorder(Graphics g, HoverButton button)
    {
        boolean rollover = button.getModel().isRollover();
        boolean pressed = button.getModel().isPressed() || button.getModel().isArmed() || button.getModel().isSelected() || button.isToggleIndicator();
        boolean paintRollover = button.isEnabled() && (rollover || button.isToggleIndicator());
        
        Border border = getBorder(button, pressed, paintRollover);
        Color background = getBackground(button, pressed, paintRollover);
        
        int width = button.getWidth();
        int height = button.getHeight();
        
        if (background != null) {
            g.setColor(background);
            if (border != null) {
                Insets i = border.getBorderInsets(button);
                g.fillRect(i.left, i.top, width - i.left - i.right, height - i.bottom - i.top);
            }
            else {
                g.fillRect(0, 0, width, height);
            }
        }
        
        if (border != null) {
            border.paintBorder(button, g, 0, 0, width, height);
        }
    }
    
    /**
     * Hover takes priority, switching to the pressed background when the button shows presses;
     * otherwise the static background for the enabled state, or null, which leaves the background
     * unpainted.
     */
    private Color getBackground(HoverButton button, boolean pressed, boolean paintRollover)
    {
        Color background = null;
        
        if (paintRollover) {
            background = this.mouseOverBackground;
            if (button.isShowPressed() && pressed) {
                background = button.getPressedBackground();
            }
        }
        else if (button.isShowStaticBackground()) {
            if (button.isEnabled()) {
                background = button.getStaticBackground();
            }
            else {
                background = button.getDisabledStaticBackground();
            }
        }
        return background;
    }
    
    /**
     * Same priority as the background: pressed or hover border while hovered, else the static
     * border chosen by the enabled state, else none.
     */
    private Border getBorder(HoverButton button, boolean pressed, boolean paintRollover)
    {
        Border border = null;
        if (paintRollover) {
            if (pressed && button.isShowPressed()) {
                border = button.getPressedBorder();
            }
            else if (button.isShowBorderOnHover()) {
                border = button.getMouseOverBorder();
            }
        }
        else if (button.isEnabled()) {
            if (button.isShowStaticBorder()) {
                border = button.getStaticBorder();
            }
        }
        else if (button.isShowStaticBorder()) {
            border = button.getDisabledStaticBorder();
        }
        return border;
    }
    
    /**
     * Draws in the plain foreground colour, ignoring hover and pressed colours, sized from a fixed
     * 16 px as 8 and 4.
     */
    public void drawDropdownArrow(Graphics g, AbstractButton button, int xOffset, int yOffset)
    {
        // draw a dropdown arrow in the button's foreground color
        int height = 16;
        GuiTools.drawDropdownArrow(g, button.getForeground(), xOffset, yOffset, height / 2, height / 4);
    }
    
    public int getHeight()
    {
        return height;
    }
    
    /**
     * Setting -1 restores the computed preferred height.
     */
    public void setHeight(int height)
    {
        this.height = height;
    }
    
    /**
     * Delegates to the element on each call, so a change shows up on the next size query or paint.
     */
    public boolean isShowText()
    {
        return element.isShowText();
    }
    public boolean isStacked()
    {
        return stacked;
    }
    /**
     * The new value is used on the next size query or paint.
     */
    public void setStacked(boolean stacked)
    {
        this.stacked = stacked;
    }
    /**
     * Only affects the text-below-icon layout.
     */
    public void setMaxIconHeight(int maxIconHeight)
    {
        this.maxIconHeight = maxIconHeight;
    }
    /**
     * Overrides the value given to the constructor.
     */
    public void setMaxAdditionalIconHeight(int maxAdditionalIconHeight)
    {
        this.maxAdditionalIconHeight = maxAdditionalIconHeight;
    }
    public boolean isShowIcon()
    {
        return element.isShowIcon();
    }
}
