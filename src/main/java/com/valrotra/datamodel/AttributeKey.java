package com.valrotra.datamodel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.gson.FieldNamingPolicy;
import com.valrotra.datamodel.restful.RAttributeKey;
import com.valrotra.datamodel.restful.gson.GsonNamingPolicy;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.translator.Translations;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The key to an attribute within an entity.
 * 
 */
@GsonNamingPolicy(FieldNamingPolicy.IDENTITY)
public class AttributeKey implements Serializable {
	private static final long serialVersionUID = -2157311455522676095L;

	final String name;
	final String system;
	final String identifier;
	final String form;

	/**
	 * Transient, so a deserialized copy starts at 0; readResolve swaps it for a pooled instance
	 * built through the constructor.
	 */
	private transient int hashCode = 0;
	/**
	 * Pool keyed by a 64-bit hash, not by the key itself, so two different keys with the same hash
	 * share one slot.
	 */
	private final static Map<Long, AttributeKey> instances = new ConcurrentHashMap<>();

	/**
	 * Built during class initialization, so the pool above must be declared first or getInstance
	 * would find it null.
	 */
	public final static AttributeKey NULL_KEY = getInstance("<null>", "<null>");

	@Override
	public boolean equals(Object o) {
		if(this == o) {
			return true;
		}
		
		if(o instanceof AttributeKey) {
			final AttributeKey attributeKey = (AttributeKey) o;
			
			if(!Objects.equals(name, attributeKey.name))
				return false;
			if(!Objects.equals(system, attributeKey.system))
				return false;
			if(!Objects.equals(identifier, attributeKey.identifier))
				return false;
			if(!Objects.equals(form, attributeKey.form))
				return false;
			
			return true;
		}
		
		return false;
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	public String getName() {
		return name;
	}

	public String getSystem() {
		return system;
	}

	public String translateAttributeKey(Translations translations) {
		String key = getSystem() + "." + getName();

		if (translations.hasTranslation(key)) {
			return translations.translate(key);
		} else {
			return getName();
		}

	}

	public AttributeKey(String name, String system, String identifier, String form) {
		this.name = name;
		this.system = system;
		this.identifier = identifier;
		this.form = form;

		calculateHash(name, system, identifier, form);
	}

	/**
	 * Folds fields in the order form, identifier, system, name with multiplier 29; null fields
	 * count as 0, matching equals, which compares nulls with Objects.equals.
	 */
	private int calculateHash(String name, String system, String identifier, String form) {
		hashCode = (form != null ? form.hashCode() : 0);
		hashCode = 29 * hashCode + (identifier != null ? identifier.hashCode() : 0);
		hashCode = 29 * hashCode + (system != null ? system.hashCode() : 0);
		hashCode = 29 * hashCode + (name != null ? name.hashCode() : 0);
		return hashCode;
	}

	/**
	 * Same fold as calculateHash but in long arithmetic, so the sum overflows far later than the
	 * int hash and serves as the pool index.
	 */
	private static long calculateLongHash(String name, String system, String identifier, String form) {
		long longHash = (form != null ? form.hashCode() : 0);
		longHash = 29L * longHash + (identifier != null ? identifier.hashCode() : 0);
		longHash = 29L * longHash + (system != null ? system.hashCode() : 0);
		longHash = 29L * longHash + (name != null ? name.hashCode() : 0);
		return longHash;
	}

	@Override
	public String toString() {
		return RAttributeKey.marshalAttributeKeyToString(this, null);
	}

	public static AttributeKey getAttributeKey(CfgNode node) {
		String name = node.getAttribute("name");
		String system = node.getAttribute("system");
		return getInstance(name, system, node.getAttribute("identifier", null), node.getAttribute("form", null));
	}

	// Replaces deserialized copies with the shared instance
	public Object readResolve() {
		return getInstance(name, system, identifier, form);
	}

	public static AttributeKey getInstance(String name, String system) {
		return getInstance(name, system, null, null);
	}

	public static AttributeKey getInstance(String name, String system, String identifier) {
		return getInstance(name, system, identifier, null);
	}

	/**
	 * Empty identifier or form is turned into null, so "" and null give the same pooled key.
	 */
	public static AttributeKey getInstance(String name, String system, String identifier, String form) {
		if (identifier != null && identifier.isEmpty()) {
			identifier = null;
		}
		if (form != null && form.isEmpty()) {
			form = null;
		}
		long hash = calculateLongHash(name, system, identifier, form);
		AttributeKey existing = instances.get(hash);
		// A hash hit is reused only when name, system, identifier and form all match; a different
		// key under the same hash replaces the pooled entry, so neither key is unique any more.
		if (existing != null && Objects.equals(existing.getName(), name)
				&& Objects.equals(existing.system, system)
				&& Objects.equals(existing.identifier, identifier)
				&& Objects.equals(existing.form, form)) {
			return existing;
		}
		AttributeKey tempKey = new AttributeKey(name, system, identifier, form);
		instances.put(hash, tempKey);
		return tempKey;
	}

	public CfgNode createNode(String elementName) {
		CfgNode node = new ListNode(elementName, null);
		node.setAttribute("name", getName());
		node.setAttribute("system", getSystem());
		if (hasIdentifier()) {
			node.setAttribute("identifier", getIdentifier());
		}
		if (hasForm()) {
			node.setAttribute("form", getForm());
		}
		return node;
	}

	/**
	 * Returns whether the name of this key indicates that it is a relation
	 * attributes. Relation attributes start with <tt>rel.</tt>
	 * 
	 * @return true if the name is a relation attribute
	 */
	@JsonIgnore
	public boolean isRelationAttribute() {
		// Throws NullPointerException when the name is null.
		return this.name.startsWith("rel.");
	}

	/**
	 * If this is a relation attribute, then this returns the corresponding
	 * attribute on the other entity that this one is linked to. If it is not a
	 * relation attribute then it simply returns itself.
	 * 
	 * @return the attribute key, possibly transformed to the corresponding
	 *         attribute on the other attribute
	 */
	@JsonIgnore
	public AttributeKey getRelationAttribute() {
		if (!isRelationAttribute()) {
			return this;
		}

		// Drops the four-character "rel." prefix; for example "rel.Owner" becomes "Owner" with the
		// same system, identifier and form.
		return getInstance(this.name.substring(4), system, identifier, form);
	}

	public String getIdentifier() {
		return identifier;
	}

	@JsonIgnore
	public boolean hasIdentifier() {
		return identifier != null;
	}

	public String getForm() {
		return form;
	}

	@JsonIgnore
	public boolean hasForm() {
		return form != null;
	}
	
	/**
	 * Name must match exactly. For system and identifier, "*" on either side matches anything;
	 * otherwise the values must be equal, nulls included.
	 */
	public boolean matches(AttributeKey wildcardKey) {
		if(this == wildcardKey) {
			return true;
		}
		
		if(!Objects.equals(name, wildcardKey.name)) {
			return false;
		}
		
		// Allow non-wildcard matches
		if((wildcardKey.system != null && wildcardKey.system.equals("*")) || 
				(system!=null && system.equals("*")) || 
					Objects.equals(system, wildcardKey.system)) {
			
		}
		else {
			return false;
		}
		
		if((wildcardKey.identifier != null && wildcardKey.identifier.equals("*")) || 
			(identifier!=null && identifier.equals("*")) || 
				Objects.equals(identifier, wildcardKey.identifier)) {
			
		}
		else {
			return false;
		}
		
		// Form follows the same rule, and as the last check its equality result is returned
		// directly.
		if((wildcardKey.form != null && wildcardKey.form.equals("*")) ||
			(form!=null && form.equals("*"))) {
			
		}
		else {
			return Objects.equals(form, wildcardKey.form);
		}
		
		return true;
	}
}
