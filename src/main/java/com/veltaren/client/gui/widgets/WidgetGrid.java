/*
 * Builds a form-layout panel from configuration. Row and column specs plus margin and separator
 * sizes become a FormLayout, optionally scaled by a font-derived factor. Each child node becomes a
 * widget placed by its pos and dim. The constructor configures the panel and then calls
 * createContent. Created widgets are collected so that updateComponentTreeUI and dismiss reach
 * them.
 */
package com.veltaren.client.gui.widgets;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.views.BackgroundImagePanel;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.widgets.IWidget;
import com.valrotra.client.gui.widgets.IWidgetFactory;
import com.valrotra.client.gui.widgets.WidgetTools;
import com.valrotra.client.gui.widgets.Widgets;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.CfgTools;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Point;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class WidgetGrid extends BackgroundImagePanel {

    private static Logger log = Logger.getLogger(WidgetGrid.class);

    private Widgets widgets = new Widgets();
    private IWidgetFactory factory;

    private CellConstraints cc;

    /**
     * Releases the factory and dismisses every collected widget; a later createContent passes a
     * null factory to widget creation.
     */
    public void dismiss() {
	this.factory = null;
	this.widgets.dismiss();
    }

    /**
     * 
     * @param node
     * @param rows
     *            a string defining the rows of the layout eg 5p, 6p, 8p
     * @param columns
     *            a string defining the columns of the layout eg 5p, 6p, 8p
     * @throws CfgException
     */
    public WidgetGrid(final IView parent, final CfgNode node, final String rows, final String columns,
	    final String compdefaultsep, final String coldefaultsep, final String parentsep) throws CfgException {
	this(parent, node, rows, columns, compdefaultsep, coldefaultsep, parentsep, null);
    }

    /**
     * The factory may be null, as the shorter constructor passes it; it is forwarded unchanged to
     * WidgetTools.createWidget.
     */
    public WidgetGrid(final IView parent, final CfgNode node, final String rows, final String columns,
	    final String compdefaultsep, final String coldefaultsep, final String parentsep, final IWidgetFactory factory)
	    throws CfgException {
	this.factory = factory;

	this.cc = new CellConstraints();
	ComponentFactory.PANEL.configure(this, parent, parent.getManager().loadLocal(parent.getLocal(), node));

	// Only the exact value true makes the panel opaque; a missing attribute leaves it transparent.
	boolean opaque = node.getAttribute("opaque", "false").equals("true");
	setOpaque(opaque);
	setTransparentAdd(false);

	ComponentFactory.configureBackgroundImagePanel(this, node);

	createContent(parent, node, rows, columns, compdefaultsep, coldefaultsep, parentsep);
    }

    /**
     * This method initializes the form , adds the child components and internal layout boundaries
     * 
     * @param node
     *            : the config node specifying the form, its widgets and its layout
     * @throws CfgException
     *             : thrown if for example mandatory attributes are missing in the node or in the subcomponents
     */
    public void createContent(final IView parent, final CfgNode node, final String rows, final String columns,
	    final String compdefaultsep, final String coldefaultsep, final String parentsep) throws CfgException {

	DefaultFormBuilder builder = null;
	try {
	    String l = parentsep;
	    String r = parentsep;
	    String t = parentsep;
	    String b = parentsep;
	    // parentsep is either one size for all four outer margins or a comma list in the order
	    // top, left, bottom, right. The list is split into sides only when it has exactly four
	    // entries.
	    if (parentsep.contains(",")) {
		// order of the four values: top, left, bottom, right
		String[] seps = StringUtils.parseString(parentsep, ",");
		if (seps.length == 4) {
		    l = seps[1];
		    r = seps[3];
		    t = seps[0];
		    b = seps[2];
		}
	    }
	    ILocal local = parent.getManager().loadLocal(parent.getLocal(), node);
	    String restoreFontRaw = GuiGetter.getString(parent, local, "widgetgrid-layout-autoscale-reference-font",
		    null);
	    boolean autoscale_incl_spacings = GuiGetter.getBoolean(parent, local,
		    "widgetgrid-layout-autoscale-spacings", false);

	    FormLayout formlayout = null;
	    // A non-blank reference-font setting turns on scaling by the view font's factor. With
	    // spacings included, the whole layout strings are scaled, margins and separators too.
	    // Otherwise only the row and column specs are scaled and the separators keep their
	    // configured size.
	    if (restoreFontRaw != null && !restoreFontRaw.trim().isEmpty()) {
		double factor = ComponentFactory.determineScalingFactor(parent, local, "view-font");
		if (autoscale_incl_spacings) {
		    String rowLayout = this.createLayoutString(rows, t, compdefaultsep, b);
		    String colLayout = this.createLayoutString(columns, l, coldefaultsep, r);
		    formlayout = ComponentFactory.createScaledFormLayout(colLayout, rowLayout, factor);
		} else {
		    String rowLayout = this.createLayoutString(ComponentFactory.scaleFormSpec(factor, rows), t,
			    compdefaultsep, b);
		    String colLayout = this.createLayoutString(ComponentFactory.scaleFormSpec(factor, columns), l,
			    coldefaultsep, r);

		    formlayout = new FormLayout(colLayout, rowLayout);
		}
	    } else {
		String rowLayout = this.createLayoutString(rows, t, compdefaultsep, b);
		String colLayout = this.createLayoutString(columns, l, coldefaultsep, r);
		formlayout = new FormLayout(colLayout, rowLayout);
	    }
	    builder = new DefaultFormBuilder(formlayout, this);

	} catch (Exception e) {
	    throw new CfgException("Error initializing layout from " + node);
	}

	// Children are handled one at a time; a failing child is logged and the remaining children are
	// still added.
	Collection<CfgNode> children = node.getChildren();
	Iterator<CfgNode> itr = children.iterator();

	while (itr.hasNext()) {
	    CfgNode child = itr.next();
	    try {
		this.createAndAddWidget(parent, child, builder);
	    } catch (Exception e) {
		log.error("Error creating child widget from:\n" + CfgTools.toString(child), e);
	    }
	}
    }

    private boolean createAndAddWidget(final IView parent, final CfgNode child, DefaultFormBuilder builder)
	    throws CfgException {

	// When no widget is created for the node, it is skipped and the method returns false.
	IWidget widget = WidgetTools.createWidget(parent, child, this.factory);
	if (widget == null)
	    return false;

	// The widget is tracked before its position is read, so a child whose pos fails is still
	// dismissed and updated with the others.
	this.widgets.add(widget);

	CellConstraints cc = this.getConstraints(child);

	// A position outside the layout shows up as IndexOutOfBoundsException; it is printed and the
	// widget still counts as added.
	try {
	    builder.add(widget.getComponent(), cc);
	} catch (IndexOutOfBoundsException e) {
	    e.printStackTrace();
	}
	return true;
    }

    private CellConstraints getConstraints(CfgNode child) throws CfgException {
	Point pos;
	try {
	    if (!child.hasAttribute("pos"))
		throw new CfgException(child, "Child widget has no attribute pos, unable to determine position.");
	    pos = CfgTools.getPoint(child, "pos", null);
	} catch (CfgException e) {
	    throw new CfgException("Error accessing/parsing widget position", e);
	}

	Point dim;
	try {
	    dim = CfgTools.getPoint(child, "dim", "1, 1");
	} catch (CfgRuntimeException e) {
	    throw new CfgException("Error accessing/parsing widget size", e);
	} catch (CfgException e) {
	    throw new CfgException("Error accessing/parsing widget size", e);
	}

	// grid cells are interleaved with spacing rows/columns
	int left = 2 * pos.x;
	// Each grid step spans two layout columns or rows, a cell and its separator. For example, pos
	// 1, 2 with dim 2, 1 gives left 2, top 4, width 3, covering both cells and the separator
	// between them, and height 1.
	int top = 2 * pos.y;
	int wn = 2 * dim.x - 1;
	int hn = 2 * dim.y - 1;
	String valign = "f";
	String halign = "f";
	// In each direction a single-cell span defaults to alignment d and a multi-cell span to fill
	// f; the alignment attributes override both.
	if (dim.y == 1) {
	    valign = "d";
	}
	if (dim.x == 1) {
	    halign = "d";
	}

	String verticalLayout = child.getAttribute("verticalAlignment", valign);
	String horizontalLayout = child.getAttribute("horizontalAlignment", halign);

	// The shared CellConstraints instance is filled on each call; horizontal alignment comes first
	// in the encoded string.
	CellConstraints constraints = this.cc.xywh(left, top, wn, hn, horizontalLayout + ", " + verticalLayout);

	return constraints;
    }

    public void updateComponentTreeUI() {
	this.widgets.updateComponentTreeUI();
    }

    /**
     * Puts the start margin before the spec list joined by getReadableList with def, and the end
     * margin after it, so the margins become the first and last layout entries.
     */
    private String createLayoutString(String in, String start, String def, String end) {
	String[] raw = StringUtils.parseString(in, ",");
	String pre = start + ", ";
	pre += StringUtils.getReadableList(raw, def);
	pre += ", " + end;
	return pre;
    }
}
