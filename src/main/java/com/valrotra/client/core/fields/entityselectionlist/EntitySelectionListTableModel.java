/*
 * Keeps the ordered list of selected values for a four-column table (type, displayed text, remove
 * icon, link icon) and exposes the same list as a ListModel. Adding skips values already present
 * by equals. Each value's member type sits in an identity map, and values lacking an entry fall
 * back to the first configured type. Every table insert, delete or change event it fires is
 * repeated to the ListDataListeners, and list reads return each value with its type name set under
 * the MEMBER_TYPE property.
 */
package com.valrotra.client.core.fields.entityselectionlist;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.kernel.Command;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.tools.ResourceLoader;

import java.awt.Font;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.ListModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
public class EntitySelectionListTableModel extends AbstractTableModel implements ListModel
{
	/**
	 * ListDataListeners are kept here, apart from the table listeners held by AbstractTableModel.
	 */
	private EventListenerList eventListenerList = new EventListenerList();
	
	private ArrayList<ValidValueObject> values = new ArrayList<ValidValueObject>();
	
	private ImageIcon removeIcon;
	
	/**
	 * Order matters: the first entry is the default type for values without one.
	 */
	private List<EntitySelectionListMemberType> memberTypes = new ArrayList<EntitySelectionListMemberType>(0);
	/**
	 * Keyed by object identity, not equals, so only the exact instance stored gets its type back.
	 */
	private IdentityHashMap<ValidValueObject, EntitySelectionListMemberType> vvoTypes = new IdentityHashMap<ValidValueObject, EntitySelectionListMemberType>(0);
	
	private boolean editable = true;
	private boolean linkButtonEnabled;
	private AttributeKey fieldKey;
	private ImageIcon linkIcon;
	
	public EntitySelectionListTableModel(String removeButtonIcon, String linkButtonIcon, boolean linkButtonEnabled, AttributeKey fieldKey, Font baseFont, boolean darkTheme)
	{
		this.linkButtonEnabled = linkButtonEnabled;
		this.fieldKey = fieldKey;
		removeIcon = ResourceLoader.getInstance().loadImageIcon(removeButtonIcon, baseFont, darkTheme);
		linkIcon = ResourceLoader.getInstance().loadImageIcon(linkButtonIcon, baseFont, darkTheme);
	}
	
	public void setEditable(boolean enable)
	{
		editable = enable;
	}
	
	public void setMemberTypes(List<EntitySelectionListMemberType> memberTypes)
	{
		assert(memberTypes != null) : "memberTypes can't be null";
		this.memberTypes = new ArrayList<EntitySelectionListMemberType>(memberTypes);
		// Existing per-value types are dropped, so all rows fall back to the first new type.
		vvoTypes = new IdentityHashMap<ValidValueObject, EntitySelectionListMemberType>();
	}
	
	public EntitySelectionListMemberType getMemberType(ValidValueObject vvo){
		if(memberTypes.isEmpty()){
			return null;
		}
		
		// Example: with types A and B and no entry for the value, the result is A.
		return vvoTypes.get(vvo) != null ? vvoTypes.get(vvo) : memberTypes.get(0);
	}
	
	public void setMemberType(ValidValueObject vvo, EntitySelectionListMemberType type){
		// The membership check uses equals, while the type is stored under the given instance.
		int i = values.indexOf(vvo);
		if(i < 0){
			return;
		}
		vvoTypes.put(vvo, type);
		fireTableDataChanged();
	}
	
	public List<EntitySelectionListMemberType> getMemberTypes(){
		return new ArrayList<EntitySelectionListMemberType>(memberTypes);
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// The type column needs at least two types and the editable flag, the remove column
		// follows the flag, and the text and link columns always report editable.
		if(columnIndex == 0 && memberTypes.size() > 1) {
			return editable;
		}else if(columnIndex == 2) {
			return editable;
		}
		else if(columnIndex == 1) {
			return true;
		}else if(columnIndex == 3) {
			return true;
		}
		return false;
	}
	
	public void addValidValue(ValidValueObject value){
		addValidValues(new ValidValueObject[]{value});
	}
	
	public void addValidValues(ValidValueObject[] values){
		if(values.length == 0) return;
		int i = this.values.size();
		for(int j = 0; j < values.length; j++){
			ValidValueObject vvo = values[j];
			// Checked against the growing list, so a duplicate later in the same batch is skipped
			// too.
			if(this.values.contains(vvo)) continue;
			
			this.values.add(vvo);
			
			// A missing or unknown type name leaves no entry, so the default type applies.
			String typeName = vvo.getProperty(EntitySelectionListMemberType.TYPE);
			for(EntitySelectionListMemberType type : memberTypes){
				if(type.getName().equals(typeName)){
					vvoTypes.put(vvo, type);
				}
			}
		}
		// Example: 3 rows before and 2 added gives an insert of rows 3 to 4. If every value was a
		// duplicate, no insert is reported.
		int n = this.values.size() - 1;
		if(n >= i) fireTableRowsInserted(i, n);
	}
	
	private void setMemberType(ValidValueObject vvo, String typeName){
		assert(vvo != null) : "ValidValueObject can't be null";
			
		// A null name changes nothing; otherwise each type with that name is applied through the
		// public setter.
		if(typeName == null) return;
		for(EntitySelectionListMemberType type : memberTypes){
			if(type.getName().equals(typeName)){
				setMemberType(vvo, type);
			}
		}
	}
	
	public void remove(ValidValueObject vvo){
		int i = values.indexOf(vvo);
		if(i >= 0){	
			remove(i);
		}
	}
	
	/**
	 * Throws for an index out of range; the delete is forwarded to the list listeners as well.
	 */
	public void remove(int rowIndex){
		values.remove(rowIndex);
		fireTableRowsDeleted(rowIndex, rowIndex);
	}

	@Override
	public int getColumnCount() {
		return 4;
	}

	@Override
	public int getRowCount() {
		return values.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Rows past the end read as null instead of throwing.
		if(values.size() <= rowIndex) return null;
		
		switch(columnIndex){
		case 0:
			EntitySelectionListMemberType type = getMemberType(values.get(rowIndex));
			if(type != null) return type;
			// Reached only when no member types are set.
			return EntitySelectionListMemberType.Dummy;
		case 1:
			return values.get(rowIndex).getDisplayedValue();
		case 2:
			// The remove icon is hidden while the model is not editable.
			if(!editable) {
				return null;
			}
			return removeIcon;
			
		case 3:
			// The link icon needs a client ID value, the link button enabled, a link browser
			// configuration for the ID's type and at least one link command; this lookup runs on
			// each read of the cell.
			if(values.get(rowIndex).getValue() instanceof ClientIDAttribute) {
				ClientIDAttribute id = (ClientIDAttribute)values.get(rowIndex).getValue();
				if(!linkButtonEnabled) {
					return null;
				}
				
				BrowserConfig config = Application.instance().getTypeConfigurationLoader().getBrowserConfig(id.getType(), "*", "link");
				if(config == null) {
					return null;
				}
				
				Command[] commands = config.getOnLinkClick(Application.instance().getCurrentPerspectiveName(), fieldKey, values.get(rowIndex).getDisplayedValue());
				if(commands.length == 0) return null;
				
				return linkIcon;
			}
			
			return null;
		default:
			return null;
		}
		
	}
	
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		if(columnIndex == 0){
			// Only the type column accepts edits; the value must be a member type or the cast
			// throws.
			setMemberType(values.get(rowIndex), (EntitySelectionListMemberType)value);
		}
    }
	
	public void removeAllElements(){
		values.clear();
		// The type map is cleared with the values, so re-added values start with their property
		// type or the default.
		vvoTypes.clear();
		fireTableDataChanged();
	}

	@Override
	public int getSize() {
		return values.size();
	}


	@Override
	public ValidValueObject getElementAt(int index) {
		if(values.size() <= index) return null;
		ValidValueObject vvo = values.get(index);
		// Returns the value with its resolved type name set; getRowValue gives the raw stored
		// value.
		return fillMemberType(vvo);
	}
	
	public List<ValidValueObject> getElements(){
		List<ValidValueObject> result = new ArrayList<ValidValueObject>(values);
		return fillMemberTypes(result);
	}
	
	private List<ValidValueObject> fillMemberTypes(List<ValidValueObject> in){
		List<ValidValueObject> results = new ArrayList<ValidValueObject>();
		for(ValidValueObject vvo : in){
			results.add(fillMemberType(vvo));
		}
		return results;
	}
	
	private ValidValueObject fillMemberType(ValidValueObject vvo){
		
		EntitySelectionListMemberType type = getMemberType(vvo);
		if(type != null){
			String typeKey = EntitySelectionListMemberType.TYPE;
			String typeValue = getMemberType(vvo).getName();
			return vvo.withProperty(typeKey, typeValue);
		}else{
			return vvo;
		}
	}

	@Override
	public void addListDataListener(ListDataListener l) {
		eventListenerList.add(ListDataListener.class, l);
	}

	@Override
	public void removeListDataListener(ListDataListener l) {
		eventListenerList.remove(ListDataListener.class, l);
	}
	
	@Override
	public void fireTableRowsInserted(int firstRow, int lastRow) {
		super.fireTableRowsInserted(firstRow, lastRow);
		
		for(ListDataListener listener : eventListenerList.getListeners(ListDataListener.class)){
			listener.intervalAdded(new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, firstRow, lastRow));
		}
	}
	
	@Override
	public void fireTableRowsDeleted(int firstRow, int lastRow) {
		super.fireTableRowsDeleted(firstRow, lastRow);
		
		for(ListDataListener listener : eventListenerList.getListeners(ListDataListener.class)){
			listener.intervalRemoved(new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, firstRow, lastRow));
		}
	}

	@Override
	public void fireTableDataChanged() {	
		super.fireTableDataChanged();
		
		for(ListDataListener listener : eventListenerList.getListeners(ListDataListener.class)){
			// A whole-data change is reported to list listeners with the interval 0 to 0.
			listener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, 0));
		}
	}


	public ValidValueObject getRowValue(int rowIndex){
		if(values.size() <= rowIndex) return null;
		return values.get(rowIndex);
	}
}
