package com.valrotra.client.kernel;

import com.valrotra.datamodel.Entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Reprï¿½sentation einer Selektion <br>
 * <br>
 * Reprï¿½sentiert eine Selektion von {@link com.valrotra.datamodel.Entity}, die
 * sich entweder ï¿½ber mehrere Komponenten erstreckt oder in einer Komponente
 * eine Mehrfachselektion beinhaltet.
 */
public final class EntitySelection {
	private List<EntityHandle> multiSelection;
	private EntityHandle selection;

	public EntitySelection() {
		multiSelection = new ArrayList<EntityHandle>();
		selection = null;
	}

	public EntitySelection copy() {
		EntitySelection entitySelection = new EntitySelection();
		// The copy gets its own list, but the handles in it are shared with this selection.
		entitySelection.multiSelection = new ArrayList<EntityHandle>(multiSelection);
		entitySelection.selection = selection;
		return entitySelection;
	}

	public boolean isEmpty() {
		return (selection == null) && (multiSelection.isEmpty());
	}

	/**
	 * Initialisiert die EntitySelection mit Objekten .
	 * 
	 * Falls selection nicht Element von multiSelection ist, wird eine
	 * IllegalArgumentException erzeugt.
	 * 
	 * @param multiSelection
	 * @param selection
	 */
	public EntitySelection(EntityHandle multiSelection[], EntityHandle selection) {
		// Arrays.asList is fixed-size and backed by the caller's array, so later changes to that
		// array show through here.
		this.multiSelection = Arrays.asList(multiSelection);
		if (selection != null) {
			if (!this.multiSelection.contains(selection)) {
				throw new IllegalArgumentException("Multi selection list does not contain selected item");
			}
		}
		this.selection = selection;
	}

	public EntitySelection(EntityHandle[] selection) {
		if (selection.length == 0) {
			multiSelection = new ArrayList<EntityHandle>();
			this.selection = null;
		} else {
			multiSelection = Arrays.asList(selection);
			// The first handle becomes the current selection; an empty array yields an empty
			// selection.
			this.selection = selection[0];
		}
	}

	public EntitySelection(EntityHandle sourceEntity) {
		this(new EntityHandle[] { sourceEntity }, sourceEntity);
	}

	/**
	 * Liefert eine nicht veï¿½nderliche Liste mit den mindestens aktuell
	 * selektierten Entities.
	 * 
	 * @return Liste der selektierten Entities.
	 */
	public List<EntityHandle> getMultiSelectionList() {
		return Collections.unmodifiableList(multiSelection);
	}

	public EntityHandle[] getMultiSelection() {
		return multiSelection.toArray(new EntityHandle[0]);
	}

	/**
	 * Liefert die aktuell Selektierte Entity.
	 * 
	 * @return Selektierte Entity
	 */
	public EntityHandle getSelection() {
		return selection;
	}

	public boolean hasMultipleSourceHandles() {
		if (multiSelection == null) {
			return false;
		}
		return multiSelection.size() > 1;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof EntitySelection)) {
			return false;
		}
		EntitySelection entitySelection = (EntitySelection) o;
		if (multiSelection != null) {
			if(!multiSelection.equals(entitySelection.multiSelection)){
				return false;				
			}
		}
		else if(entitySelection.multiSelection != null){
			return false;
		}

		if (selection != null) {
			// Compares handles with equals, which EntityHandle does not override, so two
			// selections are equal only when they hold the same handle instances.
			if (!selection.equals(entitySelection.selection))
				return false;
		}else if(entitySelection.selection != null){
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		int result = (multiSelection != null ? multiSelection.hashCode() : 0);
		result = 29 * result + (selection != null ? selection.hashCode() : 0);
		return result;
	}

	/**
	 * check if the entity is in the multi selection. uses the entity.equalsId
	 * function for comparison.
	 * 
	 * @return true if the entity is in the selection else false
	 */
	public boolean contains(Entity adress) {

		for (EntityHandle entityHandle : multiSelection) {
			// Throws NullPointerException if any handle in the list has a null entity.
			if (entityHandle.getEntity().equalsId(adress)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "EntitySelection(" + "Selected:" + selection + " Multi:" + multiSelection.size() + ")";
	}

}
