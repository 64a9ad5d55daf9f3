/*
 * Wraps a tree of MutableTypeElement under one root and answers model queries by finding types by
 * name. Name lookups go through getTypeElement, which walks the tree breadth first and remembers
 * each element it passes in a name-keyed map, so later lookups of those names skip the walk. The
 * other queries build on that lookup or on the root's own getAllSubElements and getAllSuperTypes.
 * A null root makes lookups return null, false or an empty collection, except isSubType called
 * with two equal names.
 */
package com.valrotra.datamodel.model;

import com.valrotra.datamodel.EntityType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Caching model element implementation of {@link MetaModel}.
 */
public class DefaultMetaModel implements MutableMetaModel {

    private final MutableTypeElement rootElement;

    private final transient Map<String, MutableTypeElement> typeCache = new ConcurrentHashMap<String, MutableTypeElement>();

    public DefaultMetaModel(MutableTypeElement rootElement) {
        this.rootElement = rootElement;
    }

    @Override
    public MutableTypeElement getRootElement() {
        return this.rootElement;
    }

    /**
     * Equal names count as a subtype even if no such type exists. Otherwise the sub type's
     * supertype chain is scanned: with Root above A above C, isSubType("Root", "C") sees [C, A,
     * Root] and returns true, while isSubType("C", "A") sees [A, Root] and returns false.
     */
    public boolean isSubType(String superTypeName, String subTypeName) {
        if (superTypeName.equals(subTypeName)) {
            return true;
        }
        TypeElement element = getTypeElement(subTypeName);
        if (element == null) {
            return false;
        }
        List<? extends TypeElement> allSuperTypes = element.getAllSuperTypes();
        for (TypeElement superType : allSuperTypes)
            if (superType.getName().equals(superTypeName)) {
                return true;
            }
        return false;
    }

    @Override
    public MutableTypeElement getTypeElement(String typeName) {
        if (rootElement == null) {
            return null;
        }
        // Only names seen during an earlier walk are cached; a name that is not in the tree is
        // never stored, so each lookup of it repeats the full walk.
        if (typeCache.containsKey(typeName)) {
            return typeCache.get(typeName);
        }
        Queue<MutableTypeElement> elementQueue = new LinkedList<MutableTypeElement>();
        elementQueue.add(rootElement);
        while (!elementQueue.isEmpty()) {
            MutableTypeElement element = elementQueue.poll();
            // Every polled element is cached, not just the match, so one walk also fills the cache
            // for all elements visited before the match.
            typeCache.put(element.getName(), element);
            if (Objects.equals(element.getName(), typeName)) {
                return element;
            }
            elementQueue.addAll(element.getSubElements());
        }
        return null;
    }

    @Override
    public MutableAttributeElement getAttributeElement(String typeName, String attributeName) {
        MutableTypeElement element = getTypeElement(typeName);
        if (element == null) return null;
        return element.getAttributeElement(attributeName);
    }

    @Override
    public Collection<String> getAllTypeNames() {
        if (this.rootElement == null) {
            return Collections.emptySet();
        }
        Collection<String> result = new ArrayList<String>();
        result.add(this.rootElement.getName());
        // Names after the root follow the order of getAllSubElements; for DefaultTypeElement that
        // is a HashSet, so the order is not by hierarchy.
        Collection<? extends MutableTypeElement> allSubElements = this.rootElement.getAllSubElements();
        for (MutableTypeElement subElement : allSubElements) {
            result.add(subElement.getName());
        }
        return Collections.unmodifiableCollection(result);
    }

    @Override
    public Collection<? extends MutableTypeElement> getAllTypeElements() {
        if (this.rootElement == null) {
            return Collections.emptySet();
        }
        Collection<MutableTypeElement> result = new ArrayList<MutableTypeElement>();
        result.add(this.rootElement);
        result.addAll(this.rootElement.getAllSubElements());
        return Collections.unmodifiableCollection(result);
    }

    @Override
    public String getRootName() {
        if (this.rootElement == null) {
            return null;
        }
        return this.rootElement.getName();
    }

    @Override
    public boolean containsType(String typeName) {
        return getTypeElement(typeName) != null;
    }

    @Override
    public List<String> getAllParentNames(String typeName) {
        // typeName must not be null, since equals is called on it.
        if (typeName.equals(EntityType.NULL_TYPE.getType())) {
            return Collections.emptyList();
        }
        TypeElement typeElement = getTypeElement(typeName);
        if (typeElement == null) {
            return Collections.emptyList();
        }
        List<? extends TypeElement> allSuperTypes = typeElement.getAllSuperTypes();
        // Order is bottom up as given by getAllSuperTypes, so with Root above A above C, the type
        // C yields [C, A, Root].
        return allSuperTypes.stream().map(TypeElement::getName).collect(Collectors.toUnmodifiableList());
    }

    @Override
    public Collection<? extends MutableAttributeElement> getAllAttributeElements(String typeName) {
        MutableTypeElement typeElement = this.getTypeElement(typeName);
        if (typeElement == null) {
            return Collections.emptyList();
        }
        Map<String, ? extends MutableAttributeElement> attributes = typeElement.getAllAttributes();
        // Includes inherited attributes; the result wraps the map's values view rather than
        // copying it.
        return Collections.unmodifiableCollection(attributes.values());
    }

}
