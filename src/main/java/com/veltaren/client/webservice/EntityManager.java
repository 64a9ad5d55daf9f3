/*
 * Keeps one shared in-memory instance per persistent entity ID, so updates from the server merge
 * into objects the client already holds, and tells registered listeners about changes and
 * removals. Entities and their ID keys are held only weakly, and so are listeners, so unused
 * entries can disappear. updateEntity either merges into an existing instance or registers the new
 * one, then applies static lookaheads from the webservice client's type configuration. The array
 * and relation variants merge without notifying and send one notification at the end.
 */
package com.veltaren.client.webservice;

import com.valrotra.client.webservice.IEntityListener;
import com.valrotra.client.webservice.IEntityManager;
import com.valrotra.client.webservice.JsonWebserviceClient;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityManager implements IEntityManager {
	/**
	 * Neither the ID keys nor the entity values are strongly held here, so an entry disappears
	 * once nothing else refers to it and a lookup may then return null; synchronizedMap locks on
	 * itself, which is why the compound steps below lock entityMap.
	 */
	private final Map<ClientIDAttribute, WeakReference<Entity>> entityMap=Collections.synchronizedMap(new WeakHashMap<ClientIDAttribute, WeakReference<Entity>>());
	private static final Logger log=LoggerFactory.getLogger(EntityManager.class);

	/**
	 * Listeners are weak keys with an unused value, so a listener that nothing else refers to
	 * stops getting events; access is guarded by locking this map.
	 */
	private final Map<IEntityListener, String> changeListener=new WeakHashMap<IEntityListener, String>();

	private final JsonWebserviceClient webserviceClient;

	public EntityManager(final JsonWebserviceClient webserviceClient) {
		this.webserviceClient=webserviceClient;
	}

	@Override
	public Entity updateEntity(final Entity entity, final boolean notify) {
		if(entity==null) {
			log.debug("Try to put NULL value into EntityManager");
		} else if(entity.getID()==null) {
			log.error("Entity has no common ID attribute.");
		} else if(entity.getType().equals(EntityType.NULL_TYPE)) {
			log.debug("Entity has EntityType.NULL_TYPE.");
		} else if(!entity.getID().isPersistant()) {
			log.debug("Entity is not persistent, return Entity returned by server.");
			webserviceClient.getClientTypeConfiguration().setStaticLookaheads(entity, webserviceClient.getMetaModel(entity.getType().getSystem()));
			return entity;
		} else {
			Entity ret=entity;
			synchronized(entityMap) {
				// Lookup and insert share one lock so two threads cannot register different
				// instances for the same ID.
				final Entity existingEntity=getEntityById(entity.getID());
				if(existingEntity!=null) {
					//old entity
					existingEntity.update(entity);
					existingEntity.getID().update(entity.getID());
					ret=existingEntity;
				} else {
					//new entity
					entityMap.put(entity.getID(), new WeakReference<Entity>(entity));
				}
			}
			// Here lookaheads are set only for types the client knows, while the non-persistent
			// branch above sets them without that check.
			if(webserviceClient.containsType(entity.getType())) {
				webserviceClient.getClientTypeConfiguration().setStaticLookaheads(ret, webserviceClient.getMetaModel(entity.getType().getSystem()));
			}

			if(notify) {
				notifyChanged(new Entity[]{ret});
			}
			return ret;
		}
		return entity;
	}

	@Override
	public Entity getEntityById(final ClientIDAttribute clientid) {
		final WeakReference<Entity> entry=entityMap.get(clientid);
		if(entry==null) {
			return null;
		}

		return entry.get();
	}

	@Override
	public void removeEntity(final Entity entity) {
		// The cache entry is dropped and listeners are told even when the ID was not cached.
		if(entity.getID()==null) {
			throw new IllegalArgumentException("Entity has no common ID attribute.");
		}

		synchronized(entityMap) {
			entityMap.remove(entity.getID());
		}
		notifyRemoved(entity);
	}

	public Entity[] updateEntity(final Entity[] entities) {
		// Null or empty input returns an empty array without notifying; otherwise null elements
		// stay null in the result, which listeners get in a single stateChanged call.
		if(entities==null||entities.length==0) {
			return new Entity[0];
		}
		final List<Entity> l=new Vector<Entity>();
		for(final Entity entity:entities) {
			l.add(updateEntity(entity, false));
		}
		final Entity[] ret=l.toArray(new Entity[0]);
		notifyChanged(ret);
		return ret;
	}

	@Override
	public Relation[] updateRelations(final Relation[] relations) {
		// Walks every relation tree, merging the relation and right-node entities, and notifies
		// once with all merged entities.
		final List<Relation> result=new ArrayList<Relation>();
		final List<Entity> entities=new ArrayList<Entity>();
		for(final Relation relation:relations) {
			result.add(updateRelations(relation, entities));
		}
		final Entity[] e=entities.toArray(new Entity[0]);
		notifyChanged(e);
		return result.toArray(new Relation[0]);
	}

	private Relation updateRelations(final Relation inRelation, final List<Entity> entities) {
		final Entity updatedRelation=updateEntity(inRelation.getRelation(), false);
		final Entity updatedEntity=updateEntity(inRelation.getRightNode(), false);
		// Null parts stay null in the rebuilt Relation and are left out of the notified list.
		if(updatedEntity!=null) {
			entities.add(updatedEntity);
		}
		if(updatedRelation!=null) {
			entities.add(updatedRelation);
		}
		final Relation result=new Relation(updatedRelation, updatedEntity);
		result.setRightDialog(inRelation.getRightDialog());
		result.setRelationDialog(inRelation.getRelationDialog());
		result.setRelationName(inRelation.getRelationName());
		result.setRoleName(inRelation.getRoleName());
		result.setTableType(inRelation.getTableType());
		//recursive all relations
		final Relation[] relations=inRelation.getChildren();
		// Children are rebuilt depth-first into the same entity list, so the single notification
		// covers the whole tree.
		for(final Relation relation:relations) {
			result.addRelations(new Relation[]{updateRelations(relation, entities)});
		}
		return result;
	}

	public void addChangeListener(final IEntityListener listener) {
		synchronized(changeListener) {
			changeListener.put(listener, "");
		}
	}

	@Override
	public void notifyChanged(final Entity[] e) {
		final Set<IEntityListener> s;
		synchronized(changeListener) {
			// Listeners are copied under the lock and called outside it, so a listener can add or
			// remove listeners during the callback; an exception from one listener is logged and
			// the others still run.
			s=new HashSet<IEntityListener>(changeListener.keySet());
		}
		for(final IEntityListener entityListener:s) {
			try {
				entityListener.stateChanged(e);
			} catch(final Exception e1) {
				log.error(e1.getMessage(), e1);
			}
		}
	}

	@Override
	public void notifyStructureChanged(final Entity[] entities) {
		final Set<IEntityListener> s;
		synchronized(changeListener) {
			s=new HashSet<IEntityListener>(changeListener.keySet());
		}
		for(final IEntityListener entityListener:s) {
			try {
				entityListener.structureChanged(entities);
			} catch(final Exception e1) {
				log.error(e1.getMessage(), e1);
			}
		}
	}

	private void notifyRemoved(final Entity e) {
		final Set<IEntityListener> s;
		synchronized(changeListener) {
			s=new HashSet<IEntityListener>(changeListener.keySet());
		}
		for(final IEntityListener entityListener:s) {
			try {
				entityListener.entityRemoved(e);
			} catch(final Exception e1) {
				log.error(e1.getMessage(), e1);
			}
		}
	}

	public void removeChangeListener(final IEntityListener listener) {
		if(log.isDebugEnabled()) {
			log.debug("Remove change listener {}", listener);
		}
		synchronized(changeListener) {
			changeListener.remove(listener);
		}
	}

	@Override
	public void reset() {
		// Clears only the cache; listeners stay registered and are not notified.
		entityMap.clear();
	}

	public void removeEntity(final ClientIDAttribute id) {

		// A null ID or an entity no longer cached does nothing, so no removal event is sent.
		if(id == null) return;

		final Entity e = getEntityById(id);
		if(e != null) {
			removeEntity(e);
		}
	}

}
