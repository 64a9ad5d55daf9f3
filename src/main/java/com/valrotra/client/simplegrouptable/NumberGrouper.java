/*
 * Groups rows by a numeric attribute, making one list per distinct value; rows whose attribute is
 * missing, has no value or is not a Number all go under -1.
 */
package com.valrotra.client.simplegrouptable;

import com.valrotra.client.simpletree.RowWrapper;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.ValidValueObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class NumberGrouper implements IGrouper {

	@Override
	public Map<ValidValueObject, List<RowWrapper>> groupRows(AttributeKey group,
			List<RowWrapper> toGroup) {
		Map<ValidValueObject, List<RowWrapper>> sortedWrapper = new HashMap<ValidValueObject, List<RowWrapper>>();
		
		
		for (RowWrapper wrapper : toGroup) {
			Attribute current = wrapper.getTreeNode().getEntityHandle().getAttribute(group);
			if(current == null || !current.hasValue()) {
				insertRow(wrapper,-1,sortedWrapper);
				continue;	
			}
			if(current.getValue() instanceof Number) {
				Number value = (Number) current.getValue();
				insertRow(wrapper, value, sortedWrapper);
			} else {
				insertRow(wrapper,-1,sortedWrapper);
			}
		}
		return sortedWrapper;
	}

	public void insertRow(RowWrapper wrapper, Number value,
			Map<ValidValueObject, List<RowWrapper>> sortedWrapper) {
		// The key's text is the number's string form, and its comparable comes from
		// ValidValueObject.paddedNumber; the instanceof check fails only for null.
		ValidValueObject v = new ValidValueObject(""+value, value);
		if(value instanceof Number)
			v = v.withCompareable(ValidValueObject.paddedNumber(value));
		// Rows whose keys are equal under ValidValueObject equality share one list, kept in input
		// order.
		if (!sortedWrapper.containsKey(v)) {
			sortedWrapper.put(v, new ArrayList<RowWrapper>());
		}
		sortedWrapper.get(v).add(wrapper);
	}

}
