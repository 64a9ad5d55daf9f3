/*
 * Shows a map-valued attribute as a JIDE property table inside a scroll pane, one row per map
 * entry. setValue takes the attribute's map of names to Attribute values, where each data key has
 * a companion key plus "_Type" holding an AttributeType, and builds a SampleProperty row for each
 * of six type names. Rows read and write straight through the field's current map, so getValue
 * returns that same map after committing any open cell edit. createComponent builds the table and
 * registers double and text editors with JIDE's global managers; it must run before setValue,
 * which uses the table.
 */
package com.valrotra.client.core.fields;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.IFocusOwner;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.AttributeField;
import com.valrotra.client.gui.tools.borderfactory.BorderManager;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.ShortDate;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.DoubleConverter;
import com.jidesoft.converter.MultilineStringConverter;
import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.grid.CellEditorFactory;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.DoubleCellEditor;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.EditorStyleTableModel;
import com.jidesoft.grid.MultilineStringCellEditor;
import com.jidesoft.grid.MultilineTableCellEditor;
import com.jidesoft.grid.MultilineTableCellRenderer;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.grid.PropertyTableModel;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.swing.IconBorder;
import com.jidesoft.swing.JideSwingUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.CellEditor;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import org.apache.log4j.Logger;

/**
 * <code>PropertyListField</code> is a {@link AttributeField} implementation that displays dictionary entries in a
 * property table.
 *
 * @see AttributeField
 */
public class PropertyListField extends AttributeField implements IFocusOwner {
	private static Logger log = Logger.getLogger(PropertyListField.class);

	/**
	 * Layout component wrapping the table; getComponent returns the table itself.
	 */
	private JScrollPane scroller;
	private PropertyTableExt propertyTable;

	private JComponent latestTextAreaEditorComponent = null; 

	/**
	 * Extends {@link PropertyTable} to enable row height adaption when cells wrap their text content.
	 */
	private static class PropertyTableExt extends PropertyTable
	{

		/**
		 * Table-level flag read by setValue and copied into each new model; it is separate from
		 * the table's enabled state.
		 */
		private boolean editable = true;

		@Override
		public TableCellRenderer getCellRenderer(int row, int column) {
			// Only the value column of rows whose editor context is named Text gets a fresh
			// multi-line renderer. Its height is estimated by putting the value into a temporary
			// JTextArea. Below 100 pixels the renderer is fixed at 100 by 100, otherwise its
			// preferred size is cleared so it sizes to its content; a one-line value thus gets a
			// 100-pixel row.
			Property property = getPropertyTableModel().getPropertyAt(row);
			if (property != null && property.getEditorContext() != null && "Text".equals(property.getEditorContext().getName()) && column == 1) {
				MultilineTableCellRenderer renderer = new MultilineTableCellRenderer();
				// we fake the height, but maybe we should actually render the component and get its real height :)
				JTextArea sizeCalculation = new JTextArea();
				// Concatenation turns any value, including null, into text for measuring.
				sizeCalculation.setText("" + property.getValue());
				if (sizeCalculation.getPreferredSize().height < 100) {
					renderer.setPreferredSize(new Dimension(100, 100));
				}
				else {
					renderer.setPreferredSize(null);
				}
				return renderer;
			}
			else {
				return super.getCellRenderer(row, column);
			}
		}
		
		@Override
		public void setToolTipText(String s) {
			//Avoid tooltips for this component - pretty useless anyway.
		}

		public boolean isEditable() {
			return editable;
		}

		public void setEditable(boolean editable) {
			this.editable = editable;
		}
	}

	

	/**
	 * Shared by every model instance; getEditorStyleAt returns it for every cell.
	 */
	private static int _editorStyle = 0;

	/**
	 * Kept from createComponent.
	 */
	private Translations translations;

	public JComponent getLayoutComponent() {
		return this.scroller;
	}
	public JComponent getComponent() {
		return this.propertyTable;
	}

	/**
	 * Each PropertyListField instance has its own map, which setValue() replaces; SampleProperty
	 * reads and writes through this same map.
	 */
	Map<String, Attribute> map = new HashMap<String, Attribute>();
	/**
	 * Commits any open cell edit first, so the typed value reaches the map through
	 * SampleProperty.setValue; the returned object is the field's map itself.
	 */
	public Object getValue() {
		stopEditing();
		return map;
	}

	@Override
	public boolean containsComponent(Container component) {
		// While a cell is being edited, the editor counts as part of this field when it is the
		// component or, being a JComponent, contains it; otherwise the superclass decides.
		if (this.propertyTable.getCellEditor() != null) {
			if (this.propertyTable.getCellEditor() == component) {
				return true;
			}
			if (this.propertyTable.getCellEditor() instanceof JComponent && ((JComponent)this.propertyTable.getCellEditor()).isAncestorOf(component)) {
				return true;
			}
		}
		return super.containsComponent(component);
	}
	public void setValue( Attribute attribute ) {		
		// Replaces the field's map with the attribute's map; the rows built below and every later
		// edit read and write this map.
		map = attribute.getMapValue(String.class, Attribute.class);
		String defaultCategory = getAttributeType().getDescription();
		ArrayList<SampleProperty> properties = new ArrayList<SampleProperty>();
		// Entry order follows the HashMap key order.
		for(java.util.Iterator<String> it=map.keySet().iterator(); it.hasNext(); ) {
			String key = it.next();
			// Companion type entries are not rows; each is looked up as its data key plus "_Type".
			if(key.endsWith("_Type")) {
				continue;
			}
			Attribute attributeProperty = map.get(key);
			// The AttributeType comes from the companion entry's value.
			AttributeType type = (AttributeType) map.get(key + "_Type" ).getValue();
			// Type names are compared ignoring case; a type matching none of the six branches gets
			// no row. "string" and "text" both use String with the multi-line converter, but
			// "string" uses the stock multi-line editor, while "text" uses the Text context, which
			// selects the StringCellEditorFactory registered in createTable and the tall renderer
			// in PropertyTableExt.
			if(type.getType().toLowerCase().equals("string")){
				// Name and display name are the attribute's own name; each row is grouped under
				// the attribute type's description as its category.
				SampleProperty property = new SampleProperty(attributeProperty.getName(), attributeProperty.getName(), String.class, defaultCategory);
				property.setEditorContext( MultilineStringCellEditor.CONTEXT );
                property.setConverterContext( MultilineStringConverter.CONTEXT );
				properties.add(property);
			}
			if(type.getType().toLowerCase().equals("long")) {
				SampleProperty property = new SampleProperty(attributeProperty.getName(), attributeProperty.getName(), Long.class, defaultCategory);
				properties.add(property);
			}
			if(type.getType().toLowerCase().equals("double")) {
				SampleProperty property = new SampleProperty(attributeProperty.getName(), attributeProperty.getName(), Double.class, defaultCategory);
				properties.add(property);
			}
			if(type.getType().toLowerCase().equals("date")) {
				SampleProperty property = new SampleProperty(attributeProperty.getName(), attributeProperty.getName(), Date.class, defaultCategory);
				properties.add(property);
			}
			// shortdate rows edit as Date; SampleProperty converts them back to ShortDate when
			// storing.
			if(type.getType().toLowerCase().equals("shortdate")) {
				SampleProperty property = new SampleProperty(attributeProperty.getName(), attributeProperty.getName(), Date.class, defaultCategory);
				properties.add(property);
			}
			if(type.getType().toLowerCase().equals("text")) {
				SampleProperty property = new SampleProperty(attributeProperty.getName(), attributeProperty.getName(), String.class, defaultCategory);
				property.setConverterContext( MultilineStringConverter.CONTEXT );
				property.setEditorContext( new EditorContext("Text") );
				properties.add(property);
			}
		}
		// A new model is built on every call; the table's editable flag is copied into it after
		// setModel, because the model keeps its own flag.
		EditorStylePropertyTableModel<SampleProperty> dataModel = new EditorStylePropertyTableModel<SampleProperty>(properties);
		dataModel.setOrder(2);
		this.propertyTable.setModel(dataModel);
		dataModel.setEditable(this.propertyTable.isEditable());
		// Expands the first level and hides root handles, expand icons and row selection.
		this.propertyTable.expandFirstLevel();
		this.propertyTable.setShowsRootHandles(false);
		this.propertyTable.setExpandIconVisible(false);
		this.propertyTable.setRowSelectionAllowed(false);
		
		// With no entries only the category text would show, so the table is sized to fit that
		// text; otherwise the preferred size is cleared and the table sizes itself.
		if ( map.isEmpty() ) {
			JTextField tempField = new JTextField(defaultCategory);
			// set the mininum not the preferred size as its just showing the empty category text
			this.propertyTable.setPreferredSize(tempField.getMinimumSize());
		} else {
			this.propertyTable.setPreferredSize(null);
		}
		
		// Revalidate and repaint so the scroll pane picks up the new model and size.
		this.propertyTable.revalidate();
		this.propertyTable.repaint();
	}

	public void createComponent( Translations translations, IView parentView, IGuiContext guiContext ) {
		// Builds the table, colors it with the table category, wraps it in the configured scroll
		// pane and gives the scroll pane, viewport and table one shared border.
		super.createComponent( translations, parentView, guiContext );
		
		this.translations = translations;
		// get the context to configure our component
		ILocal context = guiContext.getManager().loadLocal( this.attributeComponent.getNode() );	
		
		this.propertyTable = createTable( translations, guiContext );
		this.propertyTable.setBorder( BorderFactory.createEmptyBorder() );
		this.propertyTable.setShowsRootHandles(false);
		this.propertyTable.setPaintMarginBackground(false);
		
		ComponentFactory.configureColorsAndFont( this.propertyTable, guiContext, context, guiContext.getManager().getCategory("table") );
		
		// install our focus listener
		propertyTable.addFocusListener( this.uiSettingsProvider );
		
		this.scroller = ComponentFactory.PANEL.createScrollPane( guiContext, context, this.propertyTable );		
		ComponentFactory.setECSScrollbarUI(this.scroller, guiContext, context);
		
		// we dont want the scroll fette
		this.scroller.setBorder( BorderFactory.createEmptyBorder() );
		
		// install border on top of scrollpane, viewport and table
		BorderManager.installBorder( guiContext, context, this.scroller, 
										new JComponent[] { 
											this.scroller.getViewport(),
											this.propertyTable
										} );		
	}

	public boolean indicateFocus()
	{
		// Focus is indicated only when the table is enabled and not ignoring its enabled state,
		// which configureForReadOnly turns on.
		return this.propertyTable.isEnabled() && !this.propertyTable.isEnableIgnored();
	}
	
	public boolean ownsFocus()
	{
		return this.propertyTable.hasFocus(); 
	}
	
	public void doSetComponentBackgroundColor( Color color ) {
		// Table, scroll pane and viewport all get the color, so the area below the last row
		// matches the rows.
		this.propertyTable.setBackground( color );
		this.scroller.setBackground( color );
		this.scroller.getViewport().setBackground( color );
	}

	public void clear() {
	}
	
	public void setComponentBackgroundColor( Color color )
	{
		// remember background color settings
		if ( uiSettingsProvider != null ) {
    		uiSettingsProvider.setComponentBackground( color );
    	}
		else {
			doSetComponentBackgroundColor( color );
		}
	}

	public Color getComponentBackgroundColor() {
		return this.propertyTable.getBackground();
	}

	public void setEditable( boolean editable ) {
		// The flag goes to the attribute type even before the table exists. PropertyTableExt keeps
		// it in its own field, which setValue copies into each new model.
		this.getAttributeType().setEditable(editable);
		if ( this.propertyTable == null ) return;
		this.propertyTable.setEditable( editable );
	}

	public boolean validate( IDialogInfo dialog ) {
		// No checks: every value is accepted.
		return true;
	}

	public boolean isModified() {
      return super.isModified();
    }

	/**
	 * Returns a property table instance.
	 * @return the property table instance.
	 */
	private PropertyTableExt createTable(Translations translations, IGuiContext guiContext) {
		
		// Default converters and editors are initialized before the registrations below, which
		// replace them for Double and for String in the Text context. These registrations are made
		// on JIDE's static managers and apply to every table that uses them.
		ObjectConverterManager.initDefaultConverter();
		CellEditorManager.initDefaultEditor();
		// get the context to configure our component
		ILocal context = guiContext.getManager().loadLocal( this.attributeComponent.getNode() );		
		
		// set the nicer editors to render double values
		DecimalFormat format = new DecimalFormat();
		// Doubles are displayed with exactly two fraction digits, e.g. 3.14159 shows as 3.14 and
		// 2.0 as 2.00; the editor factory allows up to ten while editing.
		format.setMinimumFractionDigits( 2 );
		format.setMaximumFractionDigits( 2 );
		com.jidesoft.converter.DoubleConverter doubleConverter = new com.jidesoft.converter.DoubleConverter( format );		
		ObjectConverterManager.registerConverter( Double.class, doubleConverter );
		CellEditorManager.registerEditor( Double.class, new DoubleCellEditorFactory() );		
		CellEditorManager.registerEditor( String.class, new StringCellEditorFactory(), new EditorContext("Text") );
		
		PropertyTableExt table = new PropertyTableExt();
		// Preferred viewport of 400 by 600 pixels.
		table.setPreferredScrollableViewportSize(new Dimension(400, 600));
		
		// BEGIN table init
		ComponentFactory.TABLE.configure( table, guiContext, context );
		
		// we need one to show the max content
		table.setRowAutoResizes(true);
		
		// The enabled state is honored here; configureForReadOnly later switches the table to
		// ignoring it.
		table.setEnableIgnored( false );
		
		table.setEditable( true );
		
		// dont paint grid - it might be dashed lines we don't want
		table.setHideMargin(true);
		
		// set the headerrenderer left-aligned
		TableCellRenderer headerRenderer = table.getTableHeader().getDefaultRenderer();
		// Only a JLabel-based renderer, such as Swing's DefaultTableCellRenderer, can be
		// left-aligned this way; any other renderer keeps its alignment.
		if ( headerRenderer instanceof JLabel ) {
			((JLabel)headerRenderer).setHorizontalAlignment(SwingConstants.LEFT);
		}
		
		return table;
	}

	/**
	 * Inner class, so every row reads and writes the enclosing field's current map. The value
	 * lives in the map's Attribute under the property's full name, and its type comes from the
	 * matching full name plus "_Type" entry.
	 */
	class SampleProperty extends Property {
		private static final long serialVersionUID = -3739511507958060504L;

		public SampleProperty(String name, String displayName, Class type, String category, ConverterContext context) {
			super(name, displayName, type, category, context);
		}
		public SampleProperty(String name, String displayName, Class type, String category) {
			super(name, displayName, type, category);
		}
		public SampleProperty(String name, String displayName, Class type) {
			super(name, displayName, type);
		}
			public SampleProperty(String name, String displayName) {
			super(name, displayName);
		}
			public SampleProperty(String name) {
			super(name);
		}

		public void setValue(Object value) {
			Object old = getValue();
			// An unchanged value is ignored, so no change event or dialog notification fires.
			if (!JideSwingUtilities.equals(old, value)) {
                // The stored value is looked up by the property name, and its type comes from the
                // matching name + "_Type" entry.
                if (value instanceof Date && ((AttributeType)map.get(this.getFullName() + "_Type").getValue()).getType().toLowerCase().equals("shortdate")){
                    // The calendar uses the default time zone, and any time of day is dropped;
                    // GregorianCalendar months start at 0, so the + 1 gives ShortDate a month
                    // counted from 1.
                    GregorianCalendar temp = new GregorianCalendar();
                    temp.setTime((Date) value);
                    ShortDate value2 = new ShortDate(temp.get(GregorianCalendar.YEAR), temp.get(GregorianCalendar.MONTH) + 1, temp.get(GregorianCalendar.DAY_OF_MONTH));
                    map.get(this.getFullName()).setValue(value2);
                } else {
				    map.get(this.getFullName()).setValue(value);
                }
				// After the map is updated, listeners get the change event and the dialog is told
				// the field was modified.
				firePropertyChange("value", old, value);
				PropertyListField.this.dialog.valueModified( PropertyListField.this );
			}
		}

		@Override
		public Object getValue() {
			// A missing entry gives null. A ShortDate becomes a Date in the default time zone so
			// the Date editor can show it, the reverse of the conversion in setValue.
			if (map.get(this.getFullName()) == null) return null;
			Object result = map.get(this.getFullName()).getValue();
            if (result instanceof ShortDate) {
                return ((ShortDate) result).getInterpretedDate(TimeZone.getDefault());
            }
            return result;
		}
		
                public boolean hasValue()
                {
                    // True when the map has an entry under this property's full name.
                    return map.get(this.getFullName()) != null;
            }
	}
	
	/**
	 * Property model that adds editor styles, a required-field cell style and an editable switch
	 * set by setValue.
	 */
	static class EditorStylePropertyTableModel<T extends Property> extends PropertyTableModel<T> implements EditorStyleTableModel, StyleModel {
		private static final long serialVersionUID = -4435995349055070783L;
		private boolean editable = true;

        public void setEditable(boolean isEditable) {
            editable = isEditable;
        }

        public EditorStylePropertyTableModel(List<T> properties) {
                super(properties);
        }

        public int getEditorStyleAt(int rowIndex, int columnIndex) {
                return _editorStyle;
        }

        @Override
        public ConverterContext getConverterContextAt(int row, int col) {
                // A row without a property has no converter context.
                T property = getPropertyAt(row);
                if (property == null)
                        return null;

                return super.getConverterContextAt(row, col);
        }

        public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
            // Only the name column of required properties gets the icon-bordered style; every
            // other cell gets none.
            if ( columnIndex == 0 ) {
                T property = getPropertyAt( rowIndex );
                if ( property.isRequired() ) {
                    return CELL_STYLE_REQUIRED;
                }
            }
            return null;
        }

        public boolean isCellStyleOn() {
            return true;
        }

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Editing needs both this model flag and the superclass permission.
			return editable && super.isCellEditable(rowIndex, columnIndex);
		}
		
		@Override
		public String getColumnName(int column) {
			// Columns 0 and 1 get translated headers whose keys end in Name and Value; any further
			// column keeps the superclass name.
			if ( column > 1 ) {
				return super.getColumnName( column );
			}
			return Translations.get( "text.PropertyListField.column." + (column == 0 ? "Name" : "Value") );
		}
    }

    /**
     * Built once when the class loads; its icon border marks the names of required properties.
     */
    static private final CellStyle CELL_STYLE_REQUIRED = new CellStyle();
    static {
        CELL_STYLE_REQUIRED.setBorder( new IconBorder( ResourceLoader.getInstance().loadImageIcon("field.propertyListField.icon") ) );
    }

    public void stopEditing() {
        // Commits rather than cancels an open edit, so the value goes through
        // SampleProperty.setValue into the map.
        if ( this.propertyTable.isEditing()) {
        	this.propertyTable.getCellEditor().stopCellEditing();
        }
    }
	
	public void configureForReadOnly() {
		super.configureForReadOnly();
		
		// Read-only mode keeps the table enabled but tells it to ignore its enabled state, which
		// makes indicateFocus return false, and turns editing off.
		this.propertyTable.setEnableIgnored( true );
		this.propertyTable.setEnabled( true );
		this.propertyTable.setEditable( false );
	}	
	
	static class DoubleCellEditorFactory implements CellEditorFactory {
        public CellEditor create() {
            DoubleCellEditor editor = new DoubleCellEditor();

            //To change converter's format
            DecimalFormat df = new DecimalFormat();
            // While editing, at least two and at most ten fraction digits are shown, more than the
            // two used for display.
            df.setMinimumFractionDigits( 2 );
            df.setMaximumFractionDigits( 10 );
            DoubleConverter converter = new com.jidesoft.converter.DoubleConverter( df );
            editor.setConverter( converter );
            return editor;
        }
    }

    static class StringCellEditorFactory implements CellEditorFactory {
		public CellEditor create() {
			return new MultilineTableCellEditor() {
				private static final long serialVersionUID = -4872173142037207324L;
				
				// Returns the scroll pane wrapping the text area, not the area itself. With a null
				// table the styling and customizeTextArea are skipped, but the value is still set.
				public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
	                // take over the table colors and make the editor transparent
	            	if (table != null) {
	                    JideSwingUtilities.installColorsAndFont(_textArea, table.getBackground(),
	                            table.getForeground(), table.getFont());		            
			            _scrollPane.getViewport().setOpaque( false );
			            _scrollPane.setOpaque( false );
	                    _textArea.setOpaque(false);
	            	}
			
					setCellEditorValue(value);
					
					if (table != null) {
				        customizeTextArea();
				    }
				    // A non-zero editor style decides editability: only style 3 leaves the text
				    // area editable.
				    if (getTextArea() != null && getEditorStyle() != 0) {
				        getTextArea().setEditable(getEditorStyle() == 3);
				    }
				    return _scrollPane;	            	
	            }
			};
		}
    }

}
