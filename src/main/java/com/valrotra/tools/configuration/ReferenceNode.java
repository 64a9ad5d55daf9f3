/*
 * Abstract configuration node that reads its value, children and attributes through another node,
 * and keeps its own attribute map layered on top. An attribute read checks the local map first and
 * then falls back to the referenced node. Attribute names are merged, with the referenced names
 * first. Structural changes throw: adding children, setting the value, positioning attributes, and
 * changing the origin. setAttribute stores a local override only when it differs from the
 * referenced value. Subclasses supply their own children and how those are copied, and getChildAt
 * numbers the referenced children before the own ones.
 */
package com.valrotra.tools.configuration;

import com.valrotra.tools.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for nodes that reference another node, as used by the
 * repository concept. Values and children come from the referenced node.
 * Attributes may be set locally; a local attribute takes precedence over
 * the attribute of the referenced node with the same name.
 * Many modifying operations are not supported and throw a
 * {@link NotSupportedInReferenceNodeException}.
 */
public abstract class ReferenceNode extends AbstractCfgNode {
	private static final long serialVersionUID = -6740305961598958827L;
	/**
	 * Node this one delegates to; it is set by the constructor through setReferencedNode. Most
	 * methods dereference it directly, so it must be non-null before any read.
	 */
	private CfgNode ref;


	/**
	 * Assigns meta and origin to the inherited fields directly, because setOrigin in this class
	 * throws for any origin that differs from the current one.
	 */
	public ReferenceNode(String key, CfgNode parent, CfgNode ref, String origin,
			MetaNode meta) {
		super(key, parent);
		setReferencedNode(ref);
		this.meta = meta;
		this.origin = origin;
	}


	protected void setReferencedNode(CfgNode ref) {
		this.ref = ref;
	}


	public CfgNode getReferencedNode() {
		return ref;
	}
	
	protected abstract void ensureChildrenExists();
	protected abstract boolean containsChildLocally(CfgNode child);
	protected abstract void copyAdditionalChildren(CfgNode target,
			boolean removeReferences);
	
	/**
	 * True only for attributes held in this node's own map, not for those reached through the
	 * referenced node; a null map means nothing is local.
	 */
	protected boolean containsAttributeLocally(String attribute) {
		return this.attributes != null &&
				this.attributes.containsKey(attribute);
	}
	
	/**
	 * Null-tolerant equality: two nulls are equal, a single null is never equal to anything, and
	 * otherwise equals decides.
	 */
	private static boolean isSame(Object o1, Object o2) {
		if (o1 == o2) {
			return true;
		}
		if (o1 == null) {
			return false;
		}
		if (o2 == null) {
			return false;
		}
		return o1.equals(o2);
	}
	
	
	/**
	 * A fresh instance can only be made while references are being removed; the referenced node
	 * then creates one of its own type, so the result is no longer a reference.
	 */
	@Override
	protected CfgNode newInstance(CfgNode parent, boolean removeReferences) {
		if (removeReferences) {
			return ((AbstractCfgNode) getReferencedNode())
					.newInstance(parent, true);
		}
		throw new CfgRuntimeException(this, "Not available");
	}
	

	@Override
	protected CfgNode newInstance(String key, boolean removeReferences) {
		if (removeReferences) {
			return ((AbstractCfgNode) getReferencedNode())
					.newInstance(key, true);
		}
		throw new CfgRuntimeException(this, "Not available");
	}
	
	
	/**
	 * When copying into another ReferenceNode, this copies the local attributes, origin, value and
	 * a copy of meta field by field, and the subclass copies its own children; any other target
	 * type gets the superclass copy.
	 */
	@Override
	protected void copyInternals(CfgNode target, boolean removeReferences) {
		if (target instanceof ReferenceNode) {
			ReferenceNode targetNode = (ReferenceNode) target;
			// Uses the superclass list of names rather than the merged override below, so only
			// this node's own attributes are carried into the target.
			Collection<String> attributeNames = super.getAttributeNames();
			if (attributeNames != null) {
				for (Object attributeName : attributeNames) {
					String name = (String) attributeName;
					// Goes through the target's setAttribute, so a value equal to the target's
					// referenced attribute is dropped there instead of stored.
					target.setAttribute(name, getAttribute(name), false);
				}
			}
			if (this.origin != null) {
				targetNode.origin = this.origin;
			}
			if (this.value != null) {
				targetNode.value = this.value;
			}
			if (this.meta != null) {
				// Meta is copied with the target as its parent rather than shared between the two
				// nodes.
				targetNode.meta = (MetaNode) getMeta().copy(target);
			}
			copyAdditionalChildren(target, removeReferences);
		} else {
			super.copyInternals(target, removeReferences);
		}
	}
	

	@Override
	public String toString() {
		return super.toString() + " ==> " + ref;
	}
	
	@Override
	protected String attributesToString() {
		// Renders the merged attribute names, reusing one buffer that is reset for each attribute;
		// a local a=1 shows as *a="1", an inherited one without the star.
		return StringUtils.getReadableList(getAttributeNames(), ", ",
				new StringUtils.Formatter<String>() {
			private final StringBuffer buffer = new StringBuffer();
			@Override
			public String toString(String attribute) {
				buffer.setLength(0);
				// locally set attributes are marked with a leading '*'
				if (ReferenceNode.this.containsAttributeLocally(attribute)) {
					buffer.append("*");
				}
				buffer.append(attribute);
				buffer.append("=\"");
				buffer.append(ReferenceNode.this.getAttribute(attribute));
				buffer.append("\"");
				return buffer.toString();
			}
		});
	}


	/**
	 * Children cannot be added through a reference, whatever the position.
	 */
	@Override
	public void addChild(CfgNode child, int position) {
		throw new NotSupportedInReferenceNodeException(this,
				"trying to add child " + child + " at position " + position);
	}


	@Override
	public void setValue(String value) {
		throw new NotSupportedInReferenceNodeException(this,
				"trying to set value to " + value);
	}


	@Override
	public String getValue() {
		// Always answers from the referenced node; the inherited value field is not consulted
		// here.
		return getReferencedNode().getValue();
	}


	@Override
	public void setAttribute(String attribute, String value, int position) {
		throw new NotSupportedInReferenceNodeException(this,
				"trying to set attribute " + attribute + " to " + value +
				" at position " + position);
	}


	@Override
	public String getAttribute(String attribute, String defaultValue) {
		// A local attribute wins; otherwise the referenced node decides, including whether the
		// default is returned.
		if (super.hasAttribute(attribute)) {
			return super.getAttribute(attribute);
		}
		return getReferencedNode().getAttribute(attribute, defaultValue);
	}
	

	@Override
	public void setAttributeOrigin(String attribute, CfgNode node) {
		// The origin is recorded wherever the attribute actually lives, so for an inherited
		// attribute this modifies the referenced node.
		if (containsAttributeLocally(attribute)) {
			super.setAttributeOrigin(attribute, node);
		}
		else {
			getReferencedNode().setAttributeOrigin(attribute, node);
		}
	}


	@Override
	public void setAttributePosition(String attribute, int position) {
		throw new NotSupportedInReferenceNodeException(this,
				"trying to set attribute " + attribute + " to position " +
				position);
	}


	@Override
	public CfgNode getChildAt(int index) {
		// Referenced children come first, then this node's own children. Example: with 3
		// referenced children, index 4 maps to own child 1.
		if (index < getReferencedNode().getChildCount()) {
			return getReferencedNode().getChildAt(index);
		}
		else {
			return getOwnChildAt(index - getReferencedNode().getChildCount());
		}
	}

	/**
	 * Linear walk over the subclass's own children; it returns null when the index is past the end
	 * or negative.
	 */
	protected CfgNode getOwnChildAt(int index) {
		Iterator<CfgNode> it = getOwnChildren().iterator();
		int i = 0;
		while (it.hasNext()) {
			CfgNode cfgNode = it.next();
			if (i == index) {
				return cfgNode;
			}
			i++;
		}
		return null;
	}


	protected abstract Collection<CfgNode> getOwnChildren();


	@Override
	public boolean hasAttribute(String attribute) {
		return getReferencedNode().hasAttribute(attribute) ||
				super.hasAttribute(attribute);
	}


	@Override
	public boolean hasAttributes() {
		return getReferencedNode().hasAttributes() || super.hasAttributes();
	}


	@Override
	public Collection<String> getAttributeNames() {
		Collection<String> refNames =
				getReferencedNode().getAttributeNames();
		Collection<String> attributeNames = super.getAttributeNames();
		if (refNames == EMPTY_ATTRIBUTE_NAMES) {
			return attributeNames;
		}
		if (attributeNames == EMPTY_ATTRIBUTE_NAMES) {
			return refNames;
		}
		ArrayList<String> names = new ArrayList<String>(refNames.size() +
				attributeNames.size());
		names.addAll(refNames);
		for (String next : attributeNames) {
			if (!names.contains(next)) {
				names.add(next);
			}
		}
		return names;
	}
	

	@Override
	public String getAttribute(String attribute) {
		if (super.hasAttribute(attribute)) {
			return super.getAttribute(attribute);
		}
		return getReferencedNode().getAttribute(attribute);
	}


	@Override
	public String getAttributeOrigin(String attribute) {
		if (containsAttributeLocally(attribute)) {
			return super.getAttributeOrigin(attribute);
		}
		else {
			return getReferencedNode().getAttributeOrigin(attribute);
		}
	}


	@Override
	public void removeAttribute(String attribute) {
		// An rid inherited from the referenced node cannot be removed.
		if ("rid".equals(attribute) && getReferencedNode().
				hasAttribute(attribute)) {
			throw new CfgRuntimeException(this, "rid may not be modified");
		}
		// A name not stored locally is removed from the referenced node itself.
		if (!containsAttributeLocally(attribute)) {
			getReferencedNode().removeAttribute(attribute);
		}
		else {
			// For a local attribute, any referenced copy is removed too, so the referenced value
			// does not resurface after the local one is gone.
			if (getReferencedNode().hasAttribute(attribute)) {
				getReferencedNode().removeAttribute(attribute);
			}
			super.removeAttribute(attribute);
		}
	}


	@Override
	public void setOrigin(String origin) {
		// Only the current origin is accepted (null matches null), as a no-op.
		if (!isSame(this.origin, origin)) {
			throw new NotSupportedInReferenceNodeException(this,
					"trying to set origin to " + origin);
		}
	}


	@Override
	public void validateAttributes(String ... allowedAttributes) {
		// Checks the merged names, so inherited attributes must be allowed too; rid is always
		// permitted.
		List<String> allowed = Arrays.asList(allowedAttributes);
		Collection<String> attributeNames = getAttributeNames();
		for (String name : attributeNames) {
			if (!allowed.contains(name) && !"rid".equals(name)) {
				throw new CfgRuntimeException(this, "Attribute '" + name +
						"' is not allowed in this node.");
			}
		}
		
	}


	@Override
	public void setAttribute(String attribute, String value) {
		setAttribute(attribute, value, true);
	}


	/**
	 * A null value first removes the attribute unless the referenced node defines it, then carries
	 * on through the checks below.
	 */
	@Override
	public void setAttribute(String attribute, String value,
			boolean checkModificationAllowed) {
		if (value == null && !getReferencedNode().hasAttribute(attribute)) {
			removeAttribute(attribute);
		}
		// rid may be stored locally only when the referenced node has no rid or the value equals
		// its rid.
		if ("rid".equals(attribute)) {
			if (getReferencedNode().hasAttribute(attribute) &&
					!isSame(value, getReferencedNode().getAttribute(attribute))) {
				throw new CfgRuntimeException(this, "rid may not be modified");
			}
			super.setAttribute(attribute, value, checkModificationAllowed);
		}
		else {
			if (value != null) {
				// A value equal to the referenced one removes any local override instead of
				// duplicating it. Example: if the referenced color is red, setting red clears the
				// local entry, and setting blue stores it locally.
				if (getReferencedNode().hasAttribute(attribute) &&
						value.equals(getReferencedNode().getAttribute(attribute))) {
					super.removeAttribute(attribute);
				}
				else {
					super.setAttribute(attribute, value, checkModificationAllowed);
				}
			}
			else {
				// A null cannot hide an attribute that the referenced node defines.
				if (getReferencedNode().hasAttribute(attribute)) {
					throw new NodeFromRepositoryMayNotBeModifiedException(this,
							"trying to set attribute " + attribute + " to null");
				}
				else {
					super.setAttribute(attribute, null, checkModificationAllowed);
				}
			}
		}
		
	}
}
