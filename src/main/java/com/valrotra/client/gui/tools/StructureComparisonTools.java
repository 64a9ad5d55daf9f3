package com.valrotra.client.gui.tools;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.treetable.EntityTreeNode;
import com.valrotra.client.gui.treetable.TableCellValue;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.result.StructureComparisonDetail;
import com.valrotra.datamodel.result.StructureComparisonInfo;
import com.valrotra.datamodel.result.StructureComparisonResult;
import com.valrotra.datamodel.structurecomparison.AttributeComparisonInfo;
import com.valrotra.datamodel.structurecomparison.AttributeMappingInfo;
import com.valrotra.datamodel.structurecomparison.ComparisonInfo;
import com.valrotra.datamodel.structurecomparison.ExpansionInfo;
import com.valrotra.datamodel.structurecomparison.MappingInfo;
import com.valrotra.datamodel.structurecomparison.RelationInfo;
import com.valrotra.datamodel.structurecomparison.SortInfo;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Reihe von nützlichen Funktionen für die Arbeit mit Strukturen-Vergleichen
 * im Browser.
 *
 */
public class StructureComparisonTools
{
   /**
    * Expandiert den Baum ab dem übergebenen Knoten, bis alle Änderungen
    * sichtbar sind.
    * 
    * @param browser Browser, der behandelt werden soll
    * @param node Knoten, ab dem expandiert wird.
    * @param skipRootNode True, wenn der Wurzelknoten von der Behandlung
    *                     auszunehmen ist.
    */
   public static void expandUntilChangeIsVisible(IBrowser browser, 
                                                 EntityTreeNode node,
                                                 boolean skipRootNode)
   {
      doExpandUntilChangeIsVisible(browser, node, skipRootNode);
   }

   /**
    * Recursive worker. A changed node stops the descent, because it is already visible once its
    * parent has been expanded. skipNode is true only for the first call, so a changed root is
    * still expanded when the caller asks for that.
    */
   private static void doExpandUntilChangeIsVisible(IBrowser browser, EntityTreeNode node, boolean skipNode)
   {
      // Only the starting node can be skipped here; every recursive call passes false, so any
      // changed descendant ends expansion on its branch.
      if ((isChanged(node) == true) && (skipNode == false))
      {
         return;
      }
      // Subtrees without any change stay collapsed. This check is itself a full recursive scan, so
      // large trees are walked more than once.
      if (hasChangeBelow(node) == false)
      {
         return;
      }
      // The node is expanded before its children are read, so the child count and child nodes
      // below reflect the expanded row.
      browser.expandRow(node.getEntityHandle(), true);
      int childCount = node.getChildCount();
      for (int i=0;i<childCount;i++)
      {
         EntityTreeNode childNode = (EntityTreeNode) node.getChildAt(i);
         doExpandUntilChangeIsVisible(browser, childNode, false);
      }
   }
   
   
   /**
    * Gibt die StrucuterComparisonInfo für den übergebenen Knoten zurück.
    * @param node Knoten, für den die Info zurückgegeben werden soll.
    * @return StrucuterComparisonInfo, die er den zugrundeliegende relation Link
    *         referenziert.
    */
   public static StructureComparisonInfo getInfo(EntityTreeNode node)
   {
      // The comparison info is looked up by the pair of relation and entity from the node's
      // handle, not by the entity alone. The same entity under different relations can therefore
      // carry different infos.
      Entity relation = node.getEntityHandle().getRelation();
      Entity entity = node.getEntityHandle().getEntity();
      return StructureComparisonResult.getInfo(relation, entity);
   }
   
   /**
    * Gibt die an dieser Zelle für den aktuellen Zellenwert dargestellte
    * StructureComparisoInfo zurück. 
    * 
    * @return Anzugezeigende StructureComparisonInfo. Kann null sein.
    */
   public static StructureComparisonInfo getInfo(TableCellValue cellValue)
   {
      return getInfo(cellValue.getNode());
   }
   
   /**
    * Gibt true zurück, wenn der übergebene Knoten eine Änderung darstellt.
    * 
    */
   public static boolean isChanged(EntityTreeNode node)
   {
      StructureComparisonInfo info = getInfo(node);
      // A node with no info (null) counts as unchanged, the same as IDENTICAL.
      return ((info != null) && (info.getDetail() != StructureComparisonDetail.IDENTICAL));
   }
   
   /**
    * Gibt true zurück, wenn der übergebene Knoten, oder einen Knoten unterhalb
    * des übergeben Knotens eine Änderung darstellt.
    */
   public static boolean hasChangeBelow(EntityTreeNode node)
   {
      // This is a depth-first search that returns on the first hit. A changed node returns true
      // without looking at its children.
      if (isChanged(node) == true)
      {
         return true;
      }
      int childCount = node.getChildCount();
      for (int i=0;i<childCount;i++)
      {
         EntityTreeNode childNode = (EntityTreeNode) node.getChildAt(i);
         if (hasChangeBelow(childNode) == true)
         {
            return true;
         }
      }
      return false;
   }
   
   /**
    * Liefert für alle definierten Korytpen die Expansions-Informationen des
    * Parameters expansionInfos bzw. expansionInfos|<systemname> zurück.
    * 
    * @param context Context, für den die Expansionen ermittelt werden sollen.
    * @param system Systemname, für den die Expansionen ermittelt werden sollen.
    * @return Expansions-Infos.
    */
   public static Map<EntityType, ExpansionInfo> getExpansionInfos(CommandContext context, String system)
   {
      // A null system reads the global parameter "expansionInfos". Otherwise the name is
      // "expansionInfos|" plus the system, for example "expansionInfos|A".
      String parameterName = "expansionInfos" + (system == null ? "" : "|" + system);
      CfgNode expandInfosNode = (CfgNode)context.getCommandParameter().getParameter(parameterName);
      return getExpansionInfos(expandInfosNode);
   }
   
   /**
    * Wandelt das übergebene Konfigurationselement in eine Map von Entitätstypen zu
    * den dazugehörigen <code>ExpantionInfo</code>-Objekten um.
    *
    * @return Gefundenes Objekt. Bei einem fehlenden Element wird eine leere Map zurückgegeben.
    */
   public static Map<EntityType, ExpansionInfo> getExpansionInfos(CfgNode expandInfosNode)
   {
      Map<EntityType, ExpansionInfo> expansionInfos = new HashMap<EntityType, ExpansionInfo>();
      if (expandInfosNode != null)
      {
         // If a type occurs in more than one expansioninfo element, the later element replaces the
         // earlier one in the map.
         for (CfgNode expandinfo : expandInfosNode.getChildren("expansioninfo"))
         {
            EntityType expandType = EntityType.getEntityType(expandinfo);
            CfgNode[] expandNodes = expandinfo.getChildren("expand");
            // The array order follows the order of the expand elements in the configuration.
            RelationInfo[] relationInfos = new RelationInfo[expandNodes.length];
            for (int i = 0; i < expandNodes.length; i++)
            {
               CfgNode expandNode = expandNodes[i];
               String role = expandNode.getAttribute("role");
               String relation = expandNode.getAttribute("relation");
               relationInfos[i] = new RelationInfo(role, relation);
            }
            expansionInfos.put(expandType, new ExpansionInfo(relationInfos));
         }
      }
      return expansionInfos;
   }
   
   /**
    * Liefert für alle definierten Korytpen die Vergleichs-Informationen des
    * Parameters comparisonInfos bzw. comparisonInfos|<systemname> zurück.
    * 
    * @param context Context, für den die Vergleiche ermittelt werden sollen.
    * @param system Systemname, für den die Vergleiche ermittelt werden sollen.
    * @return Vergleichs-Infos.
    */
   public static Map<EntityType, ComparisonInfo> getComparisonInfos(CommandContext context, String system)
   {
      String parameterName = "comparisonInfos" + (system == null ? "" : "|" + system);
      CfgNode comparisonInfosNode = (CfgNode)context.getCommandParameter().getParameter(parameterName);
      return getComparisonInfos(comparisonInfosNode);
   }
   
   /**
    * Wandelt das übergebene Konfigurationselement in eine Map von Entitätstypen zu
    * den dazugehörigen <code>ComparisonInfo</code>-Objekten um.
    *
    * @return Gefundenes Objekt. Bei einem fehlenden Element wird eine leere Map zurückgegeben.
    */
   public static Map<EntityType, ComparisonInfo> getComparisonInfos(CfgNode comparisonInfosNode)
   {
      Map<EntityType, ComparisonInfo> comparisonInfos = new HashMap<EntityType, ComparisonInfo>();
      if (comparisonInfosNode != null)
      {
         for (CfgNode comparisonInfoNode : comparisonInfosNode.getChildren("comparisoninfo"))
         {
            // Later comparisoninfo elements for the same type overwrite earlier ones.
            EntityType expandType = EntityType.getEntityType(comparisonInfoNode);
            CfgNode[] comparisonNodes = comparisonInfoNode.getChildren("compare");
            ArrayList<AttributeComparisonInfo> infos = new ArrayList<AttributeComparisonInfo>(comparisonNodes.length);
            for (CfgNode node : comparisonNodes)
            {
               String name = node.getAttribute("name");
               // A "rel." prefix marks an attribute of the relation. The prefix is four characters
               // long and is cut off before building the key, so "rel.amount" becomes the key name
               // "amount".
               boolean isRelationAttribute = name.startsWith("rel.");
               AttributeKey key = AttributeKey.getInstance(isRelationAttribute ? name.substring(4) : name,
                                                           node.getAttribute("system"),
                                                           node.getAttribute("identifier", null),
                                                           node.getAttribute("form", null));
               String comparatorClassName = node.getAttribute("class", null);
               boolean comparatorOnly = Getter.getBooleanAttribute(node, "comparatorOnly", false);
               AttributeComparisonInfo info = new AttributeComparisonInfo(key, isRelationAttribute, comparatorClassName, comparatorOnly);
               infos.add(info);
            }
            comparisonInfos.put(expandType, new ComparisonInfo(infos.toArray(new AttributeComparisonInfo[] {})));
         }
      }
      return comparisonInfos;
   }

   /**
    * Liefert für alle definierten Korytpen die Popup-Menü-Einträge zurück.
    * @param popupMenuNodes Enhält die Eintragungen für die einzelnen Entitätstypen.
    * @return Zusammengefasste Popup-Nodes.
    */
   public static Map<EntityType, CfgNode> getPopupNodes(CfgNode popupMenuNodes)
   {
      Map<EntityType, CfgNode> popupNodes = new HashMap<EntityType, CfgNode>();
      if (popupMenuNodes != null)
      {
         for (CfgNode popupMenuNode : popupMenuNodes.getChildren("popupmenu"))
         {
            EntityType expandType = EntityType.getEntityType(popupMenuNode);
            // A deep copy is taken so that removing the type attributes below does not change the
            // shared configuration node.
            CfgNode nodeCopy = popupMenuNode.copy(null, /* deep copy */ true);
            // Diese Attribute dienen nur der Ermittlung des Typs
            nodeCopy.removeAttribute("name");
            nodeCopy.removeAttribute("system");
            popupNodes.put(expandType, nodeCopy);
         }
      }
      return popupNodes;
   }

   /**
    * Liefert für das angegebene System die Sortierinformationen des Parameters sortInfos bzw. sortInfos|<systemname> zurück.
    * @param context Kontext, dessen Kommandoparameter gelesen wird.
    * @param system Systemname, für den die Sortierung ermittelt werden soll.
    * @return Sortierinformationen für alle werte-tragenden Attribute.
    */
   public static List<AttributeComparisonInfo> getSortInfos(CommandContext context, String system)
   {
      String parameterName = "sortInfos" + (system == null ? "" : "|" + system);
      CfgNode sortInfosNode = (CfgNode)context.getCommandParameter().getParameter(parameterName);
      return getSortInfos(sortInfosNode);
   }
   
   /**
    * Wandelt das übergebene Konfigurationselement in eine Liste von Sortierinformationen um.
    * @param sortInfosNode Konfigurationselement, anhand dessen die Sortierung festgelegt wird.
    * @return Sortierinformationen. Bei einem fehlenden Element wird eine leere Liste zurückgegeben.
    */
   public static List<AttributeComparisonInfo> getSortInfos(CfgNode sortInfosNode)
   {
      List<AttributeComparisonInfo> infos = new LinkedList<AttributeComparisonInfo>();
      if (sortInfosNode != null)
      {
         // Unlike the other parsers, sort infos are a flat list with no per-type map. Their order
         // is the order of the sort elements, which is the sort priority.
         CfgNode[] sortNodes = sortInfosNode.getChildren("sort");
         AttributeComparisonInfo[] sortAttributeInfos = new AttributeComparisonInfo[sortNodes.length];
         for (int i = 0, sortNodesLength = sortNodes.length; i < sortNodesLength; i++)
         {
            CfgNode node = sortNodes[i];
            String name = node.getAttribute("name");
            boolean isRelationAttribute = name.startsWith("rel.");
            AttributeKey key = AttributeKey.getInstance(isRelationAttribute ? name.substring(4) : name,
                                                        node.getAttribute("system"),
                                                        node.getAttribute("identifier", null),
                                                        node.getAttribute("form", null));
            String comparatorClassName = node.getAttribute("class", null);
            boolean comparatorOnly = Getter.getBooleanAttribute(node, "comparatorOnly", false);
            sortAttributeInfos[i] =
               new AttributeComparisonInfo(key, isRelationAttribute, comparatorClassName, comparatorOnly);
         }
         // Arrays.asList returns a fixed-size view of the array. Callers must not add to or remove
         // from the returned list, unlike the empty LinkedList returned when no node is present.
         infos = Arrays.asList(sortAttributeInfos);
      }
      return infos;
   }
   
   /**
    * Liefert für alle definierten Korytpen die Mapping-Informationen des
    * Parameters mappingInfos bzw. mappingInfos|<systemname> zurück.
    * 
    * @param context Context, für den die Mappings ermittelt werden sollen.
    * @param system Systemname, für den die Mappings ermittelt werden sollen.
    * @return Mapping-Infos.
    */
   public static Map<EntityType, MappingInfo> getMappingInfos(CommandContext context, String system)
   {
      String parameterName = "mappingInfos" + (system == null ? "" : "|" + system);
      CfgNode mappingInfosNode = (CfgNode)context.getCommandParameter().getParameter(parameterName);
      return getMappingInfos(mappingInfosNode);
   }
   
   /**
    * Wandelt das übergebene Konfigurationselement in eine Map von Entitätstypen zu
    * den dazugehörigen <code>MappingInfo</code>-Objekten um.
    *
    * @return Gefundenes Objekt. Bei einem fehlenden Element wird eine leere Map zurückgegeben.
    */
   public static Map<EntityType, MappingInfo> getMappingInfos(CfgNode mappingInfosNode)
   {
      Map<EntityType, MappingInfo> mappingInfos = new HashMap<EntityType, MappingInfo>();
      if (mappingInfosNode != null)
      {
         for (CfgNode mappingInfoNode : mappingInfosNode.getChildren("mappinginfo"))
         {
            EntityType mappingType = EntityType.getEntityType(mappingInfoNode);
            CfgNode[] mapNodes = mappingInfoNode.getChildren("map");
            AttributeMappingInfo[] attributeMappingInfos = new AttributeMappingInfo[mapNodes.length];
            for (int i = 0; i < mapNodes.length; i++)
            {
               CfgNode mapNode = mapNodes[i];
               // The target child is read from inside the map element, while the source key is
               // read from the map element itself.
               CfgNode targetNode = mapNode.getChild("target");
               AttributeKey sourceKey = AttributeKey.getAttributeKey(mapNode);
               String className = mapNode.getAttribute("class", null);
               AttributeKey targetKey = AttributeKey.getAttributeKey(targetNode);
               attributeMappingInfos[i] = new AttributeMappingInfo(sourceKey, targetKey, className);
            }
            mappingInfos.put(mappingType, new MappingInfo(attributeMappingInfos));
         }
      }
      return mappingInfos;
   }

   /**
    * Fügt die globalen Expansions-Informationen der angegebenen Map zum Dialog hinzu.
    * @param dialog Dialog, in dem das Attibut gesetzt werden soll.
    * @param infos Map, aus der die Informationen gelesen werden.
    */
   public static void addExpansionInfos(Dialog dialog, Map<EntityType, ExpansionInfo> infos)
   {
      // An empty map adds no attribute at all, so the dialog then carries no "expansionInfos"
      // attribute. Absence means no configuration, not an empty one.
      if (infos.isEmpty() == false)
      {
         dialog.addAttribute(new Attribute("expansionInfos", "CORE", infos));
      }
   }

   /**
    * Fügt die globalen Vergleichs-Informationen der angegebenen Map zum Dialog hinzu.
    * @param dialog Dialog, in dem das Attibut gesetzt werden soll.
    * @param infos Map, aus der die Informationen gelesen werden.
    */
   public static void addComparisonInfos(Dialog dialog, Map<EntityType, ComparisonInfo> infos)
   {
      if (infos.isEmpty() == false)
      {
         dialog.addAttribute(new Attribute("comparisonInfos", "CORE", infos));
      }
   }

   /**
    * Fügt die globalen Sortier-Informationen der angegebenen Map zum Dialog hinzu.
    * @param dialog Dialog, in dem das Attibut gesetzt werden soll.
    * @param infos Map, aus der die Informationen gelesen werden.
    */
   public static void addSortInfos(Dialog dialog, List<AttributeComparisonInfo> infos)
   {
      // The list is wrapped in a SortInfo rather than stored directly, unlike the maps in the
      // sibling methods.
      if (infos.isEmpty() == false)
      {
         AttributeComparisonInfo[] sortAttributeInfos = infos.toArray(new AttributeComparisonInfo[0]);
         dialog.addAttribute(new Attribute("sortInfos", "CORE", new SortInfo(sortAttributeInfos)));
      }
   }
   
   /**
    * Fügt die globalen Mapping-Informationen der angegebenen Map zum Dialog hinzu.
    * @param dialog Dialog, in dem das Attibut gesetzt werden soll.
    * @param infos Map, aus der die Informationen gelesen werden.
    */
   public static void addMappingInfos(Dialog dialog, Map<EntityType, MappingInfo> infos)
   {
      if (infos.isEmpty() == false)
      {
         dialog.addAttribute(new Attribute("mappingInfos", "CORE", infos));
      }
   }

   /**
    * Zeigt das übergebene Vergleichs-Ergebnis in dem Browser an, der über den übergebenen Kommandokontext
    * bestimmt wird. Die Browser-Konfiguration ergibt sich aus dem Ergebnistyp und dem Ansichtsnamen
    * des Kontexts.
    *
    * @param context Kontext, anhand dessen der Browser bestimmt wird.
    * @param result Anzuzeigendes Vergleichsergebnis.
    * @param skipRootNode True, wenn der Wurzelknoten beim Expandieren nicht als Änderung gilt.
    */
   public static void showComparisonResultInBrowser(CommandContext context, StructureComparisonResult result, final boolean skipRootNode)
   {
      // The browser configuration is chosen from the result type derived from the type of the
      // right-hand node, so the right side decides how the result is shown.
      EntityType resultType = context.getResultType(result.getValue().getComparisonResult().getRightNode().getType());
      final IBrowser browser = context.getTargetBrowser(true);
      String browserViewName = context.getBrowserViewName();
      BrowserConfig browserConfig = Application.instance().getTypeConfigurationLoader()
                                               .getBrowserConfig(resultType, browserViewName);
      showComparisonResultInBrowser(result, browser, browserConfig, skipRootNode);
   }

   /**
    * Zeigt das übergebene Vergleichs-Ergebnis in dem uebergebenen Browser an.
    *
    * @param result Anzuzeigendes Vergleichergebnis.
    * @param browser Browser, in dem das Ergebnis angezeigt werden soll.
    * @param browserConfig Konfiguration des Browsers.
    * @param skipRootNode True, wenn der Wurzelknoten beim Expandieren nicht als Änderung gilt.
    */
   public static void showComparisonResultInBrowser(StructureComparisonResult result, final IBrowser browser,
                                                     BrowserConfig browserConfig, final boolean skipRootNode)
   {
      // The comparison relation is shown as the single root of the browser.
      browser.show(new Relation[]{result.getValue().getComparisonResult()}, browserConfig, false);
      // The wait lets the tree model be built before the expansion step asks it for the root node.
      SwingThreadRunner.waitForSwingUpdate();

      Runnable runnable = new Runnable() {
         @Override
         public void run()
         {
            EntityHandle root = browser.getRootSelection().getSelection();
            EntityTreeNode rootNode = browser.getEntityModel().getTreeNodeByHandle(root);
            StructureComparisonTools.expandUntilChangeIsVisible(browser, rootNode, skipRootNode);
         }
      };
      // Expansion changes Swing components, so it runs on the event dispatch thread.
      SwingThreadRunner.invokeLater(runnable);
   }

   /**
    * Liefert für alle definierten Korytpen die Expansions-Informationen zurück.
    * Dabei sind globale und lokale allgemeine und System-spezifische Infos enthalten,
    * spezifischere Angaben überschreiben allgemeine Angaben.
    *
    * @param context Context, für den die Expansionen ermittelt werden sollen.
    * @param leftSystem System der linken Seite.
    * @param rightSystem System der rechten Seite.
    * @return Zusammengefasste Expansions-Infos.
    */
   public static Map<EntityType, ExpansionInfo> getExpansionInfos(CommandContext context, String leftSystem,
                                                                       String rightSystem)
   {
      // Reihenfolge beibehalten, damit Spezielttere überschreiben!
      Map<EntityType, ExpansionInfo> infos = getExpansionInfos(context, null);
      // Each putAll replaces entries per entity type, so the last source wins. The order is:
      // global, left system, right system, then the pair "left_right". Right-system entries
      // override left-system ones for the same type.
      infos.putAll(getExpansionInfos(context, leftSystem));
      infos.putAll(getExpansionInfos(context, rightSystem));
      // If a system is null, string concatenation produces the literal text "null" here, for
      // example "null_B", and that parameter name is queried.
      infos.putAll(getExpansionInfos(context, leftSystem + '_' + rightSystem));
      return infos;
   }

   /**
    * Liefert für alle definierten Korytpen die Vergleichs-Informationen zurück.
    * Dabei sind globale und lokale allgemeine und System-spezifische Infos enthalten,
    * spezifischere Angaben überschreiben allgemeine Angaben.
    *
    * @param context Context, für den die Vergleiche ermittelt werden sollen.
    * @param leftSystem System der linken Seite.
    * @param rightSystem System der rechten Seite.
    * @return Zusammengefasste Vergleichs-Infos.
    */
   public static Map<EntityType, ComparisonInfo> getComparisonInfos(CommandContext context, String leftSystem,
                                                                         String rightSystem)
   {
      // Reihenfolge beibehalten, damit Spezielttere überschreiben!
      Map<EntityType, ComparisonInfo> infos = getComparisonInfos(context, null);
      infos.putAll(getComparisonInfos(context, leftSystem));
      infos.putAll(getComparisonInfos(context, rightSystem));
      infos.putAll(getComparisonInfos(context, leftSystem + '_' + rightSystem));
      return infos;
   }

   /**
    * Liefert für das angegebene System-Paar die Sortierinformationen.
    *
    *
    * @param context Beliebiger Kontext, dessen Contextparameter: sortInfos|<links>_<rechts> und sortInfos verwendet werden.
    * @param leftSystem System der linken Seite.
    * @param rightSystem System der rechten Seite.
    * @return Sortierinformationen für alle werte-tragenden Attribute.
    */
   public static List<AttributeComparisonInfo> getSortInfos(CommandContext context, String leftSystem,
                                                         String rightSystem)
   {
      // Sort infos are not merged. The pair parameter, for example "sortInfos|A_B", replaces the
      // global list as a whole. The per-system parameters are not consulted.
      List<AttributeComparisonInfo> infos = getSortInfos(context, leftSystem + '_' + rightSystem);
      if (infos.isEmpty())
      {
         // Globale Parameter nur verwenden, wenn keine spezielle vorhande sind.
         infos = getSortInfos(context, null);
      }
      return infos;
   }
   
   /**
    * Liefert für alle definierten Korytpen die Mapping-Informationen zurück.
    * Dabei sind globale und lokale allgemeine und Systemspezifische Infos enthalten,
    * spezifischere Angaben überschreiben allgemeine Angaben.
    * 
    * @param context Context, für den die Mappings ermittelt werden sollen.
    * @param leftSystem Optionaler Systemname der linken Entität.
    * @param rightSystem Optionaler Systemname der rechten Entität.
    * @return Zusammengefasste Mapping-Infos.
    */
   public static Map<EntityType, MappingInfo> getMappingInfos(CommandContext context, String leftSystem, String rightSystem)
   {
      // Reihenfolge beibehalten, damit Spezielttere überschreiben!
      Map<EntityType, MappingInfo> infos = getMappingInfos(context, null);
      infos.putAll(getMappingInfos(context, leftSystem));
      infos.putAll(getMappingInfos(context, rightSystem));
      // The same precedence applies as for expansion infos, with the pair-specific mapping applied
      // last.
      infos.putAll(getMappingInfos(context, leftSystem + '_' + rightSystem));
      return infos;
   }

}
