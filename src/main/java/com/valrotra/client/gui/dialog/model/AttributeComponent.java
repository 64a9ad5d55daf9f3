/*
 * Models one attribute field of a dialog form. It resolves the field's AttributeType from the
 * configuration node, reads and writes its per-field flags to and from a CfgNode, and maps runtime
 * component properties onto that type. load must run before createNode, init or update rely on
 * attributeType, attributeKey and fieldType, because type resolution needs fieldType already set
 * and storeComponent writes back the flags that load read. Runtime changes arrive through update,
 * which edits attributeType in place and reaches the live field only through the container's
 * GridContainer for clearing and focusing. Parameter lookups layer the component's own map over
 * the type's parameters and the field defaults.
 */
package com.valrotra.client.gui.dialog.model;

import com.veltaren.client.gui.dialog.model.ComponentVisitor;
import com.valrotra.client.gui.dialog.IDialogProvider;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.dialog.grid.ComponentBag;
import com.valrotra.client.gui.dialog.grid.GridContainer;
import com.valrotra.client.gui.dialog.model.grid.GridComponentType;
import com.valrotra.client.gui.dialog.model.grid.GridDirection;
import com.valrotra.client.gui.dialog.model.grid.GridTools;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;

import java.util.ArrayList;
import java.util.Map;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

public class AttributeComponent extends FieldComponent {
   private static Logger log = Logger.getLogger( AttributeComponent.class );

   public AttributeKey getAttributeKey() {
      return this.attributeKey;
   }

   /**
    * Null until it is set by the key constructor or by load, which reads it from the node only
    * while it is still null; toString and getName dereference it, so one of those must come first.
    */
   protected AttributeKey attributeKey;
   /**
    * Read from and written back to the node under the VALIDATE_ON_FOCUS_LOST attribute name; it is
    * stored only when true, so false leaves no attribute behind.
    */
   protected boolean validateOnFocusLost = false;

   /**
    * Persisted as "clearprotection" and written only when true, the opposite of its load default,
    * so loading a stored node reproduces it.
    */
   private boolean clearProtected = false;
   /**
    * Defaults to true, matching the load default for "sort"; only a false value is written back.
    */
   private boolean sortField = true;

   public static final String VALIDATE_ON_FOCUS_LOST = "validateOnFocusLost";

   public static final String HISTORY_CONTEXT_PARAMETER = "historyContext";

   public static final String HISTORY_LANGUAGE_PARAMETER = "historyLanguage";

   /**
    * NULL_TYPE means no entity type of its own, and storeComponent then omits the "type"
    * attribute; load replaces it with the node's entity type or the dialog's type.
    */
   protected EntityType fieldType = EntityType.NULL_TYPE;

   public AttributeComponent( CfgNode node ) {
      super(node);
   }

   /**
    * Used when key and type are known up front; load then keeps this key instead of reading one
    * from the node.
    */
   public AttributeComponent( AttributeKey key, AttributeType type, CfgNode defaultUINode ) {
      super(defaultUINode);
      this.attributeType = type;
      this.attributeKey = key;
   }

   /**
    * Picks the type by priority: a type already set on this component counts only when it differs
    * from initialAttributeType, a preset entry for the key overrides that, and the provider's
    * default for fieldType and key applies only if both are absent, with a generated fallback
    * last.
    */
   private AttributeType getAttributeType( CfgNode item, AttributeKey key,
      Dialog preset, boolean isForInfo, FormComponent.DefaultTypeProvider typeProvider ) {
      AttributeType resultType = null;
      if( this.attributeType != initialAttributeType ) {
         resultType = getAttributeType();
      }
      // check for preset entry
      if( preset != null && preset.getDialogType( key ) != null ) {
         resultType = preset.getDialogType( key );
      }
      // check for default type
      if( resultType == null ) {
         resultType = typeProvider.getAttributeType(fieldType, key);
      }
      // Last resort is a non-editable "string" type whose name and label are the key's name, so a
      // key with no preset or default type still gets a type.
      if( resultType == null ) {
         resultType = new AttributeType( key.getName(), "string", key.getName(), "100", false, false );
         resultType.setEditable( false );
      }
      // Cloned before any setter below runs; if cloning throws, the error is only logged and the
      // uncloned instance is modified instead.
      try {
         resultType = resultType.clone();
      }
      catch( CloneNotSupportedException e ) {
         log.error( e.getMessage(), e );
      }
      // For info dialogs, editable, required and history are switched off before the node is read.
      if( isForInfo ) {
         resultType.setEditable( false );
         resultType.setRequired( false );
         resultType.setHistoryAllowed( false );
      }
      // Pending change marks are reset before the node's attributes are loaded, so values from the
      // node are applied last, after preset and provider settings.
      resultType.resetChanges();
      resultType.load( item, false );
      return resultType;
   }

   /**
    * Order matters: the key and fieldType are set before the type is resolved, because the
    * provider default is looked up by both. fieldType comes from the node only when the node
    * carries both "type" and "system"; otherwise the dialog's type is used.
    */
   @Override
   public void load( CfgNode node, EntityType dialogType, Dialog preset, boolean isForInfo, FormComponent.DefaultTypeProvider typeProvider ) {
      if( this.attributeKey == null )
         this.attributeKey = AttributeKey.getAttributeKey( node );
      if( node.hasAttribute( "type" ) && node.hasAttribute( "system" ) ) {
         fieldType = EntityType.getEntityType( node );
      }
      else {
         fieldType = dialogType;
      }
      this.attributeType = getAttributeType( node, attributeKey, preset, isForInfo, typeProvider );
      clearProtected = Getter.getBooleanAttribute( node, "clearprotection", false );
      validateOnFocusLost = Getter.getBooleanAttribute( node, VALIDATE_ON_FOCUS_LOST, false );
      sortField = Getter.getBooleanAttribute( node, "sort", true );
      // super.load runs after the type and flags are set, and the modifiable override below runs
      // after it, so it replaces whatever the superclass chose.
      super.load( node, dialogType, preset, isForInfo, typeProvider );
      // With a dynamic handler, a field is non-modifiable unless the node names "modifiable"
      // explicitly; storeComponent mirrors this by writing the attribute only when true.
      if( dynamicHandler != null ) {
         if( !node.hasAttribute( "modifiable" ) )
            modifiable = false;
      }
   }

   @Override
   public void accept( ComponentVisitor visitor ) {
      visitor.visitAttribute( this );
   }

   @Override
   public CfgNode createNode() {
      // The type writes the base "attribute" node with the key; storeComponent then adds this
      // component's own flags to it.
      CfgNode node = attributeType.createNode( "attribute", attributeKey, false );
      storeComponent( node );
      return node;
   }

   /**
    * Each flag is written only when it differs from the default load assumes (clearprotection
    * false, validateOnFocusLost false, sort true), so a round trip through load gives back the
    * same values.
    */
   @Override
   protected void storeComponent(CfgNode node) {
      if( fieldType != EntityType.NULL_TYPE )
         node.setAttribute( "type", fieldType.getType() );
      if( clearProtected )
         node.setAttribute( "clearprotection", "true" );
      if( validateOnFocusLost )
         node.setAttribute( VALIDATE_ON_FOCUS_LOST, "true" );
      if( !sortField )
         node.setAttribute( "sort", Boolean.toString( sortField ) );
      addExtraNodes( node );
      super.storeComponent( node );
      // Any "modifiable" written by super.storeComponent is dropped when a dynamic handler exists
      // and re-added only as "true", because load treats a missing attribute as false in that
      // case.
      if( dynamicHandler != null ) {
         node.removeAttribute( "modifiable" );
         if( modifiable ) {
            node.setAttribute( "modifiable", Boolean.toString( true ) );
         }
      }
   }

   public boolean isClearProtected() {
      return clearProtected;
   }

   public void setClearProtected( boolean clearProtected ) {
      this.clearProtected = clearProtected;
   }

   public boolean isSortField() {
      return sortField;
   }

   public void setSortField( boolean sortField ) {
      this.sortField = sortField;
   }

   /**
    * Uses the type's label alignment when GridTools accepts it as a horizontal alignment; null or
    * any other value falls back to the inherited alignment.
    */
   @Override
   public String getLabelHorizontalAlignment() {
      String typeAlignment = attributeType.getLabelAlignment();
      if( typeAlignment != null && GridTools.isValidHorizontalAlignment( typeAlignment ) )
         return typeAlignment;
      return super.getLabelHorizontalAlignment();
   }

   @Override
   public String toString() {
      ArrayList<String> s = new ArrayList<String>();
      s.add( "attribute" );
      if( this.position != null )
         s.add( "@" + position.x + "/" + position.y );
      if( this.size != null )
         s.add( "#" + ( size.x ) + "/" + ( size.y ) );
      s.add( "::: " + attributeKey.toString() );
      return StringUtils.getReadableList( s, " " );
   }

   /**
    * Seeds the property set from the current type's flags; CLEAR and FOCUS carry no value and are
    * registered as invokable actions that update carries out.
    */
   @Override
   protected void init( ComponentProperties properties ) {
      AttributeType type = getAttributeType();
      properties.put( ComponentProperty.REQUIRED, type.isRequired() );
      properties.put( ComponentProperty.SHOW_LABEL, type.isShowLabel() );
      properties.put( ComponentProperty.EDITABLE, type.isEditable() );
      properties.put( ComponentProperty.ENABLED, type.isEnabled() );
      properties.put( ComponentProperty.HISTORY, type.isHistoryEnabled() );
      properties.put( ComponentProperty.KEY, type.isKey() );
      properties.put( ComponentProperty.HIDDEN, type.isHidden() );
      properties.putInvokable( ComponentProperty.CLEAR );
      properties.putInvokable( ComponentProperty.FOCUS );
   }

   /**
    * Each changed flag is written straight into attributeType, and it counts toward the change
    * event only while the component is not hidden. All changes share one fireComponentChanged call
    * at the end.
    */
   @Override
   protected void update( ComponentProperties current, IComponentProperties properties ) {
      boolean fireChange = false;
      if( current.hasChanged( properties, ComponentProperty.REQUIRED ) ) {
         getAttributeType().setRequired( (Boolean)properties.getValue( ComponentProperty.REQUIRED ) );
         // This is the first check, so a plain assignment is enough; the later checks OR into the
         // flag.
         fireChange = !isHidden();
      }
      if( current.hasChanged( properties, ComponentProperty.SHOW_LABEL ) ) {
         getAttributeType().setShowLabel( (Boolean)properties.getValue( ComponentProperty.SHOW_LABEL ) );
         fireChange = fireChange || !isHidden();
      }
      if( current.hasChanged( properties, ComponentProperty.EDITABLE ) ) {
         getAttributeType().setEditable( (Boolean)properties.getValue( ComponentProperty.EDITABLE ) );
         fireChange = fireChange || !isHidden();
      }
      if( current.hasChanged( properties, ComponentProperty.ENABLED ) ) {
         getAttributeType().setEnabled( (Boolean)properties.getValue( ComponentProperty.ENABLED ) );
         fireChange = fireChange || !isHidden();
      }
      if( current.hasChanged( properties, ComponentProperty.HISTORY ) ) {
         getAttributeType().setHistoryAllowed( (Boolean)properties.getValue( ComponentProperty.HISTORY ) );
         fireChange = fireChange || !isHidden();
      }
      if( current.hasChanged( properties, ComponentProperty.KEY ) ) {
         getAttributeType().setKey( (Boolean)properties.getValue( ComponentProperty.KEY ) );
         fireChange = fireChange || !isHidden();
      }
      if( current.hasChanged( properties, ComponentProperty.HIDDEN ) ) {
         // Visibility is compared before and after, so setting HIDDEN to its current value fires
         // nothing, while both hiding and showing fire.
         boolean wasHidden = isHidden();
         getAttributeType().setHidden( (Boolean)properties.getValue( ComponentProperty.HIDDEN ) );
         fireChange = ( wasHidden != isHidden() ) || fireChange;
      }
      // Clearing needs the live value field; when none is reachable, the request is only logged.
      if( properties.isInvoked( ComponentProperty.CLEAR ) ) {
         IValueField valueField = getValueField();
         if( valueField != null ) {
            valueField.clear();
         }
         else {
            log.warn( "Unable to clear " + this + ", value field not accessible" );
         }
      }
      // Focus is requested later on the Swing thread through SwingThreadRunner.invokeDelayed and
      // retried once with a second delayed call if requestFocus reports failure; after two
      // failures only a warning is logged.
      if( properties.isInvoked( ComponentProperty.FOCUS ) ) {
         SwingThreadRunner.invokeDelayed( new Runnable() {
            @Override
            public void run() {
               if( !requestFocus() ) {
                  // try a second time
                  SwingThreadRunner.invokeDelayed( new Runnable() {
                     @Override
                     public void run() {
                        if( !requestFocus() ) {
                           // give up
                           log.warn( "Unable to request focus after two tries for " + AttributeComponent.this );
                        }
                     }
                  } );
               }
            }
         } );
      }
      if( fireChange )
         fireComponentChanged();
   }

   /**
    * Returns false when no value field is reachable; otherwise it returns Swing's
    * requestFocusInWindow result for the field's focus component, which is false when the request
    * is sure to fail.
    */
   public boolean requestFocus() {
      IValueField valueField = getValueField();
      if( valueField == null ) {
         log.warn( "Unable to request focus " + this + ", value field not accessible" );
         return false;
      }
      else {
         JComponent component = valueField.getComponentForFocus();
         boolean b = component.requestFocusInWindow();
         return b;
      }
   }

   /**
    * Reaches the value field through the container's GridContainer; returns null when there is no
    * container or the container has no grid.
    */
   private IValueField getValueField() {
      if( container != null && container.getGridContainer() != null ) {
         GridContainer gridContainer = container.getGridContainer();
         return gridContainer.getValueField( this );
      }
      return null;
   }

   @Override
   public GridComponentType getType() {
      return GridComponentType.ATTRIBUTE;
   }

   @Override
   public ComponentBag createRepresentation( IDialogProvider dialogProvider, IGuiContext context, ILocal gridLocal ) {
      // The grid's local settings are loaded for this component's node through the context's
      // manager before the bag is built.
      return ComponentBag.create( this, dialogProvider, context, context.getManager().loadLocal( gridLocal, getNode() ) );
   }

   /**
    * Spans horizontally when the label sits above or below the field, or sits beside it but is not
    * shown; WEST with a visible label gives false, and WEST with the label hidden gives true.
    */
   @Override
   protected boolean isSpanHorizontalDefault() {
      GridDirection labelPosition = getLabelPosition();
      return ( ( labelPosition == GridDirection.WEST || labelPosition == GridDirection.EAST ) && !isShowLabel() )
         || labelPosition == GridDirection.NORTH || labelPosition == GridDirection.SOUTH;
   }

   @Override
   public String getName() {
      return getAttributeKey().getName();
   }

   @Override
   public String getIcon() {
      return null;
   }

   public boolean isValidateOnFocusLost() {
      return validateOnFocusLost;
   }

   /**
    * Removes the entry from this component's own map only; a same-named parameter on the type or
    * in the field defaults is still returned by getParameter afterwards.
    */
   public void removeParameter( String name ) {
      this.parameter.remove( name );
   }

   /**
    * True only when the default value's string starts with "${lastValue:" at index 0.
    */
   public boolean isRememberLastValue() {
      return attributeType.getDefaultValue().getStringValue().indexOf( "${lastValue:" ) == 0;
   }

   /**
    * Returns "unknown" unless isRememberLastValue holds; otherwise it returns the text from index
    * 2 up to the last "}", so "${lastValue:city}" gives "lastValue:city".
    */
   public String getRememberLastValueName() {
      String lastValueDescriptor = attributeType.getDefaultValue().getStringValue();
      if( !isRememberLastValue() )
         return "unknown";
      String lastValueName = lastValueDescriptor.substring( 2, lastValueDescriptor.lastIndexOf( "}" ) );
      return lastValueName;
   }

   public EntityType getFieldType() {
      return fieldType;
   }

   /**
    * Returns the component's own map itself, not a copy, so a caller's changes affect later
    * parameter lookups.
    */
   public Map<String, Object> getParameterMap() {
      return this.parameter;
   }

   /**
    * Lookup order is this component's parameters, then the attribute type's, then
    * fieldDefaultParameter, then defaultValue; found map values are converted with toString.
    */
   @Override
   public String getParameter( String name, String defaultValue ) {
      if( parameter.containsKey( name ) )
         return parameter.get( name ).toString();
      if( this.attributeType != null && this.attributeType.hasParameter( name ) )
         return this.attributeType.getParameter( name, defaultValue );
      if( fieldDefaultParameter.containsKey( name ) )
         return fieldDefaultParameter.get( name ).toString();
      return defaultValue;
   }

   /**
    * Uses the same lookup order as getParameter but returns the stored object unconverted, and
    * null when nothing matches; a type parameter is fetched with a null default.
    */
   @Override
   public Object getParameterObject( String name ) {
      if( parameter.containsKey( name ) )
         return parameter.get( name );
      if( this.attributeType != null && this.attributeType.hasParameter( name ) )
         return this.attributeType.getParameter( name, null );
      if( fieldDefaultParameter.containsKey( name ) )
         return fieldDefaultParameter.get( name );
      return null;
   }
}
