/*
 * Draws a square scatter plot: one small filled circle per point, placed from the "x-value" and
 * "y-value" mappings and coloured from the optional "color" mapping. processData caches the first
 * series of each mapping. paintData then sizes a square from the smaller panel side, draws two
 * axes and rebuilds and fills one circle per point. Values are expected in the normalized range 0
 * to 1.
 */
package com.valrotra.client.statisticsanalytics.techniques;

import com.valrotra.client.statisticsanalytics.MappedAttributeData;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScatterPlot extends AbstractVisualizationTechnique implements IVisualizationTechnique
{

    /**
     * Margin in pixels kept on every side of the plot square.
     */
    private int borderOffset = 15;
    private List<Double> xAxisList;
    private List<Double> yAxisList;
    private List<Color> colorList;
    private List<Ellipse2D.Double> shapeList;
    private boolean noColor = true;

    /**
     * Side of the square plot area in pixels, recalculated on each paint.
     */
    private int length;

    public ScatterPlot(String name)
    {
	super(name);
    }

    protected void processData()
    {
	List<MappedAttributeData<Double>> xAxisDataList = getData().getMappedData("x-value");
	if (xAxisDataList != null && !xAxisDataList.isEmpty()) {
	    // Only the first mapped series is used when several are present.
	    xAxisList = xAxisDataList.get(0).getValues();
	}
	
	List<MappedAttributeData<Double>> yAxisDataList = getData().getMappedData("y-value");
	if (yAxisDataList != null && !yAxisDataList.isEmpty()) {
	    yAxisList = yAxisDataList.get(0).getValues();    
	}
	
	List<MappedAttributeData<Color>> colorDataList = getData().getMappedData("color");
	if (colorDataList != null && !colorDataList.isEmpty()) {
	    colorList = colorDataList.get(0).getValues();
	} else {
	    colorList = null;
	}
	// With no color mapping, drawContent fills every point in one fixed dark red.
	noColor = (colorList == null) ? true : false; 
	shapeList = new ArrayList<Ellipse2D.Double>();
    }

    @Override
    protected void fillCaptionPanel()
    {
	caption.setTitle(getName());
    }

    protected void paintData(Graphics g)
    {
	Graphics2D g2 = (Graphics2D) g;
	
	calcLength();
	// Axes are drawn before the points, so the points paint over them.
	drawCoordinateSystem(g2);
	calcContent();
	drawContent(g2);
    }

    private void drawContent(Graphics g)
    {
	Graphics2D g2 = (Graphics2D) g;
	g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	
	Iterator<Ellipse2D.Double> it = shapeList.iterator();
	int counter = 0;
	while (it.hasNext()) {	
	    if (noColor) {
		g2.setColor(new Color(185,0,0));
	    }
	    else {
		// Colours are matched to points by index, so the color list follows point order.
		g2.setColor(colorList.get(counter));
	    }
	    Ellipse2D.Double ellipse = it.next();
	    g2.fill(ellipse);
	    counter++;
	}
    }

    private void calcContent()
    {
	shapeList = new ArrayList<Ellipse2D.Double>();
	calcLength();
	   
	// The loop runs over the x list and reads y at the same index, so the y list must be at least
	// as long.
	for (int n = 0;n < xAxisList.size();n++) {
	    
	    // map normalized values into the plot area (y grows downwards)
	    double x = xAxisList.get(n);
	    // For a 230 by 200 panel, length is 170; x = 0.5 gives 170 * 0.5 + 15 = 100.
	    x = length * x + borderOffset;
	    double y = yAxisList.get(n);
	    // y is flipped so larger values sit higher: y = 0.25 gives 170 * 0.75 + 15 = 142.5.
	    y = length * (1-y) + borderOffset;
	    
	    // A circle of diameter 4 centred on the mapped point.
	    Ellipse2D.Double ellipse = new Ellipse2D.Double(x-2,y-2,4,4);
	    shapeList.add(ellipse);
	}
	
    }

    private void drawCoordinateSystem(Graphics g)
    {
	Graphics2D g2 = (Graphics2D) g;
	g2.setColor(Color.BLACK);
	// y-axis
	Line2D.Float line = new Line2D.Float(borderOffset,borderOffset,borderOffset,borderOffset + length);
	g2.draw(line);
	
	// x-axis
	line = new Line2D.Float(borderOffset,borderOffset + length,borderOffset + length,borderOffset + length);
	g2.draw(line);
    }

    private void calcLength() {
	    // Uses the smaller side so the plot stays square; panels under 30 pixels give zero or
	    // negative length.
	    length = Math.min(getWidth(),getHeight()) - borderOffset * 2;
    }
}
