/*
 * Builds a sunburst hierarchy by asking the server for child relations, starting from the first
 * entry's entity. apply takes the root handle, and getSunburstList recurses depth-first through
 * each relation's right-hand node. The resulting root ListStruct becomes the single mapped value.
 */
package com.valrotra.client.statisticsanalytics.mapping;

import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.statisticsanalytics.AttributeEntry;
import com.valrotra.client.statisticsanalytics.MappedAttributeData;
import com.valrotra.client.statisticsanalytics.VisualizationConfig;
import com.valrotra.client.statisticsanalytics.VisualizationData;
import com.valrotra.client.statisticsanalytics.VisualizationEntry;
import com.valrotra.client.statisticsanalytics.techniques.Sunburst;
import com.valrotra.client.statisticsanalytics.techniques.VisualAttribute;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.Relation;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SunburstStructureMapper extends AbstractDataMapper<Sunburst.ListStruct>{

	private static Logger log = Logger.getLogger(SunburstStructureMapper.class);

	/**
	 * These role and relation names stay fixed and are passed to every getRelations query.
	 */
	private String nextRole = "AllChildren";
	private String nextRelation = "Root";


	@Override
	protected void apply(VisualizationConfig config, VisualizationData data, MappedAttributeData<Sunburst.ListStruct> visualData, AttributeEntry sourceEntry, 
			VisualAttribute targetAttribute, List<VisualizationEntry> entries) {

		// Only the first entry is used, so entries must not be empty.
		EntityHandle rootEntityHandle = entries.get(0).getHandle();
		List<Sunburst.ListStruct> result = getSunburstList(rootEntityHandle.getEntity(), rootEntityHandle.getRelation());
		visualData.getValues().add(result.get(0));
		log.info("test");

	}


	// Builds the tree of child relations below the given entity recursively
	private List<Sunburst.ListStruct> getSunburstList(Entity entity, Entity relation){
		List<Sunburst.ListStruct> result = new ArrayList<Sunburst.ListStruct>();	
		Sunburst.ListStruct entry = new Sunburst.ListStruct(entity, relation);
		result.add(entry);
		try {
			// A failed query is logged by the catch below and leaves this node without new
			// children. subList is replaced with a new list only when at least one relation comes
			// back.
			Relation[] rel = ServerApi.getClient().getRelations(null, entity.getType(), entity, nextRole, nextRelation, new Dialog()).getValue();
			if(rel.length > 0) {
				entry.subList = new ArrayList<>();
			}
			for(Relation r : rel) {
				// Each recursive call returns a one-element list holding that child's whole
				// subtree.
				entry.subList.addAll(getSunburstList(r.getRightNode(), r.getRelation()));			
			}
		} catch (CommandException e) {
			log.info(e);
		}
		return result;
	}
}
