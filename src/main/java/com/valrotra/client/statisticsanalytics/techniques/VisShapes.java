package com.valrotra.client.statisticsanalytics.techniques;

import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Class to make special list-functions for shapes.
 */
public class VisShapes<T extends Shape> {
	private static Logger log = Logger.getLogger(VisShapes.class);
	
	private List<T> shapeList = new ArrayList<T>();
	private List<Integer> dataReference = new ArrayList<Integer>();
	private List<Integer> drawSequence = new ArrayList<Integer>();
	
	/**
	 * Init the draw-sequence.
	 *
	 * @param data the data
	 */
	public void initDrawSequence(List<Double> data) {
		
		for (int n = 0;n < data.size();n++) {
			drawSequence.add(Integer.valueOf(n));
		}		
	}
	
	/**
	 * Gets the shape list.
	 *
	 * @return the shape list
	 */
	public List<T> getShapeList() {
		return shapeList;
	}

	/**
	 * Gets the data reference list.
	 *
	 * @return the data reference list
	 */
	public List<Integer> getDataReferenceList() {
		return dataReference;
	}
	
	/**
	 * Gets the draw-sequence.
	 *
	 * @return the draw-sequence
	 */
	public List<Integer> getDrawSequence() {
		return drawSequence;
	}
	

	
	/**
	 * New shape list.
	 */
	public void newShapeList() {
		shapeList = new ArrayList<T>();
	}

	/**
	 * New data reference.
	 */
	public void newDataReference() {
		dataReference = new ArrayList<Integer>();
	}
	
	/**
	 * New draw-sequence.
	 *
	 */
	public void newDrawSequence() {
		drawSequence = new ArrayList<Integer>();
	}	
    
    /**
     * Move source index to destination index.
     *
     * @param source the source
     * @param destination the destination
     */
    public void move(int source, int destination) {
	
	int pos = drawSequence.get(source);
	drawSequence.remove(source);
	
	drawSequence.add(destination, pos);
    }
}
