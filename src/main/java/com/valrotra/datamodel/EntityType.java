/*
 * Interns (system, type) pairs in a static concurrent map keyed by a 64-bit hash, so that
 * getInstance, getEntityType and readResolve normally hand back one shared object per pair. The
 * constructor computes the int hash returned by hashCode, while calculateHash builds the map key
 * with the same formula in long arithmetic, so the two can differ once the int value overflows.
 * When a different pair already owns a key, getInstance returns a fresh object and does not store
 * it, so equals rather than == must be used to compare instances. reset swaps in an empty map, and
 * objects handed out earlier stay in use.
 */
package com.valrotra.datamodel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.ListNode;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Value type for a (system, type) pair; instances handed out by getInstance are shared per
 * computed hash for the first pair stored under it, and equality still compares both strings.
 */
public class EntityType implements Serializable
{
   private final static Logger log = LoggerFactory.getLogger(EntityType.class);

   private static final long serialVersionUID = 5323563819115462779L;
   private final String system;
   private final String type;
   /**
    * Transient, so a deserialized copy holds 0 here; readResolve then replaces that copy with an
    * instance from the constructor, which computes the value again.
    */
   private transient int hash;

   /**
    * Not final, so that reset can replace the whole map; a ConcurrentHashMap lets getInstance run
    * from several threads, although a get followed by a put is not atomic.
    */
   private static Map<Long, EntityType> instances = new ConcurrentHashMap<>();

   /**
    * Must stay below the instances field, because static initializers run in source order and
    * getInstance would otherwise find the map still null.
    */
   public static final EntityType NULL_TYPE = getInstance("null", "null");

   public EntityType(String system, String type)
   {
      this.system = system;
      this.type = type;
      if (system != null)
      {
         hash = system.hashCode();
      }
      if (type != null)
      {
         hash = hash * 37 + type.hashCode();
      }
   }

   /**
    * Same formula as the constructor but in long, so no int overflow; for example, system hash 100
    * and type hash 7 give 100*37+7 = 3707 either way, but larger hashes give a key that differs
    * from hashCode().
    */
   private static long calculateHash(String system, String type)
   {
      long hash = 0;
      if (system != null)
      {
         hash = system.hashCode();
      }
      if (type != null)
      {
         hash = hash * 37 + type.hashCode();
      }
      return hash;
   }

   public static EntityType getInstance(String system, String type)
   {
      long hash = calculateHash(system, type);
      EntityType existing = instances.get(hash);
      if (existing != null)
      {
         if (Objects.equals(existing.system, system) && Objects.equals(existing.type, type))
         {
            return existing;
         }
         // A hash collision with another pair: the new object is returned without being stored,
         // and the first pair keeps the slot.
         return new EntityType(system, type);
      }
      EntityType tempType = new EntityType(system, type);
      instances.put(hash, tempType);
      return tempType;
   }

   public String getSystem()
   {
      return system;
   }

   public String getType()
   {
      return type;
   }

   /**
    * Serialization hook that swaps the stream copy for the interned instance, so the transient
    * hash is correct again.
    */
   public Object readResolve()
   {
      return getInstance(system, type);
   }

   /**
    * Reads the "type" and "system" attributes of the given node.
    */
   public static EntityType getEntityType(CfgNode node)
   {
      String attributName = node.getAttribute("type");
      String attributSystem = node.getAttribute("system");
      return getInstance(attributSystem, attributName);
   }

   @JsonIgnore
   public boolean isValid()
   {
      // Rejects a null or empty part and also the ("null", "null") pair; NULL_TYPE is compared
      // with equals, so an equal non-interned copy is rejected too.
      return system != null && type != null && !system.isEmpty() && !type.isEmpty() && !equals(NULL_TYPE);
   }

   public CfgNode createNode(String nodeName)
   {
      CfgNode node = new ListNode(nodeName);
      node.setAttribute("type", type);
      node.setAttribute("system", system);
      return node;
   }

   @Override public boolean equals(Object obj)
   {
      if(obj instanceof EntityType)
      {
         EntityType typeObj = (EntityType) obj;
         if(obj == this)
            return true;
         return Objects.equals(type, typeObj.type) && Objects.equals(system, typeObj.system);
      }
      return false;
   }

   @Override public int hashCode()
   {
      return hash;
   }

   public String toString()
   {
      return "T(" + system + "," + type + ")";
   }

   /**
    * NULL_TYPE is not put back, so the next getInstance("null", "null") stores a new object that
    * is equal to NULL_TYPE but not the same object.
    */
   public static void reset()
   {
      instances = new ConcurrentHashMap<>();
   }
}
