/*
 * Wraps an entity together with an optional relation entity, relation name and role, so that views
 * can treat one row of a relation like the entity it points at. Attribute lookups are routed by
 * the key: relation attributes are read from the relation entity and all others from the entity.
 * Beyond this data the handle holds UI state that callers set: edit dialogs, modified flags, the
 * linked IView and a weakly held view object. Static helpers build handles from entities or
 * relations and copy handles, where the copy helpers carry over dialogs and flags but never the
 * view.
 */
package com.valrotra.client.kernel;

import com.valrotra.client.gui.views.IView;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.tools.translator.Translations;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class EntityHandle {

	private static Logger log = Logger.getLogger(EntityHandle.class);

	/**
	 * The IView for this Entity
	 */
	private IView entityView;

	/**
	 * The entity this handle stands for; for a handle built from a Relation it is the relation's
	 * right node.
	 */
	private Entity entity;

	/**
	 * Entity that carries the relation's own attributes; getAttribute and getAttributeType read
	 * relation-attribute keys from it and return null when it is null.
	 */
	private Entity relation;

	/**
	 * Dialogs opened for editing; a non-null entity or relation dialog puts the handle in edit
	 * mode, while the custom dialog does not count for isInEditMode.
	 */
	private Dialog entityDialog = null;

	public Dialog getEntityDialog() {
		return entityDialog;
	}

	public void setEntityDialog(Dialog entityDialog) {
		this.entityDialog = entityDialog;
	}

	public Dialog getRelationDialog() {
		return relationDialog;
	}

	public void setRelationDialog(Dialog relationDialog) {
		this.relationDialog = relationDialog;
	}

	public Dialog getCustomDialog() {
		return customDialog;
	}

	public void setCustomDialog(Dialog customDialog) {
		this.customDialog = customDialog;
	}

	private Dialog relationDialog = null;

	private Dialog customDialog = null;

	/**
	 * Flags set by callers to mark pending changes; copyHandle and copyHandles carry them over,
	 * the copy constructor does not.
	 */
	private boolean modifiedEntity = false;
	private boolean modifiedRelation = false;

	private String relationName;
	private String relationRole;
	/**
	 * Held weakly, so the handle does not keep the view object alive and getViewObject can return
	 * null once it has been collected.
	 */
	private WeakReference viewObject;

	public EntityHandle(Entity entity) {
		this(entity, null, null, null);
	}

	/**
	 * Copy constructor
	 * 
	 * @param handle
	 */
	public EntityHandle(EntityHandle handle) {
		// Copies only entity, relation, relation name and role; dialogs, modified flags, view and
		// view object start empty, which is why the copy helpers set dialogs and flags afterwards.
		this(handle.getEntity(), handle.getRelation(), handle.getRelationName(), handle.getRelationRole());
	}

	public EntityHandle(Relation relation) {
		// The right node becomes the entity, and the relation's own entity supplies the relation
		// attributes.
		this(relation.getRightNode(), relation.getRelation(), relation.getRelationName(), relation.getRoleName());
	}

	public EntityHandle(Entity entity, Entity relation, String relationName, String roleName) {
		this.entity = entity;
		this.relation = relation;
		this.relationName = relationName;
		this.relationRole = roleName;
	}

	public IView getEntityView() {
		return entityView;
	}

	public Entity getEntity() {
		return entity;
	}

	@Override
	public String toString() {
		// Null parts are printed as null, so handles that are only partly filled can still be
		// logged; linkToView puts this text in its error message.
		return "EntityHandle(display=" + (entity == null ? null : entity.getDisplay()) + " relation="
				+ (relation == null ? null : relation.getDisplay()) + " view:"
				+ (entityView == null ? "null" : entityView.getDescription().getName()) + ")";
	}

	public Entity getRelation() {
		return relation;
	}

	public static EntityHandle createHandle(Entity entity) {
		EntityHandle entityHandle = new EntityHandle(entity);
		return entityHandle;

	}

	/**
	 * Builds one plain handle per entity in array order, with no relation data attached.
	 */
	public static EntityHandle[] createHandle(Entity entities[]) {
		Vector<EntityHandle> result = new Vector<EntityHandle>();
		for (Entity curEntity : entities) {
			EntityHandle entity = new EntityHandle(curEntity);
			result.add(entity);
		}
		return result.toArray(new EntityHandle[0]);
	}

	public static EntityHandle[] createHandle(Relation[] relations) {
		Vector<EntityHandle> result = new Vector<EntityHandle>();
		for (Relation relation : relations) {

			// The handle is cached on the relation as its representation, so later calls for the
			// same Relation return the same instance with its view, dialogs and flags; a missing
			// representation, or one of another type, is replaced by a new handle.
			if (!(relation.getRepresentation() instanceof EntityHandle)) {
				EntityHandle entity = new EntityHandle(relation);
				relation.setRepresentation(entity);
			}
			result.add((EntityHandle) relation.getRepresentation());

		}
		return result.toArray(new EntityHandle[0]);

	}

	public Attribute getAttribute(AttributeKey attributeKey) {
		if (attributeKey == null)
			return null;
		// Relation-attribute keys are resolved against the relation entity using the key's
		// relation part; all other keys go to the entity, and a missing target yields null.
		if (attributeKey.isRelationAttribute()) {
			if (relation == null)
				return null;
			return relation.getAttribute(attributeKey.getRelationAttribute());
		}
		if (entity != null) {
			return entity.getAttribute(attributeKey);
		}
		return null;

	}

	public AttributeType getAttributeType(AttributeKey attributeKey) {
		if (attributeKey.isRelationAttribute()) {
			if (relation == null)
				return null;
			EntityType type = relation.getType();
			// If the key belongs to a system other than the relation's default type and the
			// relation supports that system, the type for that system is used; otherwise the
			// default type is kept for the server lookup.
			if (!relation.getType().getSystem().equals(attributeKey.getSystem()))
				if (relation.isSupportedSystem(attributeKey.getSystem()))
					type = relation.getType(attributeKey.getSystem());
			return ServerApi.getClient().getAttributeType(type, attributeKey.getRelationAttribute());

		} else {
			if (entity == null)
				return null;

			EntityType type = entity.getType();
			// Same choice of system as above, applied to the entity's type.
			if (!entity.getType().getSystem().equals(attributeKey.getSystem()))
				if (entity.isSupportedSystem(attributeKey.getSystem()))
					type = entity.getType(attributeKey.getSystem());

			return ServerApi.getClient().getAttributeType(type, attributeKey);
		}
	}

	/**
	 * Looks up a single attribute value by name. Names prefixed with "rel." are
	 * read from the relation. Prefer getAttribute(AttributeKey).
	 * 
	 * @param name
	 * @return the value or null
	 */
	public Object getAttributeValue(String name) {
		// Example: "rel.status" is cut after the four-character prefix to "status" and read from
		// the relation, while "status" alone is read from the entity.
		if (name.startsWith("rel.")) {
			if (relation == null)
				return null;
			name = name.substring(4);
			return relation.getSingleAttribute(name) != null ? relation.getSingleAttribute(name).getValue() : null;
		}
		return entity.getSingleAttribute(name) != null ? entity.getSingleAttribute(name).getValue() : null;

	}

	public String getLabel(AttributeKey key) {
		AttributeType attrType = getAttributeType(key);
		// Without a type the label falls back to "(missing <key name>)" instead of a translated
		// label.
		if (attrType == null)
			return "(missing " + key.getName() + ")";
		return Translations.getTranslator().translate(attrType.getLabel());
	}

	public static Entity[] getEntities(EntityHandle[] selfHandles) {
		// A null array yields an empty array, and handles without an entity are skipped, so the
		// result can be shorter than the input.
		if (selfHandles == null)
			return new Entity[0];
		List<Entity> result = new ArrayList<Entity>();
		for (EntityHandle entity : selfHandles) {
			if (entity.getEntity() != null)
				result.add(entity.getEntity());
		}
		return result.toArray(new Entity[0]);
	}

	public boolean hasAttribute(AttributeKey attribute) {
		return getAttribute(attribute) != null;
	}

	public void setModifiedEntity(boolean modifiedEntity) {
		this.modifiedEntity = modifiedEntity;
	}

	public void setModifiedRelation(boolean modifiedRelation) {
		this.modifiedRelation = modifiedRelation;
	}

	public boolean isModifiedEntity() {
		return modifiedEntity;
	}

	public boolean isModifiedRelation() {
		return modifiedRelation;
	}

	public boolean isInEditMode() {
		return getEntityDialog() != null || getRelationDialog() != null;
	}

	public String getRelationName() {
		return relationName;
	}

	public String getRelationRole() {
		return relationRole;
	}

	public void setRelationName(String relationName) {
		this.relationName = relationName;
	}

	public void setRelationRole(String relationRole) {
		this.relationRole = relationRole;
	}

	/**
	 * Simple setter method.
	 * 
	 * @param entityView
	 *            IView to be set.
	 */
	public void setEntityView(IView entityView) {
		this.entityView = entityView;
	}

	/**
	 * Link this EntityHandle to the IView. Can only be called once. To simply
	 * set the IView use setEntityView.
	 * 
	 * @param view
	 *            IView to link to
	 */
	public void linkToView(IView view) {
		// Throws once a view is set; to link again, first clear it with setEntityView(null).
		if (isLinkedToView())
			throw new RuntimeException("Handle IView already set! linkToView called twice for handle: " + this.toString());
		entityView = view;
	}

	/**
	 * Check if this EntityHandle is linked to a IView.
	 * 
	 * @return true if EntityHandle is linked otherwise false
	 */
	public boolean isLinkedToView() {
		return entityView != null;
	}

	public static List<EntityHandle> copyHandles(List<EntityHandle> handles) {
		ArrayList<EntityHandle> copiedList = new ArrayList<EntityHandle>();
		// Each copy shares the source's dialog objects and takes its modified flags; view and view
		// object are not carried over.
		for (EntityHandle h : handles) {
			EntityHandle handle = new EntityHandle(h);
			handle.setEntityDialog(h.getEntityDialog());
			handle.setRelationDialog(h.getRelationDialog());
			handle.setCustomDialog(h.getCustomDialog());
			handle.setModifiedEntity(h.isModifiedEntity());
			handle.setModifiedRelation(h.isModifiedRelation());
			copiedList.add(handle);
		}
		return copiedList;
	}

	public static EntityHandle copyHandle(EntityHandle oldHandle) {
		EntityHandle handle = new EntityHandle(oldHandle);
		handle.setEntityDialog(oldHandle.getEntityDialog());
		handle.setRelationDialog(oldHandle.getRelationDialog());
		handle.setCustomDialog(oldHandle.getCustomDialog());
		handle.setModifiedEntity(oldHandle.isModifiedEntity());
		handle.setModifiedRelation(oldHandle.isModifiedRelation());
		return handle;
	}

	/**
	 * Array form of the same copy; result index i holds the copy of input index i.
	 */
	public static EntityHandle[] copyHandles(EntityHandle[] entityHandles) {
		EntityHandle result[] = new EntityHandle[entityHandles.length];
		for (int i = 0; i < entityHandles.length; i++) {
			EntityHandle entityHandle = entityHandles[i];
			result[i] = new EntityHandle(entityHandle);
			result[i].setEntityDialog(entityHandle.getEntityDialog());
			result[i].setRelationDialog(entityHandle.getRelationDialog());
			result[i].setCustomDialog(entityHandle.getCustomDialog());
			result[i].setModifiedEntity(entityHandle.isModifiedEntity());
			result[i].setModifiedRelation(entityHandle.isModifiedRelation());
		}
		return result;

	}

	public Object getViewObject() {
		// Null until setViewObject has been called; afterwards the referent, which the garbage
		// collector may already have cleared.
		if (viewObject == null) {
			return viewObject;
		}
		return viewObject.get();
	}

	public void setViewObject(Object object) {
		this.viewObject = new WeakReference(object);
	}

}
