/*
 * Holds string constants that other code uses as names, each a fixed literal with no logic. Two
 * pairs carry identical text, RENDERER with RENDERER_ELEMENT and DATATYPE with DATATYPE_ELEMENT,
 * so a string compared against either member of a pair gives the same result.
 */
package com.valrotra.client.statisticsanalytics;

public class VisualizationConstants
{
	public static final String VISUALATTRIBUTE_ELEMENT = "visualattribute";
	public static final String DATATYPE_ELEMENT = "datatype";
	public static final String OPTIONAL = "optional";
	public static final String MULTIPLE = "multiple";
	public static final String FILTER_ELEMENT = "filter";
	public static final String MAPPER_ELEMENT = "mapper";
	public static final String MAPPING_ELEMENT = "mapping";
	public static final String RENDERER = "renderer";
	public static final String DATASOURCE_ELEMENT = "datasource";
	public static final String SUBCLASSES = "subclasses";
	public static final String DATATYPE = "datatype";
	public static final String VISUALIZATIONS_ELEMENT = "visualizations";
	public static final String VISUALIZATION_ELEMENT = "visualization";
	public static final String DEFAULTMAPPER = "defaultmapper";
	public static final String SOURCE = "source";
	public static final String TARGET = "target";
	public static final String INPUT_PARAMETER = "input";
	public static final String OUTPUT_PARAMETER = "output";
	public static final String CUSTOM_ELEMENT = "custom";
	public static final String RENDERER_ELEMENT = "renderer";

}
