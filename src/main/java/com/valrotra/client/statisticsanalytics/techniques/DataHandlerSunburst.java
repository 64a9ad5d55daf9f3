/*
 * Computes weights over a tree of ListStruct entries in place, then hands the same list back
 * through getStructure. The constructor takes index 0 as the root, reads its total weight, and
 * then walks the root's subList tree depth-first. For each node, getCorrectAttribute picks
 * attributes by relation type and calcWeightFromAttributes turns them into a weight. Children are
 * always computed from their parent's freshly set weight, so the recursion order matters.
 */
package com.valrotra.client.statisticsanalytics.techniques;

import com.valrotra.client.statisticsanalytics.techniques.Sunburst.ListStruct;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.Entity;

import java.util.List;

import org.apache.log4j.Logger;

public class DataHandlerSunburst
{
    private static Logger log = Logger.getLogger( DataHandlerSunburst.class );
    private List<ListStruct> structure;
    /**
     * Total weight of the root entry; it is the starting parent weight for the whole tree.
     */
    private Double gesWeight = 0.0;
    
    
    public DataHandlerSunburst (List<ListStruct> data)
    {
        this.structure = data;
        ListStruct firstEntry = this.structure.get (0);
        // The root is looked up with its own relation, normally null, so only a "Part" entity's
        // CalculatedWeightInUnit gives it a weight.
        Attribute attrib = getCorrectAttribute (firstEntry.entity, firstEntry.relation)[0];   
        this.gesWeight = (Double) attrib.getValue();
        firstEntry.weight = this.gesWeight;
        firstEntry.percentOfParentWeight = 1d;
        // Only entries reachable from the root's subList are visited; other top-level list entries
        // keep whatever weights they already had.
        calcWeights (gesWeight, firstEntry.subList);
    }
    
    
    public List<ListStruct> getStructure()
    {
        return this.structure;
    }
    
    
    /**
     * Sets weight and share for each entry, then recurses with that entry's weight as the new
     * parent. A null subList ends a branch.
     */
    private void calcWeights (Double parentWeight, List<ListStruct> subStructList)
    {
        for (ListStruct entry:subStructList)
        {                        
            entry.weight = calcWeightFromAttributes(parentWeight, getCorrectAttribute (entry.entity, entry.relation) );
            // Share of the parent, e.g. 30 of 200 gives 0.15. A parent weight of zero yields NaN
            // or infinity here, by double arithmetic.
            entry.percentOfParentWeight = entry.weight/parentWeight;
            
            if ( entry.subList != null)
            {
                calcWeights (entry.weight, entry.subList);
            }            
        }
    }


    /**
     * Returns 0 when no attributes were found. A filled second slot means a count: unit weight
     * times number, e.g. 2.5 × 4 = 10.
     */
    private Double calcWeightFromAttributes (Double parentWeight, Attribute[] attribute)
    {
        Double result = 0d;
        if (attribute == null)
        {
            return result;
        }
        
        if ( attribute[1] != null)
        {
            result = ((Double) attribute[0].getValue()) * ((Double) attribute[1].getValue());            
        }
        else
        {
            // "Value" attributes are read as a percentage of the parent, e.g. 15 of a parent
            // weight of 200 gives 30.
            if ( attribute[0].getName().equals("Value"))
            {                                  
                result = (parentWeight * (Double) attribute[0].getValue())/100;
            }
            else
            {                                     
                // Any other single attribute is taken as an absolute weight. Every cast here needs
                // the attribute to hold a Double.
                result = (Double) attribute[0].getValue();
            }                
        }
        
        return result;
    }
    

    /**
     * Slot 0 holds the weight or percentage attribute; slot 1 is only set for PartContainsPart and
     * holds the "Number" count.
     */
    private Attribute[] getCorrectAttribute ( Entity entity, Entity relation)
    {
        Attribute[] result = new Attribute[2];
        Attribute[] entityAttributes = entity.getAttributes();        
        
        if (relation==null)
        {
            if ( entity.getType().getType().equals("Part"))
            {            
                for (Attribute entityAttribute:entityAttributes)
                {
                    if (entityAttribute.getName().equals ("CalculatedWeightInUnit"))
                    {
                    result[0] = entityAttribute;
                    return result;
                    }
                }
            }
        }
        else
        {                        
            Attribute[] relationAttributes = relation.getAttributes();
            
            // Both attributes are needed here: without a "Number" attribute on the relation, the
            // search falls through and null is returned.
            if ( relation.getType().getType().equals("PartContainsPart"))
            {
                for (Attribute entityAttribute:entityAttributes)
                {
                   if (entityAttribute.getName().equals ("CalculatedWeightInUnit"))
                   {
                   result[0] = entityAttribute;
                   break;
                   }
                }
                
                for (Attribute relationAttribute:relationAttributes)
                {
                   if (relationAttribute.getName().equals ("Number"))
                   {
                   result[1] = relationAttribute;
                   return result;
                   }
                }
            
            }
            else if ( relation.getType().getType().equals("PartContainsSFPart"))
            {
                // Sub-part and material relations carry their own absolute weight on the relation.
                for (Attribute relationAttribute:relationAttributes)
                {
                   if (relationAttribute.getName().equals ("WeightInUnit"))
                   {
                   result[0] = relationAttribute;
                   return result;
                   }                    
                }
                
            }
            else if ( relation.getType().getType().equals("SFPartContainsMaterial"))
            {
                // Material and substance shares are percentages, resolved against the parent in
                // calcWeightFromAttributes.
                for (Attribute relationAttribute:relationAttributes)
                {
                   if (relationAttribute.getName().equals ("Value"))
                   {
                   result[0] = relationAttribute;
                   return result;
                   }
                }
            }
            else if ( relation.getType().getType().equals("MaterialContainsSubstance"))
            {
                for (Attribute relationAttribute:relationAttributes)
                {
                   if (relationAttribute.getName().equals ("Value"))
                   {
                   result[0] = relationAttribute;
                   return result;
                   }
                }
            }
            else if ( relation.getType().getType().equals("PartContainsMaterial"))
            {
                for (Attribute relationAttribute:relationAttributes)
                {
                   if (relationAttribute.getName().equals ("WeightInUnit"))
                   {
                   result[0] = relationAttribute;
                   return result;
                   }
                }
            }
        }
        // Null is returned for unknown relation types or missing attributes; such entries get a
        // weight of zero, while the constructor indexes the result directly and would throw.
        return null;
    }     
}
