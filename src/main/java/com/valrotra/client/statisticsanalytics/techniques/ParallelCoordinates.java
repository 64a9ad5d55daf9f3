/*
 * Draws a parallel coordinates plot with one axis per mapped y-value attribute and one poly line
 * per data record. When the drawing area is taller than wide, the axes become horizontal lines
 * stacked top to bottom. processData collects the value lists, min/max pairs and colors, and each
 * paintData recomputes lengths, orientation and axis spacing, then rebuilds the shared segment
 * list that drawContent and both mouse listeners read. Segments are stored record by record,
 * (attributes - 1) per line, and picking relies on that order to map a hovered segment back to its
 * whole line, which is then overlaid in gray; the wheel cycles among overlapping lines.
 */
package com.valrotra.client.statisticsanalytics.techniques;

import com.valrotra.client.statisticsanalytics.MappedAttributeData;
import com.valrotra.client.statisticsanalytics.VisualizationEntry;
import com.valrotra.tools.GuiTools;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/** Vertical and parallel Coordinates
 *
 * To enable vertical coordinates the height of the view has to be
 * greater than its width
 *
 */
public class ParallelCoordinates extends AbstractVisualizationTechnique
		implements IVisualizationTechnique {

	/**
	 * Key of the mapped attribute set whose attributes each become one axis.
	 */
	public static final String Y_DATA = "y-value";
	public static final String COLOR_DATA = "color";

	private int lengthX; // length of the horizontal axis

	private int lengthY; // length of the vertical axis

	private int borderOffsetLeft = 30; // displacement from view borders

	private int borderOffsetTop = 30; // displacement from view borders

	private int borderOffsetBottom = 45; // displacement from view borders

	private int borderOffsetRight = 45; // displacement from view borders

	/**
	 * True when no color mapping exists; every segment is then drawn red.
	 */
	private boolean noColor = true;

	private List<Color> colorList;

	private VisShapes<Line2D.Double> shapes; // for mouse over & picking

	private List<VisualizationEntry> visEntries;

	/**
	 * One value list per axis, all indexed by record; a value is placed as a fraction of the axis
	 * length, so 0 lands at the axis start and 1 at its end.
	 */
	private List<List<Double>> yValueLists;

	private List<Double[]> codomains; // min and max of each attribute

	private List<String> attributeNames;

	/**
	 * Pixel spacing between neighbouring axes, set by calcDisplace on each paint and null before
	 * the first one.
	 */
	private Double lineDisplace;

	/**
	 * Set by calcLength; true lays the axes horizontally and lets values run left to right.
	 */
	private boolean vertical = false;

	// start indices of the poly lines currently under the mouse
	private List<Integer> overlappingLines = new ArrayList<Integer>();

	// actual line to be highlighted
	private int actualLineNumber = 0;

	public ParallelCoordinates(String name) {
		super(name);
		addMouseMotionListener(getMouseMotionListener());
		addMouseWheelListener(getMouseWheelListener());
	}

	private MouseMotionListener getMouseMotionListener() {
		MouseMotionListener listener = new MouseMotionListener() {

			Line2D.Double line, longLine;
			Polygon polygon, polyLine;

			@Override
			public void mouseDragged(MouseEvent e) {
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				if (!hasData()) {
					return;
				}

				// In order to find the picked point, the list must be empty, or
				// can't switch if only the mouse was moved.
				overlappingLines = new ArrayList<Integer>();
				// Reset so the wheel starts cycling from the first line found under the pointer.
				actualLineNumber = 0;

				Point p = e.getPoint();

				// counter is the index of segment n within its line, so n - counter is the line's
				// first segment; with 4 attributes (3 segments per line), n = 7 gives counter 1
				// and start 6, the third record.
				int lineNumber = 0;
				int counter = 0;

				// each poly line consists of (number of attributes - 1) segments
				for (int n = 0; n < shapes.getShapeList().size(); n++) {
					line = shapes.getShapeList().get(n);
					// for non-vertical:

					if (!vertical) {
						// A band 2 px to each side of the segment makes thin lines easy to hit;
						// vertical mode widens it along x instead of y.
						polygon = new Polygon();
						polygon.addPoint((int) line.x1, (int) (line.y1 - 2));
						polygon.addPoint((int) (line.x2), (int) (line.y2 - 2));
						polygon.addPoint((int) (line.x2), (int) (line.y2 + 2));
						polygon.addPoint((int) (line.x1), (int) (line.y1 + 2));
					} else {
						polygon = new Polygon();
						polygon.addPoint((int) (line.x1 - 2), (int) line.y1);
						polygon.addPoint((int) (line.x2 - 2), (int) line.y2);
						polygon.addPoint((int) (line.x2 + 2), (int) line.y2);
						polygon.addPoint((int) (line.x1 + 2), (int) line.y1);
					}
					// Reads the polygon just built around this segment for the current layout.
					if (polygon.contains(p)) {
						// Each hit repaints the view with this line highlighted, so when several
						// lines overlap the last one found stays visible.
						drawGhostPolyLine(n - counter, e, null);
						// to save for mouse wheel listener
						overlappingLines.add(n - counter);
					}
					counter++;

					// After every (attributes - 1) segments a new line starts and counter returns
					// to 0.
					if (counter % (yValueLists.size() - 1) == 0) {
						lineNumber++;
						counter = 0;
					}
				}

				// invalidate - repaint, if there was nothing caught
				if (overlappingLines.isEmpty()) {
					((ParallelCoordinates) e.getSource()).invalidate();
					((ParallelCoordinates) e.getSource()).repaint();
				}
			}
		};
		return listener;
	}

	private MouseWheelListener getMouseWheelListener() {

		MouseWheelListener listener = new MouseWheelListener() {

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				if (!hasData()) {
					return;
				}
				// With 3 overlapping lines, successive wheel events show index 1, 2, 0, 1 and so
				// on.
				if (overlappingLines.size() > 1) {
					actualLineNumber++;
					actualLineNumber = actualLineNumber
							% overlappingLines.size();
					drawGhostPolyLine(overlappingLines.get(actualLineNumber),
							null, e);
				}

			}
		};
		return listener;
	}

	/**
	 * Highlights the line whose first segment is n by painting straight onto the component's
	 * graphics; whichever event is non-null supplies the source panel.
	 */
	private void drawGhostPolyLine(int n, MouseEvent me, MouseWheelEvent mwe) {
		MouseEvent e;
		if (me != null) {
			e = me;
		} else {
			e = mwe;
		}

		// Points run forward along the segments at y + 2 and back at y - 2, so the polygon closes
		// around the whole line without crossing itself.
		Polygon polyLine = new Polygon();

		for (int i = 0; i < yValueLists.size() - 1; i++) {
			Line2D.Double longLine = shapes.getShapeList().get(n + i);

			// one side of the highlight polygon
			polyLine.addPoint((int) longLine.x1,
					(int) (longLine.y1 + 2));

			polyLine.addPoint((int) longLine.x2,
					(int) (longLine.y2 + 2));
		}

		for (int k = yValueLists.size() - 2; k >= 0; k--) {
			Line2D.Double longLine = shapes.getShapeList().get(n + k);

			// other side, in reverse order
			polyLine.addPoint((int) longLine.x2,
					(int) (longLine.y2 - 2));
			polyLine.addPoint((int) longLine.x1,
					(int) (longLine.y1 - 2));

		}

		// Clears the panel and redraws plane, labels and the segments of the last paint before the
		// overlay, so the segment list must already be filled.
		Graphics2D g2 = (Graphics2D) ((JPanel) e.getSource()).getGraphics();
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, getWidth(), getHeight());
		((JPanel) e.getSource()).invalidate();
		((ParallelCoordinates) e.getSource()).drawCoordinatePlane(g2);
		((ParallelCoordinates) e.getSource()).drawAnnotations(g2);
		((ParallelCoordinates) e.getSource()).drawContent(g2);
		// An alpha of 200 leaves the line faintly visible under the gray.
		g2.setColor(new Color(150, 150, 150, 200));
		g2.fill(polyLine);
	}

	@Override
	protected void processData() {
		// Rebuilt on every call so attributes of earlier data do not accumulate.
		yValueLists = new ArrayList<List<Double>>();
		codomains = new ArrayList<Double[]>();
		attributeNames = new ArrayList<String>();

		List<MappedAttributeData<Double>> yValueDataList = getData()
				.getMappedData(Y_DATA);
		if (yValueDataList != null) {
			// Record entries come from the first attribute; all value lists are expected to share
			// this record order.
			visEntries = yValueDataList.get(0).getEntries();
			for (MappedAttributeData<Double> doubleMappedAttributeData : yValueDataList) {

				attributeNames.add(doubleMappedAttributeData.getSource()
						.getKey().getName());

				yValueLists.add(doubleMappedAttributeData.getValues());

				// Min and max serve only as axis labels; positions come from the values
				// themselves.
				Double[] codomain = new Double[2];
				codomain[0] = doubleMappedAttributeData.getMin();
				codomain[1] = doubleMappedAttributeData.getMax();
				codomains.add(codomain);
			}
		}
		colorList = null;
		MappedAttributeData<Color> colorData = getVisualData(COLOR_DATA);
		if (colorData != null) {
			colorList = colorData.getValues();
		}

		this.noColor = colorList == null;

		// Segments are added later by calcContent during paint.
		shapes = new VisShapes<Line2D.Double>();
		shapes.newShapeList();
		shapes.newDataReference();
	}

	@Override
	protected void fillCaptionPanel() {
		caption.createNumberedEntryAndColorLabels(null,
				"Parallel Axes",
				getData().getMappedData(Y_DATA), visEntries,
				colorList);
	}

	/**
	 * Order matters: calcDisplace divides the lengths calcLength sets, and the segment list must
	 * be emptied before calcContent appends, or old segments would be drawn and picked again.
	 */
	@Override
	protected void paintData(Graphics g) {
		// recalculate lengths
		calcLength();

		// recalculate displacement between lines
		calcDisplace();

		// reset shapes
		shapes.newShapeList();
		shapes.newDataReference();

		drawAnnotations(g);

		drawCoordinatePlane(g);

		calcContent();
		drawContent(g);
	}

	private void drawAnnotations(Graphics g) {
		Graphics2D g2 = ((Graphics2D) g);
		g.setColor(Color.BLACK);
		if (vertical) {
			// adds additional offsets for annotations
			for (int i = 0; i < yValueLists.size(); i++) {
				// Widens the margins by about 7 px per label character plus room for the axis
				// index, and Math.max keeps them from shrinking; min "-12.5" with 10 axes gives
				// 5*7 + 2*6 + 5 = 52.
				borderOffsetLeft = Math
						.max(borderOffsetLeft, String
								.valueOf(codomains.get(i)[0]).length() * 7
								+ String.valueOf(yValueLists.size()).length()
								* 6 + 5);
				borderOffsetRight = Math.max(borderOffsetRight,
						String.valueOf(codomains.get(i)[1]).length() * 7);
			}
		}

		for (int n = 0; n < yValueLists.size(); n++) {

			String labelBottom = String.valueOf(codomains.get(n)[0]);
			String labelTop = String.valueOf(codomains.get(n)[1]);
			String labelAttribName = String.valueOf(n);

			// In vertical mode the max label sits right of each axis, the min label left, and the
			// axis index at x 0.
			if (vertical) {
				// right side
				GuiTools.drawAAString(
						g,
						labelTop,
						lengthX
								+ borderOffsetLeft
								+ 15,
						(int) (borderOffsetTop + lineDisplace
								.doubleValue()
								* n) - 3);

				// left side
				GuiTools.drawAAString(
						g,
						labelBottom,
						String.valueOf(yValueLists.size()).length()
								* 6 + 5,
						(int) (borderOffsetTop + lineDisplace
								.doubleValue()
								* n) - 3);
				GuiTools.drawAAString(
						g,
						labelAttribName,
						0,
						(int) (borderOffsetTop + lineDisplace
								.doubleValue()
								* n));
			} else {
				// Subtracting 3 px per character roughly centres each label on its axis, min
				// below, max above, index 15 px further down.
				GuiTools.drawAAString(
						g,
						labelBottom,
						(int) (borderOffsetLeft + lineDisplace
								.doubleValue()
								* n)
								- labelBottom.length() * 3, lengthY
								+ borderOffsetTop + 15);
				GuiTools.drawAAString(
						g,
						labelTop,
						(int) (borderOffsetLeft + lineDisplace
								.doubleValue()
								* n)
								- labelTop.length() * 3,
						borderOffsetTop - 5);

				GuiTools.drawAAString(
						g,
						labelAttribName,
						(int) (borderOffsetLeft + lineDisplace
								.doubleValue()
								* n)
								- labelBottom.length() * 3, lengthY
								+ borderOffsetTop + 30);
			}

		}
	}

	private void drawCoordinatePlane(Graphics g) {
		g.setColor(Color.BLACK);

		for (int n = 0; n < yValueLists.size(); n++) {
			if (vertical) {
				g.drawLine(borderOffsetLeft, (int) (borderOffsetTop + lineDisplace
						.doubleValue()
						* n),
						borderOffsetLeft + lengthX,
						(int) (borderOffsetTop + lineDisplace.doubleValue()
								* n));
			} else {
				g.drawLine((int) (borderOffsetLeft + lineDisplace
						.doubleValue()
						* n), borderOffsetTop,
						(int) (borderOffsetLeft + lineDisplace
								.doubleValue()
								* n), borderOffsetTop + lengthY);
			}
		}
	}

	/**
	 * With colors, counter counts segments and lineNumber advances after each (attributes - 1);
	 * with 4 attributes, segments 0 to 2 use color 0 and 3 to 5 color 1.
	 */
	private void drawContent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;

		int lineNumber = 0;
		int counter = 0;

		for (int n = 0; n < shapes.getShapeList().size(); n++) {
			if (noColor) {
				g2.setColor(Color.RED);
			} else {
				g2.setColor(colorList.get(lineNumber));
				counter++;
				if (counter % (yValueLists.size() - 1) == 0) {
					lineNumber++;
				}
			}
			g2.draw((Shape) shapes.getShapeList().get(n));
		}
	}

	/**
	 * Appends, record by record, one segment between each pair of neighbouring axes; horizontal
	 * mode flips y so 1 is at the top, e.g. lengthY 500, top 30, value 0.2 gives y 430.
	 */
	private void calcContent() {

		for (int i = 0; i < yValueLists.get(0).size(); i++) {
			for (int n = 0; n < yValueLists.size() - 1; n++) {
				Double value = yValueLists.get(n).get(i);
				Double valueNext = yValueLists.get(n + 1).get(i);
				Line2D.Double line;
				if (vertical) {
					line = new Line2D.Double(borderOffsetLeft
							+ value.doubleValue()
							* lengthX, n * lineDisplace.doubleValue()
							+ borderOffsetTop,
							borderOffsetLeft + valueNext.doubleValue()
									* lengthX, (n + 1)
									* lineDisplace.doubleValue()
									+ borderOffsetTop);
				} else {
					line = new Line2D.Double(n * lineDisplace.doubleValue()
							+ borderOffsetLeft, borderOffsetTop + lengthY
							- value.doubleValue() * lengthY, (n + 1)
							* lineDisplace.doubleValue() + borderOffsetLeft,
							borderOffsetTop
									+ lengthY
									- valueNext.doubleValue()
									* lengthY);
				}
				shapes.getShapeList().add(line);
			}
		}
	}

	/**
	 * Splits the length along the stacking direction into (attributes - 1) gaps; lengthX 325 with
	 * 4 attributes gives 108.33 px.
	 */
	private void calcDisplace() {
		if (vertical) {
			lineDisplace = Integer.valueOf(lengthY).doubleValue()
					/ Integer.valueOf(this.yValueLists.size() - 1)
							.doubleValue();
		} else {
			lineDisplace = Integer.valueOf(lengthX).doubleValue()
					/ Integer.valueOf(this.yValueLists.size() - 1)
							.doubleValue();
		}
	}

	// TODO: decision: abscissa coordinate - ordinate coordinate
	private void calcLength() {
		// A 400 by 600 panel with the default margins gives lengthX 325 and lengthY 525, so the
		// plot turns vertical.
		lengthX = getWidth() - borderOffsetLeft
				- borderOffsetRight;
		lengthY = getHeight() - borderOffsetTop
				- borderOffsetBottom;
		vertical = lengthX < lengthY;
	}

}
