/*
 * Tree node behind each group header row: it wraps a new empty Entity with null key and type and
 * carries the group's displayed value, which getText returns.
 */
package com.valrotra.client.simplegrouptable;

import com.valrotra.client.gui.treetable.EntityTreeNode;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.ValidValueObject;

public class PlaceholderTreeNode extends EntityTreeNode {

	
	private ValidValueObject text;
	public PlaceholderTreeNode(ValidValueObject text) {
		super(new EntityHandle(new Entity()),null,AttributeKey.NULL_KEY,"","", EntityType.NULL_TYPE);
		this.text = text;
	}

	public ValidValueObject getText() {
		return text;
	}
	
	
}
