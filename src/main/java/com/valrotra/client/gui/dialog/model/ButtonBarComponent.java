/*
 * Holds the components of a dialog's button bar. load turns the children of a configuration
 * element into loaded components in document order, createButtonPanel hands them to a
 * ButtonBarLayoutVisitor to fill a Swing panel, and createNodes writes them back to configuration
 * nodes in the same order.
 */
package com.valrotra.client.gui.dialog.model;

import com.veltaren.client.gui.dialog.model.ButtonBarLayoutVisitor;
import com.valrotra.client.gui.dialog.IDialogProvider;
import com.valrotra.client.gui.dialog.model.grid.IFieldComponent;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.configuration.CfgNode;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JPanel;

public class ButtonBarComponent {
   private CfgNode node;
   private ArrayList<IFieldComponent> formComponents = new ArrayList<IFieldComponent>();

   public ButtonBarComponent( CfgNode node ) {
      this.node = node;
   }

   /**
    * Only children keyed "attribute", "button" or "popup" become components, and other keys are
    * skipped. Each is loaded with the same dialog type, preset and provider before it is added; a
    * button gets empty defaults for name and action, and a popup gets a single space as its name.
    */
   public void load( CfgNode dialogElement, EntityType dialogType, Dialog preset, boolean isForInfo, FormComponent.DefaultTypeProvider typeProvider ) {
      Iterator<CfgNode> nodes = dialogElement.getChildren().iterator();
      while( nodes.hasNext() ) {
         // This local shadows the node field, which stays the bar's own node from the constructor.
         CfgNode node = nodes.next();
         IFieldComponent comp = null;
         if( node.getKey().equals( "attribute" ) )
            comp = new AttributeComponent( node );
         else if( node.getKey().equals( "button" ) )
            comp = new ButtonComponent( node.getAttribute( "name", "" ), node.getAttribute( "action", "" ), node );
         else if( node.getKey().equals( "popup" ) )
            comp = new PopupComponent( node.getAttribute( "name", " " ), node );
         if( comp == null )
            continue;
         comp.load( node, dialogType, preset, isForInfo, typeProvider );
         addField( comp );
      }
   }

   public void addField( IFieldComponent buttonComponent ) {
      formComponents.add( buttonComponent );
   }

   public CfgNode getNode() {
      return node;
   }

   /**
    * The components are copied to an array, so the visitor gets the list as it was at this call,
    * together with this bar's node.
    */
   public void createButtonPanel( IDialogProvider queryPanel, JPanel buttonPanel ) {
      IFieldComponent[] fields = formComponents.toArray( new IFieldComponent[0] );
      ButtonBarLayoutVisitor visitor = new ButtonBarLayoutVisitor( queryPanel );
      visitor.createButtonBar( buttonPanel, fields, node );
   }

   /**
    * Produces one node per component in the order they were added; an empty bar gives an empty
    * array.
    */
   public CfgNode[] createNodes() {
      CfgNode[] result = new CfgNode[formComponents.size()];
      for( int i = 0; i < formComponents.size(); i++ ) {
         IFieldComponent fieldComponent = formComponents.get( i );
         result[i] = fieldComponent.createNode();
      }
      return result;
   }

   public boolean isEmpty() {
      return formComponents.isEmpty();
   }

}
