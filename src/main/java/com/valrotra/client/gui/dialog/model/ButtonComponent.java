/*
 * Models a dialog button as a field component whose attribute type holds its name, label, hidden
 * and enabled state. The constructor and load derive the button's action and validate flag from
 * the button name and the action string, and createNode writes the visual flags back to a "button"
 * node. At runtime only ENABLED and HIDDEN can change through update, and createRepresentation
 * disables the built field when the type is not enabled.
 */
package com.valrotra.client.gui.dialog.model;

import com.veltaren.client.gui.dialog.model.ComponentVisitor;
import com.valrotra.client.gui.dialog.IDialogProvider;
import com.valrotra.client.gui.dialog.grid.ComponentBag;
import com.valrotra.client.gui.dialog.model.grid.GridComponentType;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.ListNode;

import java.util.ArrayList;

public class ButtonComponent extends FieldComponent {
   /**
    * Null means no icon; createNode then omits the "icon" attribute and getIcon returns null.
    */
   private String icon = null;
   private boolean defaultButton = false;
   private boolean small;

   @Override
   public String getIcon() {
      return icon;
   }

   public void setIcon( String icon ) {
      this.icon = icon;
   }

   public void setSmall( boolean small ) {
      this.small = small;
   }

   /**
    * The name serves as both name and label until load reads the node. Known action strings fix
    * the validate flag: clear, cancel, load and save turn it off, ok and apply turn it on, and any
    * other action leaves it unchanged.
    */
   public ButtonComponent( String name, String action, CfgNode uiNode ) {
      super( uiNode, "button" );
      attributeType.setName( name );
      attributeType.setLabel( name );
      if( "clearButtonPressed".equals( action ) )
         setValidate( false );
      if( "cancelButtonPressed".equals( action ) )
         setValidate( false );
      if( "loadButtonPressed".equals( action ) )
         setValidate( false );
      if( "saveButtonPressed".equals( action ) )
         setValidate( false );
      if( "okButtonPressed".equals( action ) )
         setValidate( true );
      if( "applyButtonPressed".equals( action ) )
         setValidate( true );
      setAction( action );
   }

   @Override
   public void load( CfgNode node, EntityType dialogType, Dialog preset, boolean isForInfo, FormComponent.DefaultTypeProvider typeProvider ) {
      // super.load runs first, and the button's own attributes are read afterwards; hidden,
      // enabled, name and label fall back to their current values when the node lacks them, while
      // default and small fall back to false.
      super.load( node, dialogType, preset, isForInfo, typeProvider );
      defaultButton = Getter.getBooleanAttribute( node, "default", false );
      small = Getter.getBooleanAttribute( node, "small", false );
      if( node.hasAttribute( "icon" ) )
         icon = node.getAttribute( "icon" );
      // The name is captured before the node's "name" is applied, so the OK, Cancel, Clear and
      // Apply rules below match the name from the constructor, not the one in the node.
      String name = attributeType.getName();
      attributeType.setName( node.getAttribute( "name", name ) );
      attributeType.setLabel( node.getAttribute( "label", attributeType.getLabel() ) );
      attributeType.setHidden( Getter.getBooleanAttribute( node, "hidden", attributeType.isHidden() ) );
      attributeType.setEnabled( Getter.getBooleanAttribute( node, "enabled", attributeType.isEnabled() ) );
      // OK and Apply upgrade an unset or plain ok/apply action to the clone variant, while Cancel
      // and Clear only fill in an action when none is set; name "OK" with action "okButtonPressed"
      // ends as "okAndCloneButtonPressed".
      if( name.equals( "OK" ) ) {
         if( getAction() == null || "okButtonPressed".equals( getAction() ) )
            setAction( "okAndCloneButtonPressed" );
      }
      else if( name.equals( "Cancel" ) ) {
         if( getAction() == null )
            setAction( "cancelButtonPressed" );
      }
      else if( name.equals( "Clear" ) ) {
         if( getAction() == null )
            setAction( "clearButtonPressed" );
      }
      else if( name.equals( "Apply" ) ) {
         if( getAction() == null || "applyButtonPressed".equals( getAction() ) )
            setAction( "applyAndCloneButtonPressed" );
      }
      // The validate flag is set again because the action may have changed above; load and save
      // actions are not handled here.
      if( "clearButtonPressed".equals( getAction() ) )
         setValidate( false );
      if( "cancelButtonPressed".equals( getAction() ) )
         setValidate( false );
      if( "okButtonPressed".equals( getAction() ) || "okAndCloneButtonPressed".equals( getAction() ) )
         setValidate( true );
      if( "applyButtonPressed".equals( getAction() ) || "applyAndCloneButtonPressed".equals( getAction() ) )
         setValidate( true );
   }

   @Override
   public void accept( ComponentVisitor visitor ) {
      visitor.visitButton( this );
   }

   public boolean isDefaultButton() {
      return defaultButton;
   }

   public boolean isSmall() {
      return small;
   }

   @Override
   public String getName() {
      return attributeType.getName();
   }

   public void setDefaultButton( boolean defaultButton ) {
      this.defaultButton = defaultButton;
   }

   /**
    * Always writes hidden, small, name, label and default, and writes icon only when it is set;
    * extra nodes and the inherited component attributes follow.
    */
   @Override
   public CfgNode createNode() {
      CfgNode node = new ListNode( "button" );
      node.setAttribute( "hidden", Boolean.toString( isHidden() ) );
      node.setAttribute( "small", Boolean.toString( small ) );
      node.setAttribute( "name", attributeType.getName() );
      node.setAttribute( "label", attributeType.getLabel() );
      if( icon != null )
         node.setAttribute( "icon", icon );
      node.setAttribute( "default", Boolean.toString( defaultButton ) );
      addExtraNodes( node );
      storeComponent( node );
      return node;
   }

   public void setName( String name ) {
      attributeType.setName( name );
   }

   /**
    * Only ENABLED and HIDDEN are registered, so update has only these two to compare.
    */
   @Override
   protected void init( ComponentProperties properties ) {
      AttributeType type = getAttributeType();
      properties.put( ComponentProperty.ENABLED, type.isEnabled() );
      properties.put( ComponentProperty.HIDDEN, type.isHidden() );
   }

   /**
    * An enabled change counts only while the button is visible, and a hidden change counts only
    * when visibility actually toggles; one event is fired at the end.
    */
   @Override
   protected void update( ComponentProperties current, IComponentProperties properties ) {
      boolean fireChange = false;
      if( current.hasChanged( properties, ComponentProperty.ENABLED ) ) {
         getAttributeType().setEnabled( (Boolean)properties.getValue( ComponentProperty.ENABLED ) );
         fireChange = fireChange || !isHidden();
      }
      if( current.hasChanged( properties, ComponentProperty.HIDDEN ) ) {
         boolean wasHidden = isHidden();
         getAttributeType().setHidden( (Boolean)properties.getValue( ComponentProperty.HIDDEN ) );
         fireChange = ( wasHidden != isHidden() ) || fireChange;
      }
      if( fireChange )
         fireComponentChanged();
   }

   @Override
   public String toString() {
      ArrayList<String> s = new ArrayList<String>();
      s.add( "button" );
      if( this.position != null )
         s.add( "@" + position.x + "/" + position.y );
      if( this.size != null )
         s.add( "#" + ( size.x ) + "/" + ( size.y ) );
      return StringUtils.getReadableList( s, " " );
   }

   @Override
   public GridComponentType getType() {
      return GridComponentType.BUTTON;
   }

   /**
    * A disabled type makes the built field both non-editable and disabled; an enabled type leaves
    * the field as ComponentBag created it.
    */
   @Override
   public ComponentBag createRepresentation( IDialogProvider dialogProvider, IGuiContext context, ILocal gridLocal ) {
      ComponentBag bag = ComponentBag.create( this, dialogProvider, context, context.getManager().loadLocal( gridLocal, getNode() ) );
      if( !attributeType.isEnabled() ) {
         bag.getField().setEditable( false );
         bag.getField().setEnabled( false );
      }
      return bag;
   }

}
