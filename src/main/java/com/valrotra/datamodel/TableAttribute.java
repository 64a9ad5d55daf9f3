/*
 * Holds a table of rows, each a list of cell objects, under a fixed array of column names, and
 * gives typed and string access to single cells or whole rows. Cells are read through Attribute
 * wrappers, except that getStringAt reads a ValidValueObject's value directly. setAt grows the
 * table by appending rows pre-filled with one null per column. Because of that padding, the column
 * count should be set before rows are created through setAt. The column names and row lists are
 * the shared state that every accessor, equals and hashCode depend on.
 */
package com.valrotra.datamodel;

import com.google.gson.FieldNamingPolicy;
import com.valrotra.datamodel.restful.gson.GsonNamingPolicy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@GsonNamingPolicy(FieldNamingPolicy.IDENTITY)
public class TableAttribute implements Serializable {
	private static final long serialVersionUID = 7275422082263579008L;

	/**
	 * Outer list is rows, inner list is the cells of one row by column index; a row may be shorter
	 * than the column count.
	 */
	private List<List<Object>> rows;
	/**
	 * Defines the column count; the no-arg constructor leaves it empty, so setAt rows are created
	 * with no cells.
	 */
	private String[] columnNames;
	
	public TableAttribute(){
		this.rows = new ArrayList<>();
		this.columnNames = new String[]{};
	}
	public TableAttribute(String[] columnNames){
		this.rows = new ArrayList<>();
		this.columnNames = columnNames;
	}

	public void addRow(List<?> row) {
		// The row is stored as given, not copied, so later changes to the caller's list show up in
		// this table.
		this.rows.add((List<Object>)row);
	}
	
	public Attribute getAt(int column, int row) {
		// Only upper bounds are checked here; a negative index still fails inside List.get.
		if (row >= rows.size()) throw new ArrayIndexOutOfBoundsException(row);
		List<?> rowList = rows.get(row);
		// The column must lie within the header even if the row holds more cells.
		if (column >= columnNames.length) throw new ArrayIndexOutOfBoundsException(column);
    	// Example: with 3 columns and a row of 2 cells, getAt(2,0) returns null while getAt(3,0)
    	// throws.
    	if (column >= rowList.size()) return null; //we are fine, we have this column defined, but nothing has been set into this cell, return null
		return new Attribute(rowList.get(column));
	}
	
    public String getStringAt(int column, int row) {
        if (row >= rows.size()) throw new ArrayIndexOutOfBoundsException(row);
        List<?> rowList = rows.get(row);
        if (column >= columnNames.length) throw new ArrayIndexOutOfBoundsException(column);
        if (column >= rowList.size()) return null; //we are fine, we have this column defined, but nothing has been set into this cell, return null
        Object o = rowList.get(column);
        // For a ValidValueObject the raw value is concatenated into a string, so a null value
        // gives the text "null" rather than null.
        if(o instanceof ValidValueObject){
        	return "" + ((ValidValueObject)o).getValue();
        }else{
        	return new Attribute(o).getStringValue();
        }
    }
    public <T> void setAt(int col, int row, T value){
		// Example: with one row, setAt(0,3,v) appends rows 1, 2 and 3 before writing, each padded
		// to the column count.
		while(rows.size() <= row){
			this.rows.add((List<Object>)createEmptyRow());
		}
		List<Object> getRow = this.rows.get(row);
		// List.set only replaces an existing slot, so col must be below the row's current size.
		getRow.set(col, value);
    }
    private ArrayList<Object> createEmptyRow() {
    	// One null per column makes every column index settable on a new row.
    	ArrayList<Object> l = new ArrayList<Object>(getColumnCount());
    	for(int i = 0; i<getColumnCount(); i++){
    		l.add(null);
    	}
		return l;
	}
    public List<Attribute> getRow(int index) {
        List<Attribute> result = new ArrayList<Attribute>();
        // Wraps every cell present in the row, so the result is as long as the stored row, not the
        // header.
        for(Object o : rows.get(index)) {
            result.add(new Attribute(o));
        }
    	return result;
    }
    public <T> List<T> getRow(int index, Class<T> elementType) {
    	List<T> result = new ArrayList<T>();
        for(Object o : rows.get(index)) {
            // Each cell is converted to the requested type through Attribute's shared marshaller.
            result.add(new Attribute(o).getValueUsingSharedMarshaller(elementType));
        }
    	return result;
    }
    public void removeRow(int index) {
    	this.rows.remove(index);
    }

	public int getRowCount() {
		// A null rows list, possible after setRows(null), counts as an empty table.
		if(rows == null) return 0;
		return rows.size();
	}

	public int getColumnCount() {
		if(columnNames == null) return 0;
		return columnNames.length;
	}

	public String[] getHeader() {
		return columnNames;
	}
	
	
	public String[][] asStringArray() {
		// Shaped rows by header width; a null cell is written as an empty string.
		String[][] data = new String[getRowCount()][getColumnCount()];
		for(int i = 0; i < rows.size(); i++){
			List<?> list = rows.get(i);
			int j = 0;
			for(int k = 0; k < getColumnCount(); k++){
				Object o = list.get(k);
				data[i][j] = o == null ? "" : o.toString();
				j++;
			}
		}
		return data;
	}

	public TableAttribute cloneTable(){
		// Header array and each row list are copied, but the cell objects themselves are shared
		// with the original.
		TableAttribute newOne = new TableAttribute(this.getHeader().clone());
		for(List<?> list : rows){
			newOne.addRow(new ArrayList<>(list));
		}
		return newOne;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this ==o) return true;
		if ( !(o instanceof TableAttribute) )	return false;
		TableAttribute tableAttribute = (TableAttribute)o;
		
		// Tables are equal only when headers match element by element and rows are equal in order
		// and content.
		if (!Arrays.equals( this.columnNames, tableAttribute.columnNames)) return false; 
		
		return this.rows.equals(tableAttribute.rows);
		
	}

	@Override
	public int hashCode() {
		// Combines the same two parts equals compares, so equal tables give equal hashes.
		return 31 * Arrays.hashCode(this.columnNames) + (this.rows == null ? 0 : this.rows.hashCode());
	}

  
   @SuppressWarnings("rawtypes")
   public void clearFields() {
        // Nulls every cell within the header width while keeping the row count and the row lists.
        for (int col = 0; col < getColumnCount(); col++) {
            for (int row = 0; row < getRowCount(); row++) {
            	this.setAt(col, row, null);
            }
        }
    }

	public void setRows(ArrayList<List<Object>> rows) {
		this.rows = rows;
	}

	public List<List<Attribute>> getRows() {
		List<List<Attribute>> result = new ArrayList<>();
		for (int i = 0; i < getRowCount(); i++) {
			result.add(getRow(i));
		}
		return result;
	}
	
    public String[] getColumnNames()
    {
        return columnNames;
    }

    public void setColumnNames(String[] header)
    {
        this.columnNames = header;
    }
    
    @Override
    public String toString() {
    	StringBuilder result = new StringBuilder()
    			.append("TableAttribute(").append(Arrays.asList(columnNames != null ? columnNames : new String[0])).append("):[");
    	// Each row is printed in parentheses after the header list; a null header prints as an
    	// empty list.
    	for(List<Object> list : rows) {
    		result.append("(").append(list.toString()).append(")");
    	}
    	result.append("]");
    	return result.toString();
    }

}
