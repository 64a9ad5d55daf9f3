/*
 * Transfer form of a Relation tree. Each node holds a relation entity, a right-node entity,
 * relation and role names, two optional dialogs and child relations. marshalRelation walks the
 * domain tree recursively, converting entities with REntity and dialogs with RDialog. unmarshal
 * walks back down, rebuilding each child Relation and attaching it with addRelation.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.Relation;

import java.util.Arrays;

public class RRelation implements IRUnmarshallable {

	String _t = "Relation";

	String relationName;

	String roleName;
	
	REntity relation;

	REntity rightNode;
	
	RDialog relationDialog;

    RDialog rightDialog;

	/**
	 * After marshalRelation this is never null; a node without children gets an empty array.
	 */
	RRelation[] children;

	public static RRelation marshalRelation( Relation toMarshal )
	{
		if( toMarshal == null ) return null;
		RRelation result = new RRelation();

		// Each child is marshalled by a recursive call, so the recursion is as deep as the child
		// tree.
		Relation[] nextLevelRelations = toMarshal.getChildren();
		if ( nextLevelRelations != null && nextLevelRelations.length > 0 )
		{
			RRelation[] marshaledNextLevelRelations = new RRelation[nextLevelRelations.length];
			for( int i = 0; i < nextLevelRelations.length; i++)
				marshaledNextLevelRelations[i] = RRelation.marshalRelation( nextLevelRelations[i] );
			result.setChildren( marshaledNextLevelRelations );
		}else{
			// An empty array, not null, marks the absence of children.
			result.setChildren(new RRelation[0]);
		}

		// marshalEntity returns null for a null entity, so a missing relation or right node stays
		// null.
		result.setRelation( REntity.marshalEntity( toMarshal.getRelation() ) );
		result.setRelationName( toMarshal.getRelationName() );
		result.setRightNode( REntity.marshalEntity( toMarshal.getRightNode() ));
		result.setRoleName( toMarshal.getRoleName() );

		// Dialogs are converted only when present and otherwise left null.
		if ( toMarshal.getRelationDialog() != null )
		{
			result.setRelationDialog( RDialog.marshalDialog( toMarshal.getRelationDialog() ) );
		}
		if ( toMarshal.getRightDialog() != null )
		{
			result.setRightDialog( RDialog.marshalDialog( toMarshal.getRightDialog() ) );
		}

		return result;
	}

	public RRelation[] getChildren() { return children; }
	public void setChildren(RRelation[] children) { this.children = children; }

	public REntity getRelation() { return relation; }
	public void setRelation(REntity relation) { this.relation = relation; }

	public REntity getRightNode() { return rightNode; }
	public void setRightNode(REntity rightNode) { this.rightNode = rightNode; }

	public String getRelationName() { return relationName; }
	public void setRelationName(String relationName) { this.relationName = relationName; }

	public String getRoleName() { return roleName; }
	public void setRoleName(String roleName) { this.roleName = roleName; }

	public RDialog getRelationDialog() { return relationDialog; }
	public void setRelationDialog(RDialog relationDialog) { this.relationDialog = relationDialog; }

	public RDialog getRightDialog() { return rightDialog; }
	public void setRightDialog(RDialog rightDialog) { this.rightDialog = rightDialog; }

	@Override
	public Relation unmarshal() {
		// A missing relation or right node reaches the Relation constructor as null.
		Entity relationEntity = null;
		if ( relation != null )
		{
			relationEntity =  relation.unmarshal();
		}
		Entity rightNodeEntity = null;
		if ( rightNode != null)
		{
			rightNodeEntity = rightNode.unmarshal();
		}

		Relation r = new Relation(relationEntity, rightNodeEntity);
		r.setRelationName( relationName );
		r.setRoleName( roleName );
	    // Each child is unmarshalled recursively. A null entry becomes null and is still passed to
	    // addRelation.
	    if(children != null) Arrays.stream( children ).map(child -> child == null ? null : child.unmarshal()).forEach(r::addRelation);
	    // Dialogs are rebuilt only when present, leaving the Relation's own dialog fields
	    // untouched otherwise.
	    if(relationDialog != null) r.setRelationDialog(relationDialog.unmarshal());
	    if(rightDialog != null) r.setRightDialog(rightDialog.unmarshal());

	    return r;
	}

}
