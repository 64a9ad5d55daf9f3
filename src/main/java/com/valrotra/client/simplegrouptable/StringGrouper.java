package com.valrotra.client.simplegrouptable;

import com.valrotra.client.simpletree.RowWrapper;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.ValidValueObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups rows by the attribute's value; the map key is the ValidValueObject built from that value.
 */
public class StringGrouper implements IGrouper
{

	@Override
	/**
	 * Return a Map, that associates each value of the given attribute to a list of RowWrapper elements;
	 * rows without a value are grouped under "-"
	 * @param group the key of the attribute to group by
	 * @param toGroup the list of RowWrapper, that should be grouped
	 */
	public Map<ValidValueObject,List<RowWrapper>> groupRows(AttributeKey group,List<RowWrapper> toGroup)
	{
		// HashMap gives no group order; whoever uses the result must sort the groups if order
		// matters.
		Map<ValidValueObject,List<RowWrapper>> sortedWrapper = new HashMap<>();
    	for(RowWrapper wrapper : toGroup)
    	{
    		Attribute current = wrapper.getTreeNode().getEntityHandle().getAttribute(group);
    		// A missing attribute and an attribute without a value both fall into the same "-"
    		// group.
    		if(current != null && current.hasValue())
    			insertRow(wrapper, new ValidValueObject(current.getStringValue(),current.getValue(),null,current.getImage(),current.getComparable()), sortedWrapper);
    		else
    			insertRow(wrapper, new ValidValueObject("-","-"), sortedWrapper);
    	}
		return sortedWrapper;
	}

	public void insertRow(RowWrapper wrapper, ValidValueObject value, Map<ValidValueObject,List<RowWrapper>> sortedWrapper)
	{
		// Relies on ValidValueObject equality and hashing to merge rows with equal values into one
		// list.
		if(!sortedWrapper.containsKey(value))
			sortedWrapper.put(value, new ArrayList<>());
		List<RowWrapper> toInsert = sortedWrapper.get(value);
		toInsert.add(wrapper);
	}

}
