/*
 * Wire form of a TableAttribute: column names plus a grid of RAttribute cells indexed
 * [row][column]. marshal walks the table row by row and wraps each cell value in an RAttribute
 * keyed by its column name. unmarshal copies the cell values back. TableAttribute's getAt and
 * setAt take the column first and the row second, the opposite of the array order.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.TableAttribute;

public class RTableAttribute implements IRUnmarshallable {
	
	String _t = "TableAttribute";
	private String[] columnNames;
	private RAttribute[][] tableData; //row,column
	public void setColumnNames(String[] columnNames) {
		this.columnNames = columnNames;
	}
	public String[] getColumnNames() {
		return columnNames;
	}
	public void setTableData(RAttribute[][] tableData) {
		this.tableData = tableData;
	}
	public RAttribute[][] getTableData() {
		return tableData;
	}
	@Override
	public TableAttribute unmarshal() {
		TableAttribute att = new TableAttribute(columnNames);
		// A null grid gives a table with column names only. Each row is walked to its own length.
		if(tableData!=null){
			for(int r = 0; r<tableData.length;r++){
				for(int c = 0; c<tableData[r].length; c++){
					att.setAt(c,r,tableData[r][c].getValue());
				}
			}
		}
		return att;
	}


	public static Object marshal(TableAttribute inTableAttribute) {
		RTableAttribute tableAttribute = new RTableAttribute();
		tableAttribute.setColumnNames(inTableAttribute.getColumnNames());
		RAttribute[][] data = new RAttribute[inTableAttribute.getRowCount()][inTableAttribute.getColumnCount()];
		for(int r = 0; r< inTableAttribute.getRowCount(); r++){
			for(int c = 0; c<inTableAttribute.getColumnCount(); c++){
				// The indices are swapped between the two APIs. For example, data[1][0] comes from
				// getAt(0,1), which is row 1, column 0.
				data[r][c] = new RAttribute(AttributeKey.getInstance(inTableAttribute.getColumnNames()[c],""), inTableAttribute.getAt(c,r).getValue(), true);
			}
		}
		tableAttribute.setTableData(data);
		return tableAttribute;
		
	}

}
