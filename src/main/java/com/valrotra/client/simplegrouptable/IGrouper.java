/*
 * Splits rows into lists keyed by each row's group value for one attribute, as
 * GroupingProvider.groupRow needs for each grouping level.
 */
package com.valrotra.client.simplegrouptable;

import com.valrotra.client.simpletree.RowWrapper;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.ValidValueObject;

import java.util.List;
import java.util.Map;

public interface IGrouper {
	@SuppressWarnings("rawtypes")
	public Map<ValidValueObject, List<RowWrapper>> groupRows(AttributeKey group,List<RowWrapper> toGroup);
}
