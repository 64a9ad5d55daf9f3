package com.valrotra.client.statisticsanalytics.techniques;

import com.valrotra.client.statisticsanalytics.MappedAttributeData;
import com.valrotra.datamodel.Entity;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Arc2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The Class Sunburst.
 */
public class Sunburst extends AbstractVisualizationTechnique implements
		IVisualizationTechnique {

	/** The log. */
	private static Logger log = Logger.getLogger(Sunburst.class);
	
	/** The Constant STRUCTURE_DATA. */
	public static final String STRUCTURE_DATA = "structure";
	
	/** The length x. */
	private int lengthX;
	
	/** The length y. */
	private int lengthY;
	
	/** The border offset left. */
	private int borderOffsetLeft = 30;	
	
	/** The border offset top. */
	private int borderOffsetTop = 15;	
	
	/** The border offset bottom. */
	private int borderOffsetBottom = 30;
	
	/** The border offset right. */
	private int borderOffsetRight = 15;	
	
	/** The arc width height. */
	private int arcWidthHeight = 20;
	
	/** Hold arc information for a shape and colour */
	private List<Arcs> arcList = new ArrayList<Arcs>();
	
	/** the entity with detailed view */
	private Entity newRoot = null;
	
	/** the earlier used root (entity with detailed view) */
	private Entity oldRoot = null;
	
	/**
	 * Cached subtree shown while zoomed in. It is rebuilt only when the selected root changes.
	 */
	private List<ListStruct> newList;
	
	/** The structure list. */
	private List<ListStruct> structureList;
	
	/** The handler. */
	private DataHandlerSunburst handler;
	
	/**
	 * Instantiates a new sunburst.
	 *
	 * @param name the name
	 */
	public Sunburst(String name) {
		super(name);
		
		addMouseListener(getMouseListener());
		addMouseMotionListener(getMouseMotionListener());
		addMouseWheelListener(getMouseWheelListener());
	}
	
	/**
	 * Gives access via mouse-events to the attributes. 
	 */
	private MouseListener getMouseListener() {

		MouseListener mouseListener = new MouseListener() {

			// Left click zooms into the clicked arc's entity, right click resets to the full tree.
			// Alt with left click only repaints.
			public void mouseClicked(MouseEvent e) {			    
			    if (!hasData())
				return;
			    
			    Point p = e.getPoint();
			    if ( (e.getButton() == MouseEvent.BUTTON1) && e.isAltDown()) {
				for (Iterator i = arcList.iterator(); i.hasNext(); ) {
				    Arcs element = (Arcs) i.next();
				    if (element.arc.contains(p)) {
	
	                    invalidate();
	                    Sunburst.this.repaint();
	                    return;
	                }
				}
			    }
			    else if (e.getButton() == MouseEvent.BUTTON1) {
				for (Iterator i = arcList.iterator(); i.hasNext(); ) {
				    Arcs element = (Arcs) i.next();
				    if (element.arc.contains(p)) {
					newRoot =  element.structElement.entity;
	
					invalidate();
					Sunburst.this.repaint();
					return;
				    }
				}				
			    }
			    else if (e.getButton() == MouseEvent.BUTTON3) {
				// reset
				newRoot = null;
				oldRoot = null;
				
				invalidate();
				Sunburst.this.repaint();
			    }
			}
			
			public void mouseEntered(MouseEvent e) {			
			}
			
			public void mouseExited(MouseEvent e) {			
			}
			
			public void mousePressed(MouseEvent e) {			
			}
			
			public void mouseReleased(MouseEvent e) {			
			}
			
			
		};
		return mouseListener;
	}
	
	/**
	 * Mouse wheel listener.
	 *
	 * @return the mouse wheel listener
	 */
	private MouseWheelListener getMouseWheelListener() {
		MouseWheelListener mouseWheelListener = new MouseWheelListener () {
			
			public void mouseWheelMoved(MouseWheelEvent e) {
			    
			    if (!hasData())
				return;
			    
			    // Each wheel notch changes the ring width by one pixel. There is no lower bound,
			    // so the width can reach zero or go negative.
			    arcWidthHeight += e.getWheelRotation();
			    invalidate();
			    Sunburst.this.repaint();
			}
			
		};
		return mouseWheelListener;
	}
	
	/**
	 * Mouse motion listener.
	 *
	 * @return the mouse motion listener
	 */
	private MouseMotionListener getMouseMotionListener() {

		MouseMotionListener mouseMotionListener = new MouseMotionListener() {

			public void mouseDragged(MouseEvent e) {						
			}
			
			public void mouseMoved(MouseEvent e) {			    
			    if (!hasData())
				return;
			    
			    Point p = e.getPoint();
			    for (Iterator iter = arcList.iterator(); iter.hasNext(); ) {
				Arcs element = (Arcs) iter.next();
				if (element.arc.contains(p)) {
				    // Shows the hovered arc's weight and entity. The tooltip stays unchanged when
				    // the pointer is outside every arc.
				    Sunburst.this.setToolTipText("");
				    
					setToolTipText(element.structElement.weight+" ::: "+
							"Entity: "+element.structElement.entity.getDisplay());	
				    break;
				}
			    }
			}
			
		};
		return mouseMotionListener;
	}
	
	/* (non-Javadoc)
	 * @see com.valrotra.client.statisticsanalytics.techniques.AbstractVisualizationTechnique#processData()
	 */
	@Override
	protected void processData() {
		// Expects the "structure" visual data to hold ListStruct values. A missing or wrongly
		// typed mapping fails here.
		MappedAttributeData<ListStruct> heightData = getVisualData(STRUCTURE_DATA);
		structureList = heightData.getValues();
		
		handler = new DataHandlerSunburst(structureList);
	}	
	
	/* (non-Javadoc)
	 * @see com.valrotra.client.statisticsanalytics.techniques.AbstractVisualizationTechnique#fillCaptionPanel()
	 */
	protected void fillCaptionPanel() {
	}
	
	
	/**
	 * Paint the data.
	 *
	 * @param g the g
	 */
	public void paintData(Graphics g) {
		if (!hasData()) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g;
				
		Point centerPoint = getCenterPoint();
		// Arcs are rebuilt on every paint, so the mouse handlers always test against the latest
		// layout.
		calcArcList(centerPoint);
		drawSunburst(g2);
	}
		
	/**
	 * Draw sunburst.
	 *
	 * @param g2 the g2
	 */
	private void drawSunburst(Graphics2D g2) {

		Arcs element;
		// Drawn in reverse so that the inner, earlier-added arcs are painted over the larger outer
		// pies.
		for (int n=arcList.size()-1;n>=0;n--) {
			element = (Arcs)arcList.get(n);
			g2.setColor(element.colour);
			g2.fill(element.arc);
			g2.setColor(Color.black);
			g2.draw(element.arc);
		}
	}
	
	/**
	 * Calc arcs.
	 *
	 * @param p the p
	 */
	private void calcArcList(Point p) {

	    arcList = new ArrayList<Arcs>();
	    if (newRoot == null) {	
		// The top level takes the full circle. 361 degrees rather than 360 closes the seam.
		calcArc(handler.getStructure(), 1, 0.0, 361.0, p);
	    }
	    else {
		if (newRoot != oldRoot) {
		    newList = new ArrayList<ListStruct>();
		    // If the root is not found, the list holds null and calcArc fails. The surrounding
		    // null check cannot catch this because newList was just created.
		    newList.add(getSublistWithNewRoot(handler.getStructure(), newRoot));
		    
		    if (newList != null) {
			calcArc(newList, 1, 0.0, 361.0, p);
		    }
		    oldRoot = newRoot;
		}
		// Runs on every paint. On a root change it follows the call above, so the arcs are added
		// twice.
		calcArc(newList, 1, 0.0, 361.0, p);
	    }
	}
	
	/**
	 * Calc arc.
	 *
	 * @param subList the sub list
	 * @param level the level
	 * @param start the start
	 * @param angle the angle
	 * @param currentPoint the current point
	 */
	private void calcArc(List subList, int level, Double start, Double angle, Point currentPoint) {		
	    Double startPoint, usedAngle;
	    // The start angle is saved so the second pass can walk the same angular positions.
	    startPoint = usedAngle = start;		
	    
	    for (Iterator iter = subList.iterator(); iter.hasNext(); ) {
		
		Double arcAngle;
		ListStruct entry = (ListStruct)iter.next();
		if (level != 1) {
		    // Children split their parent's sweep by weight share. Example: 90 degrees times 0.25
		    // gives 22.5 degrees. Every top-level entry gets the whole angle.
		    arcAngle = angle*entry.percentOfParentWeight;
		}
		else {
		    arcAngle = angle;
		}		

		// Each level is a pie centred on the point, with its radius grown by arcWidthHeight. Inner
		// levels are drawn over it, which leaves a ring.
		int displaceXY = arcWidthHeight * level;
		int displaceWH = 2 * arcWidthHeight * level;
		Arc2D arc = new Arc2D.Double(currentPoint.getX() - displaceXY,
					     currentPoint.getY() - displaceXY,
					     arcWidthHeight + displaceWH,
					     arcWidthHeight + displaceWH,
					     usedAngle, 
					     arcAngle,
					     Arc2D.PIE);
		usedAngle += arcAngle;
		try {
		    // mapColor fails with an NPE on an entity without a type. Such an entry is logged and
		    // gets no arc, so it cannot be clicked or hovered.
		    arcList.add(new Arcs(arc, mapColor(entry.entity), entry));
		}
		catch (NullPointerException npe) {
		    log.info("Arc: "+arc+" ::: Entity: "+entry.entity+" ::: Entry: "+entry);
		}		
	    }
	    
	    // second pass: descend into the children of each arc
	    usedAngle = startPoint;
	    for (Iterator iter = subList.iterator(); iter.hasNext(); ) {
		
		Double arcAngle;
		ListStruct entry = (ListStruct)iter.next();
		if (level != 1) {
		    arcAngle = angle*entry.percentOfParentWeight;
		}
		else {
		    arcAngle = angle;
		}
		
		if (entry.subList != null) {
		    calcArc(entry.subList, level+1, usedAngle, arcAngle, currentPoint);
		}
		usedAngle += arcAngle;
	    }
	}	

	/**
	 * Gets the sublist with new root.
	 *
	 * @param subList the sub list
	 * @param rootElement the root element
	 * @return the sublist with new root
	 */
	private ListStruct getSublistWithNewRoot(List subList, Entity rootElement) {
	    
	    ListStruct result = null;
	    for (Iterator iter = subList.iterator(); iter.hasNext(); ) {
		ListStruct element = (ListStruct)iter.next();
		// Compares identity, not equals, so the clicked entity instance must come from this same
		// structure.
		if (element.entity == rootElement) {
		    result = element;
		    break;
		}
		if (element.subList != null) {
		    result = getSublistWithNewRoot(element.subList, rootElement);
		    if (result != null) {
			break;
		    }
		}
	    }	    
	    return result;
	}
	
	/**
	 * Map color.
	 *
	 * @param entity the entity
	 * @return the color
	 */
	private Color mapColor(Entity entity) {
		// Types other than the four listed get a null colour.
		Color color = null;	

		if(entity.getType().getType().equals("Part")) {
			return new Color(190,0,0);
		} else if(entity.getType().getType().equals("SFPart")) {
			return new Color(220,220,0);
		} else if(entity.getType().getType().equals("Material")) {
			return new Color(0,190,0);
		} else if(entity.getType().getType().equals("Substance")) {
			return new Color(0,0,190);
		}
		return color;
	}
	
	/**
	 * Gets the center point.
	 *
	 * @return the center point
	 */
	private Point getCenterPoint() {
		Point p = new Point();
				
		// The center is half the inner width and height, measured from the origin, not shifted by
		// the left or top border.
		p.x = (getWidth() - borderOffsetLeft - borderOffsetRight)/2;		
		p.y = (getHeight() - borderOffsetTop - borderOffsetBottom)/2;		
		return p;
	}
	
	/**
	 * The Class Arcs.
	 */
	private static class Arcs {
		
		/** Hold Arc. */
		public Arc2D arc;
		
		/** Hold Color of Arc. */
		public Color colour;
		
		/** The structure element. */
		public ListStruct structElement;
		
		/**
		 * Instantiates a new arcs.
		 *
		 * @param arc the arc
		 * @param col the col
		 * @param structElement the structure element
		 */
		public Arcs(Arc2D arc, Color col, ListStruct structElement) {
			this.arc = arc;
			this.colour = col;
			this.structElement = structElement;
		}
	}
	
	/**
	 * Hold Entities in an list.
	 */
	public static class ListStruct {
		
		/** The entity. */
		public Entity entity;
		
		/** The weight. */
		public Double weight;
		
		/** The relation. */
		public Entity relation;
		
		/** Percent of weight of parent */
		public Double percentOfParentWeight;
		
		/** Hold list of entities. */
		public List<ListStruct> subList;
		
		/**
		 * Instantiates a new list struct.
		 *
		 * @param ent the ent
		 * @param relation the relation
		 */
		public ListStruct(Entity ent, Entity relation) {			
			this.entity = ent;
			this.relation = relation;
			
			this.weight = null;
		}		
	}
}
