/*
 * Holds the settings, per-entity-type instructions and result of a comparison between a left and a
 * right structure, and can be built from a Dialog. The expansion, mapping and comparison infos are
 * stored in insertion-ordered maps keyed by the string system + "$" + type. Their getters split
 * those keys back into EntityType keys on every call. The result is kept in marshalled RRelation
 * form and unmarshalled when read. fromDialog copies only the attributes the Dialog has, so each
 * missing one keeps the field default declared here.
 */
package com.valrotra.datamodel.structurecomparison;

import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.restful.RRelation;
import com.valrotra.tools.StringUtils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

public class StructureComparisonData implements Serializable
{
   private static final long serialVersionUID = -8436158376741496668L;
   
   public static final long getSerialVersionUID()
   {
      return serialVersionUID;
   }
   
   /**
    * Holds the simple class name, "StructureComparisonData".
    */
   String _t = StructureComparisonData.class.getSimpleName();
   
   Boolean debug = true;
   
   Boolean checkTopLevel = true;
   
   Boolean leftSideNewer = false;
   
   /**
    * -1 stays in place whenever fromDialog finds no "maxDepth" attribute.
    */
   Integer maxDepth = -1;
   
   Boolean sortChildrenTotal = true;
   
   Dialog leftSideContext = new Dialog();
   
   Dialog rightSideContext = new Dialog();
   
   /**
    * Stays null until setComparisonResult is called, so getComparisonResult throws a
    * NullPointerException before then.
    */
   RRelation comparisonResult = null;
   
   /**
    * A second put for the same system and type replaces the value but keeps the entry's original
    * position in iteration order.
    */
   final LinkedHashMap<String, ExpansionInfo> expansionInfos = new LinkedHashMap<String, ExpansionInfo>();
   
   final LinkedHashMap<String, MappingInfo> mappingInfos = new LinkedHashMap<String, MappingInfo>();
   
   SortInfo sortInfo;
   
   final LinkedHashMap<String, ComparisonInfo> comparisonInfos = new LinkedHashMap<String, ComparisonInfo>();
   
   
   public Boolean getDebug()
   {
      return debug;
   }
   
   public void setDebug(Boolean debug)
   {
      this.debug = debug;
   }
   
   public Boolean getCheckTopLevel()
   {
      return checkTopLevel;
   }
   
   public void setCheckTopLevel(Boolean checkTopLevel)
   {
      this.checkTopLevel = checkTopLevel;
   }
   
   public Boolean getLeftSideNewer()
   {
      return leftSideNewer;
   }
   
   public void setLeftSideNewer(Boolean leftSideNewer)
   {
      this.leftSideNewer = leftSideNewer;
   }
   
   public Integer getMaxDepth()
   {
      return maxDepth;
   }
   
   public void setMaxDepth(Integer maxDepth)
   {
      this.maxDepth = maxDepth;
   }
   
   public Boolean getSortChildrenTotal()
   {
      return sortChildrenTotal;
   }
   
   public void setSortChildrenTotal(Boolean sortChildrenTotal)
   {
      this.sortChildrenTotal = sortChildrenTotal;
   }
   
   public Dialog getLeftSideContext()
   {
      return leftSideContext;
   }
   
   public void setLeftSideContext(Dialog leftSideContext)
   {
      this.leftSideContext = leftSideContext;
   }
   
   public Dialog getRightSideContext()
   {
      return rightSideContext;
   }
   
   public void setRightSideContext(Dialog rightSideContext)
   {
      this.rightSideContext = rightSideContext;
   }
   
   public void addExpansionInfo(EntityType et, ExpansionInfo ei)
   {
      // An EntityType with system "A" and type "B" is stored under the key "A$B".
      expansionInfos.put(et.getSystem() + "$" + et.getType(), ei);
   }
   
   public Map<EntityType, ExpansionInfo> getExpansionInfos()
   {
      // A new map is built on each call, so adding to or removing from it leaves the stored infos
      // unchanged; the info values themselves are the stored objects.
      Map<EntityType, ExpansionInfo> rv = new LinkedHashMap<EntityType, ExpansionInfo>(expansionInfos.size());
      for (Entry<String, ExpansionInfo> e : expansionInfos.entrySet())
      {
         // Splits the stored key at "$", giving the system as the first element and the type as
         // the second, and rebuilds the EntityType from them.
         String[] arr = StringUtils.parseString(e.getKey(), "$");
         rv.put(EntityType.getInstance(arr[0], arr[1]), e.getValue());
      }
      return rv;
   }
   
   public void addMappingInfo(EntityType et, MappingInfo mi)
   {
      mappingInfos.put(et.getSystem() + "$" + et.getType(), mi);
   }
   
   public Map<EntityType, MappingInfo> getMappingInfos()
   {
      Map<EntityType, MappingInfo> rv = new LinkedHashMap<EntityType, MappingInfo>(mappingInfos.size());
      for (Entry<String, MappingInfo> e : mappingInfos.entrySet())
      {
         String[] arr = StringUtils.parseString(e.getKey(), "$");
         rv.put(EntityType.getInstance(arr[0], arr[1]), e.getValue());
      }
      return rv;
   }
   
   public SortInfo getSortInfo()
   {
      return sortInfo;
   }
   
   public void setSortInfo(SortInfo sortInfo)
   {
      this.sortInfo = sortInfo;
   }
   
   public void addComparisonInfo(EntityType et, ComparisonInfo ci)
   {
      comparisonInfos.put(et.getSystem() + "$" + et.getType(), ci);
   }
   
   public Map<EntityType, ComparisonInfo> getComparisonInfos()
   {
      Map<EntityType, ComparisonInfo> rv = new LinkedHashMap<EntityType, ComparisonInfo>(comparisonInfos.size());
      for (Entry<String, ComparisonInfo> e : comparisonInfos.entrySet())
      {
         String[] arr = StringUtils.parseString(e.getKey(), "$");
         rv.put(EntityType.getInstance(arr[0], arr[1]), e.getValue());
      }
      return rv;
   }
   
   public Relation getComparisonResult()
   {
      // Each call unmarshals the stored RRelation again rather than returning a kept Relation
      // object.
      return comparisonResult.unmarshal();
   }
   
   public void setComparisonResult(Relation compRel)
   {
      // The relation is converted to RRelation at set time, so later changes to compRel are not
      // seen by getComparisonResult.
      comparisonResult = RRelation.marshalRelation(compRel);
   }
   
   @SuppressWarnings("unchecked")
   public static StructureComparisonData fromDialog(Dialog data)
   {
      StructureComparisonData sc = new StructureComparisonData();
      if (data.hasAttribute("debug"))
      {
         sc.setDebug(data.getAttribute("debug").getBooleanValue());
      }
      if (data.hasAttribute("sortChildrenTotal"))
      {
         sc.setSortChildrenTotal(data.getAttribute("sortChildrenTotal").getBooleanValue());
      }
      if (data.hasAttribute("leftSideNewer"))
      {
         sc.setLeftSideNewer(data.getAttribute("leftSideNewer").getBooleanValue());
      }
      if (data.hasAttribute("checkTopLevel"))
      {
         sc.setCheckTopLevel(data.getAttribute("checkTopLevel").getBooleanValue());
      }
      if (data.hasAttribute("maxDepth"))
      {
         // The long value is narrowed to int, so a value outside the int range wraps around.
         sc.setMaxDepth((int) data.getAttribute("maxDepth").getLongValue());
      }
      if (data.hasAttribute("leftSideContext"))
      {
         sc.setLeftSideContext((Dialog) data.getAttribute("leftSideContext").getValue());
      }
      if (data.hasAttribute("rightSideContext"))
      {
         sc.setRightSideContext((Dialog) data.getAttribute("rightSideContext").getValue());
      }
      if (data.hasAttribute("expansionInfos"))
      {
         Map<EntityType, ExpansionInfo> expansionInfos = (Map<EntityType, ExpansionInfo>) data.getAttribute("expansionInfos").getValue();
         // Each entry goes through addExpansionInfo so it is re-keyed as "system$type" like
         // entries added directly.
         expansionInfos.forEach(sc::addExpansionInfo);
      }
      if (data.hasAttribute("mappingInfos"))
      {
         ((Map<EntityType, MappingInfo>) data.getAttribute("mappingInfos").getValue()).forEach(sc::addMappingInfo);
      }
      if (data.hasAttribute("sortInfos"))
      {
         // The attribute is read under the plural name "sortInfos" but holds a single SortInfo.
         sc.setSortInfo((SortInfo) data.getAttribute("sortInfos").getValue());
      }
      if (data.hasAttribute("comparisonInfos"))
      {
         ((Map<EntityType, ComparisonInfo>) data.getAttribute("comparisonInfos").getValue()).forEach(sc::addComparisonInfo);
      }
      return sc;
   }
   
}
