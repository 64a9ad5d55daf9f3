package com.valrotra.client.kernel;

import com.valrotra.client.webservice.IServiceRouter;
import com.valrotra.client.webservice.ServiceCall;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Standard implementation of ServiceRouter. 
 */
public class ServiceRouter implements IServiceRouter
{
  private static Logger log = LoggerFactory.getLogger( ServiceRouter.class );
  /**
   * Routes go from one call to another and also cache negative lookups as null values, so a null
   * from get can mean either unknown or known to be not routed.
   */
  private Map<ServiceCall,ServiceCall> serviceRoutings = new HashMap<ServiceCall,ServiceCall>();

  @Override
  public void configure( CfgNode node ) throws CfgException
  {
    // Expected structure:
    // <service>
    //   <to ... name=.../>
    //   <from ... name=.../>
    //   <from .../>
    // </service>
    // Exactly one <to> and at least one <from>; the from-name defaults to the to-name.

    for ( CfgNode serviceNode : node.getChildren( "service" ) )
    {
      CfgNode[] toServiceNodes = serviceNode.getChildren( "to" );
      if ( toServiceNodes.length != 1 )
      {
        throw new CfgException( serviceNode, "Must have exactly one <to>-node" );
      }

      CfgNode[] fromServiceNodes = serviceNode.getChildren( "from" );
      if ( fromServiceNodes.length < 1 )
      {
        throw new CfgException( serviceNode, "Must have at least one <from>-node" );
      }

      CfgNode toServiceNode = toServiceNodes[ 0 ];
      EntityType toType = EntityType.getEntityType( toServiceNode );
      String toService = toServiceNode.getAttribute( "name" );
      ServiceCall toServiceCall = new ServiceCall( toType, toService );

      for ( CfgNode fromServiceNode : fromServiceNodes )
      {
        EntityType fromType = EntityType.getEntityType( fromServiceNode );
        // A <from> without a name reuses the <to> service name, so only the type is rerouted.
        String fromService = fromServiceNode.getAttribute( "name", toService );
        ServiceCall fromServiceCall = new ServiceCall( fromType, fromService );
        // A later <service> mapping the same from-call overwrites the earlier one.
        serviceRoutings.put( fromServiceCall, toServiceCall );
        log.debug( "{} => {}", fromServiceCall, toServiceCall );
      }
    }
  }

  /** Returns to-ServiceCall if from-ServiceCall is known to be rerouted.
   * Otherwise, returns from-ServiceCall.
   * 
   * @param fromServiceCall from-ServiceCall
   * @return to-ServiceCall or from-ServiceCall
   */
  @Override
  public ServiceCall routeService( ServiceCall fromServiceCall )
  {
    ServiceCall toServiceCall = getServiceCall( fromServiceCall );
    return ( toServiceCall == null ) ? fromServiceCall : toServiceCall;
  }

  /** Returns the to-service call or null. */
  protected ServiceCall getServiceCall( ServiceCall fromServiceCall )
  {
    // This map is mutated during lookups and is not synchronized, so concurrent routing requires
    // outside locking.
    ServiceCall toServiceCall = serviceRoutings.get( fromServiceCall );
    if ( toServiceCall != null )
    {
      return toServiceCall; // cache hit for real type
    }

    // Here, we search routings for inherited type.
    EntityType fromType = fromServiceCall.getType();
    // Parents are checked in the order getAllParents returns them, and the first match wins; the
    // type itself is skipped.
    for ( EntityType parent : ServerApi.getClient().getAllParents( fromType ) )
    {
      if ( parent.equals( fromType ) == false )
      {
        ServiceCall parentFromCall = new ServiceCall( parent, fromServiceCall.getService() );
        ServiceCall parentToCall = serviceRoutings.get( parentFromCall );
        if ( parentToCall != null )
        {
          // Remember the routing inherited from the parent type.
          serviceRoutings.put( fromServiceCall, parentToCall );
          return parentToCall;
        }
      }
    }
    // Here, now we know the type is not rerouted!
    serviceRoutings.put( fromServiceCall, null );

    return null;
  }
}
