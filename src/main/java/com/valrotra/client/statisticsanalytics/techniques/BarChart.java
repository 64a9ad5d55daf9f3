package com.valrotra.client.statisticsanalytics.techniques;

import com.valrotra.client.statisticsanalytics.AggregationInfo;
import com.valrotra.client.statisticsanalytics.MappedAttributeData;
import com.valrotra.client.statisticsanalytics.VisualizationEntry;
import com.valrotra.tools.GuiTools;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.List;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * Information: The BarChart draws a barchart from the height data and shows it on its
 * panel, colored by the optional color data.
 * <p>
 * The position of the bars is determined by the position in the List.
 * Bars can be reordered by drag and drop; hovering a bar shows its entries as tool tip.
 */
public class BarChart extends AbstractVisualizationTechnique implements IVisualizationTechnique
{
    private static Logger log = Logger.getLogger( BarChart.class );

    /** data identifier for height values*/
    public static final String HEIGHT_DATA = "height";
    /** data identifier for colors of this bar chart*/
    public static final String COLOR_DATA = "color";    
    
    // postioning
    private int lengthX; // length of x Axis
    private int lengthY; // length of y Axis
    private int borderOffsetLeft = 30;
    private int borderOffsetTop = 15;
    private int borderOffsetBottom = 30;
    private int borderOffsetRight = 15;
        
    private List<Double> heightList; // buffer the values for easier access    
    private boolean     noColor = true;
    private List<Color> colorList;           // List with colors for the individual bars
      
    // The rectangle data with references to the drawsequences. 
    private VisShapes<Rectangle2D.Double> shapes;

    private Double minValueHeightList = null;
    private Double maxValueHeightList = null; 
    
    private int barWidth;
    
    private List<VisualizationEntry> visEntries;
    
    // shape moving
    private int dragedShape = -1;
    private boolean pressed = false;

    private MappedAttributeData<Double> heightData;
    
    
    public BarChart                 (String name)
    {
        super (name);
        
        // add listeners
        addMouseMotionListener (getMouseMotionListener ());
        addMouseListener       (getMouseListener ());               
    }


    @Override
    protected void processData ()
    {
        heightData = getVisualData(HEIGHT_DATA);
        if (heightData!=null)
        {
            heightList = heightData.getValues();
            visEntries = heightData.getEntries();
            minValueHeightList = heightData.getMin();
            maxValueHeightList = heightData.getMax();
        }
        
        MappedAttributeData<Color> colorData = getVisualData(COLOR_DATA);
        if (colorData!=null)
        {
            colorList = colorData.getValues();
        }
        else
        {
            colorList = null;
        }
        
        // colorList is reset when color data is missing, so no list from an earlier call is
        // used.
        noColor = colorList==null;
         
        // set shape list and draw sequence
        shapes = new VisShapes<Rectangle2D.Double>();
        // The draw sequence is rebuilt from the heights on each data update, which drops any
        // earlier reordering.
        shapes.initDrawSequence (heightList);
    }
    
    
    @Override
    protected void fillCaptionPanel()
    {
        // fill caption panel        
        MappedAttributeData<Color> colorData = getVisualData(COLOR_DATA);
        MappedAttributeData<Double> heightData2 = getVisualData(HEIGHT_DATA);
        if (colorData!=null&&!colorData.getAggregationInfos().isEmpty())
        {
            if(heightData2!=null&&!colorData.getAggregationInfos().isEmpty())
            {
                caption.createColorLabels(null, colorData.getAggregationInfos());
            }
            else
            {
                caption.createColorAndEntryLabels (null, colorData.getAggregationInfos(), "Bars", visEntries);
            }
        }
        else
        {
            caption.createNumberedColorLabels (null, visEntries, colorList);
        }
    }

    
    private MouseListener getMouseListener()
    {
        MouseListener listener = new MouseListener ()
        {
            public void mousePressed (MouseEvent e)
            {
                if(!hasData())return;
                
                // A second press before release is ignored so the first drag source is kept.
                if (pressed)
                {                     
                    return;
                }
                
                pressed = true;
                dragedShape = -1;
                
                // remember the bar under the cursor as drag source
                for (int n=0; n<shapes.getShapeList().size(); n++)
                {
                    Rectangle2D.Double rect = shapes.getShapeList().get(n);
                    if (rect.contains (e.getPoint()))
                    {                                    
                        dragedShape = n;
                        return;
                    }
                }
            }
            
            
            public void mouseExited (MouseEvent e)
            {                
            }

            
            public void mouseEntered (MouseEvent e)
            {
            }

            
            public void mouseClicked (MouseEvent e)
            {
                
            }

            
            public void mouseReleased (MouseEvent e)
            {
                if(!hasData())return;
                pressed = false;
                
                if (dragedShape == -1) return;
                
                // find the bar column under the cursor as drop target
                for (int n=0; n<shapes.getShapeList().size(); n++)
                {                    
                    Rectangle2D.Double rectTest = shapes.getShapeList().get(n);
                    // The hit area spans the full y axis height so a drop over a short bar or the
                    // empty space above it still counts.
                    Rectangle2D.Double rect = new Rectangle2D.Double(rectTest.x, borderOffsetTop,rectTest.width, lengthY);
                    
                    if (!rect.contains (e.getPoint()))
                    {
                        ((JPanel) e.getSource()).invalidate();
                        ((BarChart) e.getSource()).repaint();
                    }
                    else
                    {
                        // move entry
                        shapes.move (dragedShape, n);
                        dragedShape = -1;
                        
                        // clear the panel before repainting
                        Graphics2D g2 = (Graphics2D) ((JPanel) e.getSource()).getGraphics();
                        // The panel is cleared directly so no trace of the old bar order stays
                        // before the repaint.
                        g2.clearRect (0, 0, getWidth(), getHeight());
                        ((JPanel) e.getSource()).invalidate();
                        ((BarChart) e.getSource()).repaint();
                    
                        break;
                    }
                }
            }
            
        };
        
        return listener;
    }

    
    private MouseMotionListener getMouseMotionListener()
    {
        MouseMotionListener listener = new MouseMotionListener ()
        {
            public void mouseMoved (MouseEvent e)
            {
                if(!hasData())return;
                String ttt = null;
                // find the bar under the cursor
                for (int n=0; n<shapes.getShapeList().size(); n++)
                {                    
                    Rectangle2D.Double rect = shapes.getShapeList().get(n);
                    if (!rect.contains (e.getPoint()))
                        {}
                    else
                    {
                        int dataPos = shapes.getDataReferenceList().get(n);
                        // The draw sequence maps screen position to the original data index used
                        // for entries and aggregation infos.
                        int test = shapes.getDrawSequence().get(dataPos);

                        List<AggregationInfo> infoList = heightData.getAggregationInfos();
                        if (infoList!=null&&!infoList.isEmpty())
                        {
                            List<VisualizationEntry> entries= infoList.get(test).getEntries();
                            ttt = getToolTipText(entries,10);
                        }
                        else
                        {
                            ttt = getToolTipText(visEntries.get(test));
                        }
                        break;
                    }
                }
                setToolTipText(ttt);
                
            }

            public void mouseDragged (MouseEvent e)
            {
                if(!hasData())return;
                if (dragedShape == -1) return;          
                
                Rectangle2D.Double dragedRect = shapes.getShapeList().get (dragedShape);
                
                // find the bar column under the cursor
                for (int n=0; n<shapes.getShapeList().size(); n++)
                {                    
                    Rectangle2D.Double rectTest = shapes.getShapeList().get(n);
                    Rectangle2D.Double rect = new Rectangle2D.Double(rectTest.x, borderOffsetTop, rectTest.width, lengthY);
                    
                    if (!rect.contains (e.getPoint()))
                        {}
                    else
                    {
                        // set the right height of the normal rects
                        rect.height = dragedRect.height;
                        rect.y      = dragedRect.y;
                        rect.width  = dragedRect.width;
                        
                        // redraw with shadowRect
                        Graphics2D g2 = (Graphics2D) ((JPanel) e.getSource()).getGraphics();
                        g2.setColor (Color.WHITE);                        
                        g2.fillRect (0, 0, getWidth(), getHeight());                        
                        ((JPanel) e.getSource()).invalidate();
                        
                        ((BarChart) e.getSource()).drawCoordinateSystem (g2);
                        ((BarChart) e.getSource()).drawAnnotation (g2);
                        ((BarChart) e.getSource()).drawContent (g2);
                        
                        // set shadow color                                         
                        g2.setColor (new Color (40, 40, 40, 128));
                        
                        // fill the shadowRect                
                        g2.fill (rect);
                                                
                        break;
                    }
                }                
            }            
        };
        return listener;
    }
    
    
    @Override
    protected void paintData (Graphics g)
    {
        if (null == heightList) 
        {
            return;
        }

        calcLength();
        calcBarWidth();
        
        if (barWidth>0)
        {
            // draw annotation before, because of a possible change 
            // of the calculated fitting barwidth
            drawAnnotation(g);
        
            drawCoordinateSystem (g);
                 
            shapes.newShapeList();
            shapes.newDataReference();
         
            // calculate bar data
            calcContent ();
             
            // draw bars
            drawContent (g);
        }
    }

    
    private void calcBarWidth()
    {
        // calculate width
        barWidth = (int) (lengthX/((heightList.size()*2)));    
        // Reduce bar width if limit is exceeded
        if (barWidth > 30) 
        {
            barWidth = 30;
        }
        // lengthX is widened to exactly 2n+1 bar widths so every bar has a gap of one bar width
        // before it and a trailing gap after the last; e.g. 10 bars at width 30 give 630 pixels.
        lengthX = barWidth*((2*heightList.size())+1);
    }

    
    private void drawContent (Graphics g)
    {
        Graphics2D g2 = (Graphics2D) g;
        
        int counter = 0;
        for (int n=0; n<shapes.getShapeList().size(); n++)
        {
            Rectangle2D.Double rect = shapes.getShapeList().get(n);
            
            //set color
            Color col;
            if (noColor)
                col = Color.RED;
            else
                col = colorList.get( shapes.getDrawSequence().get(n) );  

            // draw rect
            g2.setColor (col);
            g2.fill (rect);
            counter ++;
        }
    }
    
    
    private void calcContent ()
    {
        for (int idx=0; idx<shapes.getDrawSequence().size(); idx++)
        {
            int n = shapes.getDrawSequence().get(idx);
            // bar rectangle scaled to the y axis length
            Rectangle2D.Double rect = new Rectangle2D.Double
            ((2*idx+1)*barWidth+borderOffsetLeft,(1-heightList.get (n))*lengthY+borderOffsetTop,barWidth,heightList.get (n)*lengthY);         
            shapes.getShapeList().add (rect);     
            // The data reference holds the draw position, not the data index; mouseMoved maps it
            // back through the draw sequence.
            shapes.getDataReferenceList().add (idx);
        }
    }
    

    private void drawAnnotation (Graphics g)
    {
        DecimalFormat labelFormat = new DecimalFormat ("#.##");
        
        Graphics2D g2 = (Graphics2D) g;            
        g2.setColor (Color.BLACK);
        
        // 5 by default, Number of Help Lines
        int numberOfHelplines = 5;
        
        // check min and max per data set is valid - if not calculate values
        if (maxValueHeightList == null)
        {
            maxValueHeightList = getMaxValue();
        }
        if (minValueHeightList == null)
        {
            minValueHeightList = getMinValue();
        }        
        // getMaxValue starts from Double.MIN_VALUE, the smallest positive double, so that value or
        // MAX_VALUE marks an empty or non-positive list rather than a real maximum.
        if (minValueHeightList==Double.MAX_VALUE||maxValueHeightList==Double.MIN_VALUE)
        {
            minValueHeightList = 0d;// no valid range, correct by zero
        }
        if (maxValueHeightList==Double.MIN_VALUE||maxValueHeightList==Double.MAX_VALUE)
        {
            minValueHeightList = 0d;// no valid range, correct by zero
        }

        
        
        // post maxValue
        String valueLabel = labelFormat.format (maxValueHeightList);
        GuiTools.drawAAString (g, valueLabel, 0, borderOffsetTop);
        // The left border grows to fit the widest label at about 7 pixels per character and never
        // shrinks, so later calcLength calls see a narrower plotting area.
        borderOffsetLeft = Math.max (borderOffsetLeft, valueLabel.length()*7);
        
        // post minValue
        valueLabel = labelFormat.format (minValueHeightList);
        GuiTools.drawAAString (g, valueLabel, 0, borderOffsetTop+lengthY);
        borderOffsetLeft = Math.max (borderOffsetLeft, valueLabel.length()*7);
        
        // post the value labels of the help lines
        for (int n=1; n<numberOfHelplines; n++)
        {
            // Help line labels are the minimum plus the range fraction times n, so they match the
            // axis.
            valueLabel = labelFormat.format (minValueHeightList+((maxValueHeightList-minValueHeightList)/(numberOfHelplines))*n);
            GuiTools.drawAAString (g, valueLabel, 0, borderOffsetTop + lengthY - new Double((double)lengthY/numberOfHelplines*n).intValue());
            borderOffsetLeft = Math.max (borderOffsetLeft, valueLabel.length()*6);
        }

        // calc vars again
        calcLength();
        calcBarWidth();
        
        //drawhelpLines:
        // by default 4 helpLines, computed in double to avoid rounding errors.
        for (int n=1; n<numberOfHelplines; n++)
        {
            // only draw not situated on the x axis, there is some special line for this issue.
            Line2D.Double line = new Line2D.Double (borderOffsetLeft, borderOffsetTop + lengthY - 
                       ( new Double ((double) lengthY/numberOfHelplines*n) ) , borderOffsetLeft + lengthX, borderOffsetTop + lengthY -
                       ( new Double ((double) lengthY/numberOfHelplines*n) ) );
            g2.draw (line);
        }
        // draw top border line
        g2.drawLine (borderOffsetLeft
                     ,borderOffsetTop
                     ,borderOffsetLeft + lengthX
                     ,borderOffsetTop);
        
        // array starts with index 0; find the number of drawable annotations
        int minLabelWidth = 16;
        Double numberOfDrawableNumbers = ((double)lengthX)/minLabelWidth;
        int numberOfAnnots = Math.max (1, numberOfDrawableNumbers.intValue());
        
        // Labels are thinned to at most one per 16 pixels of axis, rounding the step up; e.g. 25
        // bars on 160 pixels allow 10 labels and a step of 3. An axis under 16 pixels still
        // allows one label.
        int increment = shapes.getDrawSequence().size()/numberOfAnnots;
        if (shapes.getDrawSequence().size()%numberOfAnnots>0)
        {
            increment++; // round up                        
        }
        
        int counter = 0;
        for (int n=0; n<shapes.getDrawSequence().size(); n++)
        {
            if (counter%increment==0)
            {
                String label = String.valueOf (shapes.getDrawSequence().get (n));
                GuiTools.drawAAString (g, label, ((2*n+1)*barWidth+borderOffsetLeft+barWidth/2)-(label.length()*3), borderOffsetTop+lengthY+15);
                g2.drawLine ((2*n+1)*barWidth+borderOffsetLeft+barWidth/2,borderOffsetTop+lengthY+4,(2*n+1)*barWidth+borderOffsetLeft+barWidth/2,borderOffsetTop+lengthY);
            }
            counter++;
        }
    }
    
    
    private Double getMinValue()
    {
        Double result = Double.MAX_VALUE;
        for (Double height:heightList)
        {
            result = Math.min (height, result);            
        }
        
        return result;
    }    
    

    private Double getMaxValue()
    {
        Double result = Double.MIN_VALUE;
        for (Double height:heightList)
        {
            result = Math.max (height, result);            
        }
        
        return result;
    }


    private void drawCoordinateSystem (Graphics g)
    {
        Graphics2D g2 = (Graphics2D) g;
        g2.setColor (Color.BLACK);
        
        // y axis        
        Line2D.Float line = new Line2D.Float (borderOffsetLeft, borderOffsetTop, borderOffsetLeft, borderOffsetTop + lengthY);
        g2.draw (line);
        
        // x axis
        line = new Line2D.Float (borderOffsetLeft, borderOffsetTop + lengthY, borderOffsetLeft+lengthX, borderOffsetTop + lengthY);
        g2.draw (line);
    }
    
 
    private void calcLength ()
    {
        lengthX = (getWidth() - borderOffsetLeft - borderOffsetRight);
        lengthY = (getHeight()- borderOffsetTop - borderOffsetBottom);
    }
    
}
