/*
 * Draws a pie chart with one sector per value of the mapped angle attribute, each taking a share
 * of 360 degrees proportional to its value. processData reads values, entries and optional colors;
 * paintData rebuilds the square bounds and the arc list, then draws every sector shifted outward
 * along its bisector by the shared displace distance. A press and release set that distance from
 * the horizontal drag length, dragging draws a blue preview rectangle, and hovering sets a tooltip
 * for the sector under the pointer.
 */
package com.valrotra.client.statisticsanalytics.techniques;

import com.valrotra.client.statisticsanalytics.AggregationInfo;
import com.valrotra.client.statisticsanalytics.MappedAttributeData;
import com.valrotra.client.statisticsanalytics.VisualizationEntry;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Arc2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

//TODO: AggregationInfos
public class PieChart extends AbstractVisualizationTechnique
	implements IVisualizationTechnique
{

	//data sets
	public static final String ANGLE_DATA = "angle";
	public static final String COLOR_DATA = "color";	
	
	// needed for redrawing, since this technique is updated (displacement)
	private Point oldDiplacement = new Point( 0 , 0 );
	private List<Double> angleList;
	private List<Color> colorList;	
	
	private boolean noColor = true;
	
	/**
	 * Sectors of the last paint in value order, also used for tooltip picking.
	 */
	private List<Arc2D.Double> shapeList;
	private Rectangle2D.Float circle;
	
	/**
	 * Outward shift of each sector in pixels, accumulated over drags and kept at 0 or above.
	 */
	private int displace = 0;
	
	/**
	 * Holds the press x until release, then the drag length.
	 */
	private int displaceIncrement = 0;
	
	private List<VisualizationEntry> visEntries;
	private Point dragOrigin = new Point();
	/**
	 * Set on press and cleared on release, so only the first press records the origin.
	 */
	private boolean block = false;
	private MappedAttributeData<Double> angleData;

	public PieChart( String name )
	{
		super( name );
		calcRect();
		this.addMouseMotionListener( getMouseMotionListener() );
		this.addMouseListener( getMouseListener() );
	}
	
	
	private MouseMotionListener getMouseMotionListener() {
		MouseMotionListener listener = new MouseMotionListener() {
			
			@Override
			public void mouseDragged(MouseEvent e) {
				
				
				//resizing the pie chart
				//TODO: after resizing, only the current view is affected.
				
				Rectangle2D.Double rect = new Rectangle2D.Double( circle.x, circle.y,circle.width, circle.height);
				// Moving right by d shifts the preview corner by d and shrinks its width and
				// height by 2d, keeping it centred.
				rect.x = circle.x + (e.getPoint().x - dragOrigin.x);
				rect.y = circle.y + (e.getPoint().x - dragOrigin.x);
				rect.width = circle.width - (e.getPoint().x - dragOrigin.x)*2;
				rect.height = circle.height -  (e.getPoint().x - dragOrigin.x)*2;
				
				Graphics2D g2 = ((Graphics2D) ((JPanel) e.getSource()).getGraphics());
				((JPanel) e.getSource()).invalidate();
				((JPanel) e.getSource()).repaint();
				
				g2.setColor(Color.BLUE);
				
				g2.draw(rect);
				
			}
			
			@Override
			public void mouseMoved(MouseEvent e) {
				
				String ttt = null;
				
				// shapes exist only after the first paint with data
				for( int n = 0; shapeList != null && n < shapeList.size(); n++ ) {
					Arc2D.Double arc = shapeList.get( n );
					
					// Sector index n also selects the aggregation info or entry, so arcs must stay
					// in the same order as those lists.
					if( arc.contains( e.getPoint() ) ) {
						List<AggregationInfo> infoList =
							angleData.getAggregationInfos();
						
						if( ( infoList != null ) && !infoList.isEmpty() ) {
							List<VisualizationEntry> entries =
								infoList.get( n ).getEntries();
							ttt = getToolTipText( entries, 10 );
						}
						else
							ttt = getToolTipText( visEntries.get( n ) );
						
						break;
					}
				}
				// null clears the tooltip when no sector is hit.
				setToolTipText( ttt );
			}
		};
		return listener;
	}


	private MouseListener getMouseListener() {		
	MouseListener listener = new MouseListener() {
		
		@Override
		public void mouseReleased(MouseEvent e) {
			
			// A press at x 100 and a release at x 130 give an increment of 30, moving sectors 30
			// px further apart; dragging left reduces the distance.
			displaceIncrement = e.getPoint().x - displaceIncrement;
			displace+=displaceIncrement;
			
			if(displace<0){displace = 0;}
			
			block=false;
			//resizing the pie chart
			//TODO: after resizing, only the current view is affected.
			circle.x = circle.x + (e.getPoint().x - dragOrigin.x);
			if(circle.x<0  ){circle.x = 0;};
			
			circle.y = circle.y + (e.getPoint().x - dragOrigin.x);
			if(circle.y<0){circle.y = 0;}
			
			circle.width = circle.width - (e.getPoint().x - dragOrigin.x)*2;
			// Width and height are capped at the smaller panel side, x and y at 0.
			if(circle.width>Math.min(getWidth(), getHeight())){circle.width = Math.min(getWidth(), getHeight());}
			
			circle.height = circle.height -  (e.getPoint().x - dragOrigin.x)*2;
			if ( circle.height >Math.min(getWidth(), getHeight())){circle.height = Math.min(getWidth(), getHeight());};
			
			((JPanel) e.getSource()).getGraphics().clearRect(0, 0, getWidth(), getHeight()); 
			((JPanel) e.getSource()).repaint();			
			
		}
		
		
		
		@Override
		public void mousePressed(MouseEvent e) {
			if(!block){
				dragOrigin  = e.getPoint();
				
				displaceIncrement = e.getPoint().x;
				
				block = true;
				}
		}
		
		@Override
		public void mouseExited(MouseEvent e) {
			
		}
		
		@Override
		public void mouseEntered(MouseEvent e) {
			
		}
		
		@Override
		public void mouseClicked(MouseEvent e) {
			
		}
	};
	return listener;
	}

	private void calcRect() {
		// A 400 by 300 panel gives a 300 px square at (50, 0), centred in the panel.
		float length = Math.min(this.getWidth(), this.getHeight());
		length = length/2;
		
		Point center = this.getCenterPoint();
		//TODO: implement additional paramaters for the radial segment
		
		circle = new Rectangle2D.Float(center.x - length, center.y - length ,
				2 * length, 2 * length);
		
	}
	
	
	@Override
	protected void processData()
	{
		angleData = getVisualData( ANGLE_DATA );
		if( angleData != null ) {
			angleList = angleData.getValues();
	
			visEntries = angleData.getEntries();
		}
		
		colorList = null;
		MappedAttributeData<Color> colorData = getVisualData( COLOR_DATA );
		if( colorData != null ) {
			colorList = colorData.getValues();
		}
		
		noColor = colorList == null;
	}
	
	
	@Override
	protected void fillCaptionPanel()
	{	
		MappedAttributeData<Color> colorData = getVisualData( COLOR_DATA );

		// Aggregated color labels are used when the color data has aggregation infos, otherwise
		// one label per entry and color.
		if( ( colorData != null ) && !colorData.getAggregationInfos().isEmpty() ) {
			caption.createColorLabels(
					null, colorData.getAggregationInfos()
			);
		} 
		
		else 
			caption.createColorLabels(
					null, visEntries, colorList
			);
	}
	
	
	@Override
	protected void paintData( Graphics g ) {
		// Nothing is drawn until processData has found angle data.
		if( angleList == null ) {
			return;
		}
		
		calcRect();
		Graphics2D g2 = (Graphics2D) g;

		
		
		shapeList = new ArrayList<Arc2D.Double>();
		

		Point center = getCenterPoint();

		calcContent( center );

		drawContent( g2 );
		
		// drawContent has already translated back, so the tracked offset restarts at zero for the
		// next paint.
		oldDiplacement = new Point( 0 , 0 );
	}
	
	
	private void drawContent( Graphics g ) {
		Graphics2D g2 = (Graphics2D) g;

		int counter = 0;
		
		getCenterPoint();

		for( int n = 0; n < this.shapeList.size(); n++ ) {
			Arc2D.Double arc = shapeList.get( n );
			
			Color col;
			if(noColor){
				col = Color.RED;
			}else{
				// Colors match sectors by index, so the color list must be at least as long as the
				// angle list.
				col = colorList.get(n);
			}
			
			Point p = calcDisplacement(arc);
			// Translating by the difference makes the total translation equal this sector's shift;
			// the translate after the loop undoes the last one.
			g2.translate((p.x -oldDiplacement.x) , (p.y - oldDiplacement.y) ); 

			oldDiplacement.x = p.x;
			oldDiplacement.y = p.y;
			
			g2.setColor( col );
			
			//radial segments
			g2.fill( arc );
			g2.setColor( new Color( 0,0,0 ) );
			g2.draw( arc );
			counter++;
		}
		g2.translate((-  oldDiplacement.x) , (- oldDiplacement.y) ); 
	}
	
	//TODO: used for displacement of the pie sectors - for separation of values
	private Point calcDisplacement(Arc2D.Double arc) {
		// Moves displace pixels along the bisector; y is negated because Arc2D angles grow
		// counterclockwise while screen y grows downward, so displace 10 on a 0 to 90 degree
		// sector gives (7, -7).
		Point p = new Point();
		p.x = displace;
		p.y = 0;
		
		double angle = (arc.getAngleExtent() /2. ) + arc.getAngleStart() ;
		
		p.y = (int) -( p.x * Math.sin( angle * 2 * Math.PI / 360.));
		p.x = (int) (p.x * Math.cos( angle * 2 * Math.PI / 360.));
		
		return p;
	}
	

	private void calcContent( Point center ) {
		// Values 1, 1 and 2 sum to 4 and give sectors of 90, 90 and 180 degrees starting at 0, 90
		// and 180.
		double ges = 0.0;

		for( Double aDouble : angleList )
			ges += aDouble;

		// size of pie = 360 degree
		float fullArc = 360f;
		float usedArc = 0f;

		// for each angle
		for( Double d : angleList ) {
			double value = d;

			//new shape is created here
			Arc2D.Double piePart = new Arc2D.Double(
				this.circle, usedArc, fullArc * value / ges, Arc2D.PIE
			);
			
			usedArc += fullArc * value / ges;
			shapeList.add( piePart );
		}
	}
	
	
	private Point getCenterPoint(){
		Point p = new Point();
		p.x = this.getWidth()/2;
		p.y = this.getHeight()/2;
		return p;
	}
	
	

}
