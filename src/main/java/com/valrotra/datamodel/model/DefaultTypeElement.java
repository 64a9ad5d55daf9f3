/*
 * Implements one node of a type tree: it holds its direct subtypes, a link to its supertype and
 * its own attributes, and lazily builds two caches, one of all descendants and one of all
 * attributes including inherited ones. addSubElement links parent and child both ways and then
 * pushes a SubElementAddedEvent up through the ancestors, while addAttribute pushes an
 * AttributeAddedEvent down through the subtypes. setSuperType drops the attribute cache of the
 * node and its whole subtree so inherited attributes are recomputed on the next read. A cache that
 * is still null is left alone by events and later built from the current state.
 */
package com.valrotra.datamodel.model;

import com.valrotra.datamodel.model.events.AttributeAddedEvent;
import com.valrotra.datamodel.model.events.SubElementAddedEvent;
import com.valrotra.datamodel.model.events.UpdateEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class DefaultTypeElement implements Comparable, MutableTypeElement {

    /**
     * Duplicates are kept out by the contains check in addSubElement, which uses equals; for
     * DefaultTypeElement children that means the same instance.
     */
    private final Collection<MutableTypeElement> subtypes = new ArrayList<MutableTypeElement>();
    private MutableTypeElement supertype;
    private final Map<String, MutableAttributeElement> attributes = new HashMap<String, MutableAttributeElement>();

    private final String typeName;
    /**
     * Null until the first getAllSubElements call; afterwards SubElementAddedEvent adds new
     * descendants into it.
     */
    private transient Collection<MutableTypeElement> subElementCache;
    /**
     * Null until the first getAllAttributes call; reset by setSuperType and patched in place by
     * AttributeAddedEvent.
     */
    private transient Map<String, MutableAttributeElement> attributeCache;

    private String icon;
    private String display;

    public String getName() {
        return this.typeName;
    }

    public DefaultTypeElement(String typeName, String display, String icon) {
        this.typeName = typeName;
        this.icon = icon;
        this.display = display;
    }

    public DefaultTypeElement(String typeName, String display) {
        this(typeName, display, null);
    }

    public DefaultTypeElement(String typeName) {
        this(typeName, typeName, null);
    }

    public String getIcon() {
        return this.icon;
    }

    public String getDisplay() {
        return this.display;
    }

    public void addSubElement(MutableTypeElement subType) {
        if (!this.subtypes.contains(subType)) {
            this.subtypes.add(subType);
            subType.setSuperType(this);
            // Passes the new child to this element's own cache and up the chain to the ancestors.
            // The child's own descendants are added to those caches as well.
            updateCache(new SubElementAddedEvent(subType));
        }
    }

    public MutableTypeElement getSuperType() {
        return this.supertype;
    }

    /**
     * Recursion puts this type first and the root last: with Root above A above C, C returns [C,
     * A, Root].
     */
    public List<? extends MutableTypeElement> getAllSuperTypes() {
        List<MutableTypeElement> allSuperTypes = new ArrayList<>();
        allSuperTypes.add(this);
        MutableTypeElement supertype1 = getSuperType();
        if (supertype1 != null) {
            allSuperTypes.addAll(supertype1.getAllSuperTypes());
        }
        return Collections.unmodifiableList(allSuperTypes);
    }

    @Override
    public void setSuperType(MutableTypeElement superType) {
        this.supertype = superType;
        // The inherited attributes change, so this cache and those of the subtypes are rebuilt.
        this.attributeCache = null;
        // Each subtype is given this same supertype again only so that it clears its own cache and
        // recurses further, which touches the whole subtree.
        for (MutableTypeElement subType : this.subtypes) {
            subType.setSuperType(this);
        }
    }

    @Override
    public void addAttribute(MutableAttributeElement attribute) {
        // A second attribute with the same name replaces the first in the own map.
        this.attributes.put(attribute.getName(), attribute);
        updateAttributeCache(attribute);
    }

    private void updateAttributeCache(MutableAttributeElement attribute) {
        if (this.attributeCache != null) {
            // The own cache can take the attribute without checks because own attributes always
            // win over inherited ones in getAllAttributes.
            this.attributeCache.put(attribute.getName(), attribute);
        }
        for (MutableTypeElement subElement : getSubElements()) {
            subElement.updateCache(new AttributeAddedEvent(attribute));
        }
    }

    public Collection<? extends MutableTypeElement> getSubElements() {
        return Collections.unmodifiableCollection(this.subtypes);
    }

    public Collection<? extends MutableAttributeElement> getAttributes() {
        return Collections.unmodifiableCollection(this.attributes.values());
    }

    @Override
    public String toString() {
        return typeName;
    }

    /**
     * Comparison ignores case, so "Person" and "PERSON" compare as 0; any object that is not a
     * TypeElement makes this element sort first.
     */
    public int compareTo(Object o) {
        if (o instanceof TypeElement oTE) {
            return this.getName().compareToIgnoreCase(oTE.getName());
        } else {
            return -1;
        }
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public Collection<? extends MutableTypeElement> getAllSubElements() {
        if (this.subElementCache == null) {
            // A HashSet gives no order and keeps a node reachable twice only once.
            Collection<MutableTypeElement> allSubElements = new HashSet<MutableTypeElement>();
            Collection<? extends MutableTypeElement> subElements = getSubElements();
            for (MutableTypeElement subElement : subElements) {
                allSubElements.add(subElement);
                Collection<? extends MutableTypeElement> subTypesOfSubElement = subElement.getAllSubElements();
                allSubElements.addAll(subTypesOfSubElement);
            }
            this.subElementCache = allSubElements;
        }
        return Collections.unmodifiableCollection(this.subElementCache);
    }

    @Override
    public Collection<String> getAllAttributeNames() {
        return Collections.unmodifiableCollection(getAllAttributes().keySet());
    }

    @Override
    public MutableAttributeElement getAttributeElement(String name) {
        return getAllAttributes().get(name);
    }

    @Override
    public boolean hasAttribute(String name) {
        return getAllAttributes().containsKey(name);
    }

    @Override
    public Map<String, MutableAttributeElement> getAllAttributes() {
        if (this.attributeCache == null) {
            Map<String, MutableAttributeElement> allAttributes = new HashMap<String, MutableAttributeElement>();
            MutableTypeElement supertype = getSuperType();
            if (supertype != null) {
                allAttributes.putAll(supertype.getAllAttributes());
            }
            // Own attributes are added after the inherited ones so a same-named own attribute
            // overwrites the supertype's entry.
            allAttributes.putAll(this.attributes);
            this.attributeCache = allAttributes;
        }
        return Collections.unmodifiableMap(this.attributeCache);
    }

    @Override
    public void updateCache(UpdateEvent event) {
        if (event instanceof SubElementAddedEvent) {
            MutableTypeElement subElement = ((SubElementAddedEvent) event).element;
            // When the cache has not been built yet nothing is added, because the later build
            // reads the current subtypes anyway.
            if (this.subElementCache != null) {
                this.subElementCache.add(subElement);
                this.subElementCache.addAll(subElement.getAllSubElements());
            }
            MutableTypeElement supertype1 = getSuperType();
            // Ancestors are notified even if this cache is null, since an ancestor may already
            // have built its own.
            if (supertype1 != null) {
                supertype1.updateCache(event);
            }
        }
        // Example: Root and A both define "name" and A is below Root; adding "name" to Root sends
        // the event to A, which stops here, so A and its subtypes keep A's "name".
        if (event instanceof AttributeAddedEvent) {
            MutableAttributeElement attributeElement = ((AttributeAddedEvent) event).attributeType;
            if (attributes.containsKey(attributeElement.getName())) {
                // the attributes map of this type already contains an attribute with the given name
                // in this case, we do not need to update the cache
                return;
            }
            if (this.attributeCache != null) {
                this.attributeCache.put(attributeElement.getName(), attributeElement);
            }
            // Descendants only get the event when this type does not define the attribute itself.
            Collection<? extends MutableTypeElement> subElements = getSubElements();
            for (MutableTypeElement subElement : subElements) {
                subElement.updateCache(event);
            }
        }
    }

}
