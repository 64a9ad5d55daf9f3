package com.valrotra.client.simplegrouptable;

import com.valrotra.client.gui.dialog.AttributeValueConverter;
import com.valrotra.client.simpletree.RowWrapper;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.ValidValueObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups rows by a boolean attribute into a "true" and a "false" group; rows without a boolean
 * value are grouped under "-", like the string grouper does.
 */
@SuppressWarnings("rawtypes")
public class BooleanGrouper implements IGrouper {

	@Override
	public Map<ValidValueObject, List<RowWrapper>> groupRows(AttributeKey group, List<RowWrapper> toGroup) {
		// A HashMap keeps no group order; the sort key of each group's key gives the order. Each
		// row builds a new key, so rows share a list only when their keys are equal.
		Map<ValidValueObject, List<RowWrapper>> sortedWrapper = new HashMap<ValidValueObject, List<RowWrapper>>();
		for (RowWrapper wrapper : toGroup) {
			Attribute current = wrapper.getTreeNode().getEntityHandle().getAttribute(group);
			ValidValueObject key;
			// A missing attribute, a missing value or a non-Boolean value all go to "-".
			if (current != null && current.hasValue() && current.getValue() instanceof Boolean) {
				Boolean value = (Boolean) current.getValue();
				// false sorts before true
				key = new ValidValueObject<Boolean>(AttributeValueConverter.convertValueToString(value), value, null,
						null, value.booleanValue() ? "1" : "0");
			} else {
				key = new ValidValueObject<String>("-", "-");
			}
			if (!sortedWrapper.containsKey(key)) {
				sortedWrapper.put(key, new ArrayList<RowWrapper>());
			}
			sortedWrapper.get(key).add(wrapper);
		}
		return sortedWrapper;
	}
}
