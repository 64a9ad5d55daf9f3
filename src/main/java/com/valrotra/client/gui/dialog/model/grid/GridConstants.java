/*
 * Names of configuration attributes and parameters for grid label and field alignment, spanning,
 * growth and modifiability; as interface fields they are implicitly public, static and final.
 */
package com.valrotra.client.gui.dialog.model.grid;

public interface GridConstants 
{

	String LABEL_HORIZONTAL_ALIGNMENT = "labelHorizontalAlignment";
	String LABEL_VERTICAL_ALIGNMENT = "labelVerticalAlignment";
	String FIELD_VERTICAL_ALIGNMENT = "fieldVerticalAlignment";
	String FIELD_HORIZONTAL_ALIGNMENT = "fieldHorizontalAlignment";
	String MODIFIABLE = "modifiable";
	String SPAN_HORIZONTAL = "spanHorizontal";
	String SPAN_WEST = "spanWest";
	String SPAN_EAST = "spanEast";
	String SPAN_LABEL = "spanLabel";
	String GROW = "grow";
	String DYNAMIC_PARAMETER = "dynamic";
	String STATIC_ROWS_PARAMETER = "staticRows";
	String SPREAD_ROWS_PARAMETER = "spreadRows";
	String SPAN_GRID_PARAMETER = "spanGrid";
	
}
