/*
 * Renders each cell of an entity selection table on one reused label. Column 0 shows a member-type
 * icon, or a type combobox when the row is hovered. Columns 2 and 3 show action icons only while
 * hovered and editable, and other cells show the value text, bold in the link colour when link
 * commands exist. Each call resets the label, picks corner arcs and a background, and resizes the
 * table columns from icon widths gathered over all calls so far. paintComponent then uses those
 * arcs to draw a rounded gradient behind the row.
 */
package com.valrotra.client.core.fields.entityselectionlist;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.tools.GuiTools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.log4j.Logger;

public class EntitySelectionListCellRenderer extends DefaultTableCellRenderer {

    private static Logger log = Logger.getLogger(EntitySelectionListCellRenderer.class);
    
	/**
	 * Stores the rendering settings and derives the action-icon size from the font's line height.
	 * For example, a 16 px line height gives the delete and info columns a preferred width of 21.
	 */
	public EntitySelectionListCellRenderer(IGuiContext context,
			ILocal local,
			boolean comboboxEnabled,
			Color linkHooverColor,
			AttributeKey fieldKey,
			boolean linkButtonEnabled,
            Font font,
            boolean darkTheme) {
        super();
        this.guiContext = context;
        this.local = local;
        this.comboboxEnabled = comboboxEnabled;
        this.linkHooverColor = linkHooverColor;
        this.fieldKey = fieldKey;
        this.linkButtonEnabled = linkButtonEnabled;
        this.darkTheme = darkTheme;

        this.preferredIconSize = GuiTools.getFontMetrics(font).getHeight();

        setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));

        // Gloss painting is read from configuration once, here, and overwrites the field's initial
        // true.
        glossEnabled = GuiGetter.getBoolean(context, local,
			    "entityselectionlist-gloss-enabled");
        // With gloss on, the label is made non-opaque so super.paintComponent does not fill the
        // whole rectangle over the rounded shape drawn in paintComponent.
        setOpaque(!glossEnabled);
    }

    /**
     * Corner arc diameters used by paintComponent; 0 means a square corner. Each render call
     * reassigns them through removeRoundCorners, makeLeftCornerRound or makeRightCornerRound.
     */
    int arcWidthTopLeft = 8;
    int arcHeightTopLeft = 8;
    int arcWidthTopRight = 8;
    int arcHeightTopRight = 8;
    int arcWidthBottomLeft = 8;
    int arcHeightBottomLeft = 8;
    int arcWidthBottomRight = 8;
    int arcHeightBottomRight = 8;
    boolean glossEnabled = true;

    @Override
    protected void paintComponent(Graphics g) {
	// For each corner, a square half the arc size is placed in that corner and the rounded
	// rectangle is subtracted from it, leaving only the tip outside the curve. Subtracting all
	// four tips from the full bounds rounds only the corners whose arc is nonzero. An arc of 8
	// removes a 4x4 tip at most, while an arc of 0 gives an empty square that removes nothing.
	if (glossEnabled) {
	    RoundRectangle2D topLeftRectangle = new RoundRectangle2D.Float(0, 0,
		    getWidth(), getHeight(), arcWidthTopLeft, arcHeightTopLeft);
	    RoundRectangle2D topRightRectangle = new RoundRectangle2D.Float(0,
		    0, getWidth(), getHeight(), arcWidthTopRight, arcHeightTopRight);
	    RoundRectangle2D bottomLeftRectangle = new RoundRectangle2D.Float(0,
		    0, getWidth(), getHeight(), arcWidthBottomLeft, arcHeightBottomLeft);
	    RoundRectangle2D bottomRightRectangle = new RoundRectangle2D.Float(0,
		    0, getWidth(), getHeight(), arcWidthBottomRight, arcHeightBottomRight);
	    
	    Area innerArea = new Area(topLeftRectangle);
	    Area topLeftArea = new Area(new Rectangle2D.Float(
		    0, 0, arcWidthTopLeft / 2.0f, arcHeightTopLeft / 2.0f));
	    topLeftArea.subtract(innerArea);

	    innerArea = new Area(topRightRectangle);
	    Area topRightArea = new Area(new Rectangle2D.Float(
		    getWidth() - arcWidthTopRight / 2.0f, 0,
		    arcWidthTopRight / 2.0f, arcHeightTopRight / 2.0f));
	    topRightArea.subtract(innerArea);

	    innerArea = new Area(bottomLeftRectangle);
	    Area bottomLeftArea = new Area(new Rectangle2D.Float(
		    0, getHeight() - arcHeightBottomLeft / 2.0f,
		    arcWidthBottomLeft / 2.0f, arcHeightBottomLeft / 2.0f));
	    bottomLeftArea.subtract(innerArea);

	    innerArea = new Area(bottomRightRectangle);
	    Area bottomRighttArea = new Area(new Rectangle2D.Float(
		    getWidth() - arcWidthBottomRight / 2.0f, getHeight() - arcHeightBottomRight / 2.0f,
		    arcWidthBottomRight / 2.0f, arcHeightBottomRight / 2.0f));
	    bottomRighttArea.subtract(innerArea);
		
		innerArea = new Area(new Rectangle2D.Float(0, 0, getWidth(), getHeight()));
		innerArea.subtract(topLeftArea);
		innerArea.subtract(topRightArea);
		innerArea.subtract(bottomLeftArea);
		innerArea.subtract(bottomRighttArea);

		
		Graphics2D g2d = (Graphics2D)g;
		Object oldValueAntialiasing = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The opaque background goes down first, then the translucent gradient on top of it.
		g2d.setColor(getBackground());
		g2d.fill(innerArea);
		
		LinearGradientPaint paint = new LinearGradientPaint(0,0, 0, getHeight(), fractions, colors);
		g2d.setPaint(paint);

		g2d.fill(innerArea);

		// The antialiasing hint is put back so the text and icon drawn by super.paintComponent are
		// unaffected.
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldValueAntialiasing);
		
	}

	super.paintComponent(g);
    }

    /**
     * Alpha 100 of 255 lets the background fill show through the gradient.
     */
    private int alpha = 100;

    private Color color1 = new Color(255, 255, 255, alpha);
    private Color color2 = new Color(243, 243, 243, alpha);
    private Color color3 = new Color(237, 237, 237, alpha);
    private Color color4 = new Color(255, 255, 255, alpha);

    Color colors[] = { color1, color2, color3, color4 };
    /**
     * The stops at 0.5 and 0.51 make a near-hard step from light to darker grey at mid-height,
     * giving a two-band gloss.
     */
    float fractions[] = { 0.0f, 0.5f, 0.51f, 1.0f };

    /**
     * These three values only grow and are never reset in this class, so column widths follow the
     * largest icons rendered so far.
     */
    private int biggestIconWidthFront = 0;
    private int preferredIconSize = 16;

    private boolean infoIconPresent = false;
    private boolean deleteIconPresent = false;

    private IGuiContext guiContext;
    private ILocal local;

    private boolean comboboxEnabled = false;
    private Color linkHooverColor;
    private AttributeKey fieldKey;
    private boolean linkButtonEnabled;
	private boolean darkTheme;

    /**
     * Returns this label, or a new type box for a hovered multi-type cell in column 0. Text, icon
     * and tooltip are cleared first because the same instance serves every cell.
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
	    boolean isSelected, boolean hasFocus, int row, int column) {

	setText("");
	setIcon(null);
	
	setToolTipText(null);
	
	setEnabled(true);

	Color c = GuiGetter.getColor(guiContext, local, table.isEnabled() ? "entityselectionlist-row-foreground" : "entityselectionlist-row-disabledforeground");
	setForeground(c);

	List<EntitySelectionListMemberType> types = new ArrayList();
	EntitySelectionListTableModel model = (EntitySelectionListTableModel) table.getModel();

	// Only column 0 gets a tooltip and the member-type list. Other columns keep an empty list, so
	// the combobox checks there never pass.
	if (column == 0) {
	    EntitySelectionListMemberType type = model.getMemberType(model.getElementAt(row));
	    if (type != null) {
		setToolTipText(type.getTooltip());
	    }

	    types = model.getMemberTypes();
	}

	// Corners are squared for every cell, then only the first and last columns get rounded ends,
	// so a row reads as one rounded strip.
	removeRoundCorners();

	Point mousePosition = table.getMousePosition();

	boolean isRowSelected = table.isRowSelected(row);
	
	boolean mouseOver = false;
	// mouseOver is true when the pointer lies in any cell of this row, so hovering highlights the
	// whole row. getMousePosition is null when the pointer is outside the table.
	if (mousePosition != null) {
	    for (int i = 0; i < table.getColumnCount(); i++) {
		Rectangle cellRectangle = table.getCellRect(row, i, true);
		if (cellRectangle.contains(mousePosition)) {
		    mouseOver = true;
		    break;
		}
	    }
	}

	if (glossEnabled) {
	    if (column == 0) {
		makeLeftCornerRound();
	    } else if (column == table.getColumnCount()-1) {
		makeRightCornerRound();
	    }
	}

	setBackground(getBackgroundColor(guiContext, local, table, row, isRowSelected, table.hasFocus(), mouseOver));

	// Icon cells are blank unless the row is hovered and the cell editable. They still flag column
	// 3 or 2 as holding icons, which keeps those columns at icon width.
	if (value instanceof Icon) {
	    
	    Icon icon = (Icon) value;

	    if (mouseOver) {
		if (table.getModel().isCellEditable(row, column)) {
		    setIcon(icon);
		}
	    }
	    
	    if (column == 3) {
		infoIconPresent = true;
	    }
	    if (column == 2) {
		deleteIconPresent = true;
	    }
	    
	    return this;
	}

	if (value instanceof EntitySelectionListMemberType) {
		
		ValidValueObject vvo = ((EntitySelectionListTableModel) table.getModel()).getElementAt(row);
		// A row with no element shows only listIcon.
		if( vvo == null ) {
			setIcon(listIcon);
			
			return this;
		}
		
	    Icon icon = null;

	    // A set listIcon replaces the per-row icon built from the element and its member type.
	    if (listIcon != null) {
            icon = listIcon;
        } else {
            icon = EntitySelectionList.buildIcon(vvo,
                (EntitySelectionListMemberType) value,
                getFont(), darkTheme);
        }

		int offset = 0;
	    // Room for the combobox arrow is reserved only when several types exist. A 16 px icon then
	    // counts as 31, and column 0 becomes 41 wide.
	    if (comboboxEnabled && types.size() > 1) {
		offset = 15; //offset for combobox icon
	    }
	    
	    if (icon != null && icon.getIconWidth()+offset > biggestIconWidthFront) {
		biggestIconWidthFront = icon.getIconWidth()+offset;
	    }

	    // The fresh type box is given the row background so it blends into the highlighted row.
	    if (comboboxEnabled && mouseOver) {
		if (types.size() > 1) {
		    EntitySelectionListTypeBox box = new EntitySelectionListTypeBox(guiContext, local, (EntitySelectionListTableModel) table.getModel(), darkTheme);
		    box.vvo = ((EntitySelectionListTableModel) table.getModel()).getElementAt(row);
		    
		    box.setColor(getBackground());
		    box.setSelectedItem(value);
		    return box;
		}
	    }

	    setIcon(icon);
	    return this;
	}

	// Reached only for values that are neither icons nor member types. Column 0 collapses to 0 if
	// no front icon has been seen, and columns 2 and 3 shrink to 1 px without icons.
	if (biggestIconWidthFront == 0) {
	    table.getColumnModel().getColumn(0).setPreferredWidth(0);
	    table.getColumnModel().getColumn(0).setMinWidth(0);
	} else {
	    table.getColumnModel().getColumn(0).setPreferredWidth(biggestIconWidthFront + 10);
	    table.getColumnModel().getColumn(0).setMinWidth(biggestIconWidthFront + 10);
	}

	if (deleteIconPresent) {
	    table.getColumnModel().getColumn(2).setPreferredWidth(preferredIconSize+5);
	} else {
	    table.getColumnModel().getColumn(2).setMinWidth(1);
	    table.getColumnModel().getColumn(2).setPreferredWidth(1);
	}
	if (infoIconPresent) {
	    table.getColumnModel().getColumn(3).setPreferredWidth(preferredIconSize+5);
	} else {
	    table.getColumnModel().getColumn(3).setMinWidth(1);
	    table.getColumnModel().getColumn(3).setPreferredWidth(1);
	}

	// Column 1 takes the remaining width. For example, a table 300 wide with a 16 px front icon
	// (26), a delete icon (21) and no info icon gives 300 - 47 = 253.
	int width = table.getWidth() - (biggestIconWidthFront+10 + (deleteIconPresent ? preferredIconSize+5 : 0) + (infoIconPresent ? preferredIconSize+5 : 0));
	table.getColumnModel().getColumn(1).setPreferredWidth(width);

	// Foreground and plain font are reset so bold link styling from a previous cell does not carry
	// over.
	setForeground(c);
	setFont(getFont().deriveFont(Font.PLAIN));

	// Link styling applies only on hover, and only when the row value is a ClientIDAttribute or a
	// ValidValueObject wrapping one. The type's "link" browser config must also yield click
	// commands for the current perspective and this field.
	if (mouseOver && linkButtonEnabled) {
	    Object rowValue = model.getRowValue(row);

	    ClientIDAttribute id = null;

	    if (rowValue instanceof ClientIDAttribute) {
		id = (ClientIDAttribute)rowValue;
	    }

	    if (rowValue instanceof ValidValueObject) {
		if (((ValidValueObject)rowValue).getValue() instanceof ClientIDAttribute) {
		    id = (ClientIDAttribute)(((ValidValueObject)rowValue).getValue());
		}
	    }

	    if (id != null) {
		BrowserConfig config = com.valrotra.client.Application.instance().
		    getTypeConfigurationLoader().getBrowserConfig(id.getType(), "*", "link");

		if (config != null) {
		    Command commands[] = config.getOnLinkClick(
			com.valrotra.client.Application.instance().getCurrentPerspectiveName(), fieldKey,
			model.getRowValue(row).getDisplayedValue());

		    if (commands.length > 0) {
			setForeground(linkHooverColor);
			setFont(getFont().deriveFont(Font.BOLD));
		    }
		}

	    } else {
		log.debug("Unrecognized type in model of entry " + rowValue +
		    "(expected ClientIDAttribute " +
		    "or ValidValueObject with ClientIDAttribute value for link button evaluation)");
	    }
	}

	if( value != null ) {
	    setText(value.toString());
	} else {
	    setText("");
	}
	
	return this;
    }

    private void makeLeftCornerRound() {
	arcWidthTopLeft = 8;
	arcHeightTopLeft = 8;
	arcWidthTopRight = 0;
	arcHeightTopRight = 0;
	arcWidthBottomLeft = 8;
	arcHeightBottomLeft = 8;
	arcWidthBottomRight = 0;
	arcHeightBottomRight = 0;
    }

    private void removeRoundCorners() {
	arcWidthTopLeft = 0;
	arcHeightTopLeft = 0;
	arcWidthTopRight = 0;
	arcHeightTopRight = 0;
	arcWidthBottomLeft = 0;
	arcHeightBottomLeft = 0;
	arcWidthBottomRight = 0;
	arcHeightBottomRight = 0;
    }

    private void makeRightCornerRound() {
	arcWidthTopLeft = 0;
	arcHeightTopLeft = 0;
	arcWidthTopRight = 8;
	arcHeightTopRight = 8;
	arcWidthBottomLeft = 0;
	arcHeightBottomLeft = 0;
	arcWidthBottomRight = 8;
	arcHeightBottomRight = 8;
    }

    /**
     * Combines each configured RGB colour with its separately configured alpha. Priority is
     * selected and focused, then selected, then hovered, then odd-row striping, else the table
     * background. For example, row 3 unselected and not hovered gets striping, while row 2 gets
     * the table background.
     */
    public static Color getBackgroundColor(IGuiContext context, ILocal local,
	    JTable table, int row, boolean isSelected, boolean hasFocus,
	    boolean mouseOver) {

	Color colorSelectedRow = null;
	Color colorSelectedFocusedRow = null;
	Color colorMouseOverRow = null;
	Color colorRowStriping = null;

	if (colorSelectedRow == null) {
	    int alphaRow = GuiGetter.getInt(context, local, "entityselectionlist-row-selected-alpha");
	    Color c = GuiGetter.getColor(context, local, "entityselectionlist-row-selected");
	    colorSelectedRow = new Color(c.getRed(), c.getGreen(), c.getBlue(), alphaRow);
	}
	if (colorSelectedFocusedRow == null) {
	    int alphaRow = GuiGetter.getInt(context, local, "entityselectionlist-row-selected-focused-alpha");
	    Color c = GuiGetter.getColor(context, local, "entityselectionlist-row-selected-focused");
	    colorSelectedFocusedRow = new Color(c.getRed(), c.getGreen(), c.getBlue(), alphaRow);
	}
	if (colorMouseOverRow == null) {
	    int alphaRow = GuiGetter.getInt(context, local,	    "entityselectionlist-row-mouseover-alpha");
	    Color c = GuiGetter.getColor(context, local,"entityselectionlist-row-mouseover"); 
	    colorMouseOverRow = new Color(c.getRed(), c.getGreen(), c.getBlue(), alphaRow);
	}
	if (colorRowStriping == null) {
	    int alphaRow = GuiGetter.getInt(context, local, "entityselectionlist-row-striping-alpha");
	    Color c = GuiGetter.getColor(context, local, "entityselectionlist-row-striping");
	    colorRowStriping = new Color(c.getRed(), c.getGreen(), c.getBlue(), alphaRow);
	}

	Color result = null;
	result = table.getBackground();
	
	if (isSelected && hasFocus) {
	    result = colorSelectedFocusedRow;
	} else if (isSelected && !hasFocus) {
	    result = colorSelectedRow;
	} else if (mouseOver) {
	    result = colorMouseOverRow;
	} else if ((row % 2) == 1) {
	    result = colorRowStriping;
	}
	return result;
    }
    
    /**
     * Optional icon shown in column 0 in place of per-row icons, including for rows with no
     * element.
     */
    private ImageIcon listIcon = null;
	
	public void setListIcon(ImageIcon listIcon) {
		this.listIcon = listIcon;
	}
	
}
