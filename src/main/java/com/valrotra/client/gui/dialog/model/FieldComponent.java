/*
 * Base model for a dialog field placed in a layout grid. load reads the field's layout, its
 * validator lists, its value filter and its leftover child nodes from a configuration node, and
 * storeComponent writes them back, omitting any value equal to the default that load would apply.
 * Alignment and label position fall back from the field's own setting to the container's and then
 * to a fixed value. Changes to position, size or runtime label notify the owning container through
 * fireComponentChanged. load calls super.load before reading its own attributes.
 */
package com.valrotra.client.gui.dialog.model;

import com.veltaren.client.gui.dialog.validator.IValueFilter;
import com.veltaren.client.gui.dialog.validator.JavaValidator;
import com.valrotra.client.gui.dialog.IDialogProvider;
import com.valrotra.client.gui.dialog.fields.IValueFieldValidator;
import com.valrotra.client.gui.dialog.model.grid.AbstractGridComponent;
import com.valrotra.client.gui.dialog.model.grid.GridDirection;
import com.valrotra.client.gui.dialog.model.grid.GridTools;
import com.valrotra.client.gui.dialog.model.grid.IFieldComponent;
import com.valrotra.client.gui.dialog.validator.EmptyValidator;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Objects;

public abstract class FieldComponent
    extends AbstractGridComponent
    implements IFieldComponent
{
    private String            description;
    /**
     * Shared zero-length array that stands in for null in every validator list, so the validator
     * getters never return null. With no elements, no caller can alter its contents.
     */
    private static IValueFieldValidator[] NO_VALIDATORS = new IValueFieldValidator[0];
    private IValueFieldValidator[] onValidate  = NO_VALIDATORS;
    private IValueFieldValidator[] onFocusLost = NO_VALIDATORS;
    private IValueFieldValidator[] onAction    = NO_VALIDATORS;
    private IValueFieldValidator[] onModified  = NO_VALIDATORS;
    private IValueFieldValidator[] onInit      = NO_VALIDATORS;
    /**
     * An EmptyValidator here means there is no filter, and storeComponent writes no valuefilter
     * child while one is held.
     */
    private IValueFilter valueFilter          = new EmptyValidator();
    protected String action                   = null;
    private int preferredWidth                = 0;
    private boolean validate                  = true;
    protected String labelVerticalAlignment;
    protected String fieldHorizontalAlignment;
    protected String fieldVerticalAlignment;
    /**
     * Holds the loaded extension child object itself, not a copy; storeComponent writes a copy
     * under the new node.
     */
    private CfgNode extensionNode             = null;
    /**
     * Copies of the child nodes that load does not recognise. It stays null until the first such
     * child turns up.
     */
    private ArrayList<CfgNode> extraNodes     = null;
    public static final String EXTENSION_ELEMENT = "extension";
    protected boolean spanHorizontal;
    protected boolean spanWest;
    protected boolean spanEast;
    protected boolean spanLabel;
    private String runtimeLabel;

    @Override
    public String getLabelHorizontalAlignment() {
        // The field's own setting wins, then the container's value, then the literal "l". For
        // example, with nothing set here and a container present, the container's value is
        // returned unchanged.
        if (labelHorizontalAlignment!=null) return labelHorizontalAlignment;
        if (container!=null) return container.getLabelHorizontalAlignment();
        return "l";
    }
    
    @Override
    public String getLabelVerticalAlignment() {
        if (labelVerticalAlignment!=null) return labelVerticalAlignment;
        // Unlike the horizontal label alignment, the vertical alignments never consult the
        // container; they fall straight back to "d".
        return "d";
    }

    @Override
    public void setLabelVerticalAlignment(String labelVerticalAlignment) {
        this.labelVerticalAlignment = labelVerticalAlignment;
    }

    @Override
    public String getFieldHorizontalAlignment() {
        if (fieldHorizontalAlignment!=null) return fieldHorizontalAlignment;
        // in der Regel soll er nicht wichtig sein, ob es ein Label gibt oder nicht... also immer erstmal ALIGN_DEFAULT
        return "d";
    }

    @Override
    public String getFieldVerticalAlignment() {
        if (fieldVerticalAlignment!=null) return fieldVerticalAlignment;
        return "d";
    }

    @Override
    public void setFieldHorizontalAlignment(String fieldHorizontalAlignment) {
        this.fieldHorizontalAlignment = fieldHorizontalAlignment;
    }
    
    @Override
    public void setFieldVerticalAlignment(String fieldVerticalAlignment) {
        this.fieldVerticalAlignment = fieldVerticalAlignment;
    }
    
    protected FieldComponent(CfgNode node) {
        this(node,null);
    }

    protected FieldComponent(CfgNode node, String attributeTypeType) {
        super(node);
        // Both constructors switch off the attribute type's own label display. A non-null type
        // string also replaces the attribute type's type.
        attributeType.setShowLabel(false);
        if (attributeTypeType!=null) attributeType.setType(attributeTypeType);
    }

    @Override
    protected void storeComponent(final CfgNode node) {
        // action is written before super.storeComponent runs, and the remaining attributes are
        // written after it.
        if (action!=null) {
            node.setAttribute("action", action);
        }
        super.storeComponent(node);
        if (labelVerticalAlignment!=null) node.setAttribute("labelVerticalAlignment", labelVerticalAlignment);
        if (fieldHorizontalAlignment!=null) node.setAttribute("fieldHorizontalAlignment", fieldHorizontalAlignment);
        if (fieldVerticalAlignment!=null) node.setAttribute("fieldVerticalAlignment", fieldVerticalAlignment);
        // The extension is copied with node as its parent, so the loaded child is not shared with
        // the stored tree.
        if (extensionNode!=null) node.addChild(extensionNode.copy(node));
        // Each value is written only when it differs from load's default (width 0, validate true),
        // so storing and then loading gives back the same values.
        if (preferredWidth!=0) node.setAttribute("preferredWidth", Integer.toString(preferredWidth));
        if (this.description!=null) node.setAttribute("description", this.description);
        if (!this.validate) node.setAttribute("validate", Boolean.toString(this.validate));
        storeValidators(node, onValidate, "onvalidate");
        storeValidators(node, onFocusLost, "onfocuslost");
        storeValidators(node, onAction, "onaction");
        storeValidators(node, onModified, "onmodified");
        storeValidators(node, onInit, "oninit");
        if (!(this.valueFilter instanceof EmptyValidator)) {
            node.addChild(this.valueFilter.createNode("valuefilter"));
        }
        storeParameters(node);
        storeIfSet(node, "spanHorizontal", spanHorizontal);
        storeIfSet(node, "spanEast", spanEast);
        storeIfSet(node, "spanWest", spanWest);
        storeIfSet(node, "spanLabel", spanLabel);
    }
    
    private void storeValidators(final CfgNode node, final IValueFieldValidator[] validators, final String child) {
        for (IValueFieldValidator validator : validators) {
            // EmptyValidator placeholders are skipped. Every other validator becomes one child
            // under the given key, in array order.
            if (!(validator instanceof EmptyValidator)) {
                node.addChild(validator.createNode(child));
            }
        }
    }
    
    @Override
    public void load(CfgNode node, EntityType dialogType, Dialog preset, boolean isForInfo, FormComponent.DefaultTypeProvider typeProvider) {
        super.load(node, dialogType, preset, isForInfo, typeProvider);
        // A missing action attribute loads as null, which matches storeComponent omitting null.
        action = node.getAttribute("action", null);
        labelVerticalAlignment = GridTools.loadVerticalAlignment(node, "labelVerticalAlignment");
        fieldHorizontalAlignment = GridTools.loadHorizontalAlignment(node, "fieldHorizontalAlignment");
        fieldVerticalAlignment = GridTools.loadVerticalAlignment(node, "fieldVerticalAlignment");
        this.preferredWidth = Getter.getIntAttribute(node, "preferredWidth", 0);
        // The description is replaced only when the attribute is present; otherwise the previous
        // value stays.
        if (node.hasAttribute("description")) this.description = node.getAttribute("description");
        this.validate = Getter.getBooleanAttribute(node, "validate", true);
        Collection<CfgNode> children = node.getChildren();
        // Each list is replaced as a whole. A node with no children of a key yields an empty array
        // for that list.
        onValidate  = loadValidators(node, "onvalidate");
        onFocusLost = loadValidators(node, "onfocuslost");
        onAction    = loadValidators(node, "onaction");
        onModified  = loadValidators(node, "onmodified");
        onInit      = loadValidators(node, "oninit");
        for (CfgNode child : children) {
            if (child.getKey().equals("valuefilter")) {
                this.valueFilter = loadFilter(child);
            } else if (child.getKey().equals("parameter") ||
                       child.getKey().equals("item")) {
                // parameter and item children are skipped here; loadParameters reads the
                // parameters afterwards.
                continue;
            } else if (child.getKey().equals(EXTENSION_ELEMENT)) {
                this.extensionNode = child;
            } else {
                if (this.extraNodes==null) this.extraNodes = new ArrayList<CfgNode>();
                this.extraNodes.add(child.copy(null));
            }
        }
        loadParameters(node);
        // spanWest and spanEast default to spanHorizontal. With no span attributes, all three are
        // true, because the default here returns true. spanHorizontal="false" alone makes west and
        // east false as well, while adding spanWest="true" turns on only the west side.
        spanHorizontal = Getter.getBooleanAttribute(node, "spanHorizontal", isSpanHorizontalDefault());
        spanWest=Getter.getBooleanAttribute(node, "spanWest", spanHorizontal);
        spanEast=Getter.getBooleanAttribute(node, "spanEast", spanHorizontal);
        // spanLabel defaults to its current value, which is false on a fresh instance, so a
        // missing attribute leaves it unchanged.
        spanLabel=Getter.getBooleanAttribute(node, "spanLabel",spanLabel);
        loadDynamicHandler();
    }

    public static IValueFieldValidator loadValidator(final CfgNode node) {
        // A JavaValidator is always created, whatever the node holds; the node's content is read
        // by its load.
        IValueFieldValidator validator = new JavaValidator();
        validator.load(node);
        return validator;
    }

    public static IValueFieldValidator[] loadValidators(final CfgNode node, final String child) {
        // Creates one validator for each child with the given key, in child order.
        CfgNode[] childNodes = node.getChildren(child); 
        IValueFieldValidator[] validators = new IValueFieldValidator[childNodes.length];
        for (int i=0; i<childNodes.length; i++) {
            validators[i] = loadValidator(childNodes[i]);
        }
        return validators;
    }

    public static IValueFilter loadFilter(final CfgNode node) {
        // Works the same way as loadValidator but returns the result typed as a filter.
        IValueFilter validator = new JavaValidator();
        validator.load(node);
        return validator;
    }

    @Override
    public IValueFieldValidator[] getOnValidateValidators() {
        // The validator getters return the stored array itself, not a copy, so changing its
        // elements changes this field.
        return onValidate;
    }
    public void setOnValidate(IValueFieldValidator[] onValidate) {
        // These setters store NO_VALIDATORS when given null, which keeps the getters' non-null
        // rule.
        this.onValidate = (onValidate==null) ? NO_VALIDATORS : onValidate;
    }
    
    public void setOnFocusLost(IValueFieldValidator[] onFocusLost) {
        this.onFocusLost = (onFocusLost==null) ? NO_VALIDATORS : onFocusLost;
    }

    @Override
    public IValueFieldValidator[] getOnFocusLostValidators() {
        return onFocusLost;
    }

    @Override
    public IValueFieldValidator[] getOnActionValidators() {
        return onAction;
    }
    public void setOnActionValidator(IValueFieldValidator[] onAction) {
        this.onAction = (onAction==null) ? NO_VALIDATORS : onAction;
    }

    public void setOnInit(IValueFieldValidator[] onInit) {
        this.onInit = (onInit==null) ? NO_VALIDATORS : onInit;
    }

    @Override
    public IValueFieldValidator[] getOnInitValidators() {
        return onInit;
    }

    public void setValueFilter(IValueFilter valueFilter) {
        this.valueFilter = valueFilter;
    }

    public IValueFilter getValueFilter() {
        return valueFilter;
    }

    public int getPreferredWidth() {
        return preferredWidth;
    }

    public CfgNode getExtensionNode() {
        return extensionNode;
    }

    public void setPreferredWidth(int preferredWidth) {
        this.preferredWidth = preferredWidth;
    }

    @Override
    public String getAction() {
        return action;
    }

    
    public void setAction(String action) {
        this.action = action;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    @Override
    public boolean isValidate() {
        return this.validate;
    }

    @Override
    public IValueFieldValidator[] getOnModifiedValidators() {
        return this.onModified;
    }
    public void setOnModifiedValidator(IValueFieldValidator[] onModified) {
        this.onModified = (onModified==null) ? NO_VALIDATORS : onModified;
    }

    @Override
    public GridDirection getLabelPosition() {
        // A valid label position on the attribute type wins over the field's own position, which
        // wins over the container's; the final fallback is WEST. Lowercasing with Locale.ENGLISH
        // keeps the lookup key independent of the default locale.
        String typeAlignment = attributeType.getLabelPosition();
        if (typeAlignment!=null) {
            if (GridTools.isValidLabelPosition(typeAlignment))
                return GridDirection.get(typeAlignment.toLowerCase(Locale.ENGLISH));
        }
        if (labelPosition!=null) return labelPosition;
        if (container!=null) return container.getLabelPosition();
        return GridDirection.WEST;
    }
    
    protected void addExtraNodes(CfgNode node) {
        // Does nothing when no extra children were collected. Each stored node is copied again, so
        // repeated calls never share nodes.
        if (this.extraNodes==null) return;
        for (CfgNode extraNode : this.extraNodes) {
            node.addChild(extraNode.copy(node));
        }
    }
    
    protected void fireComponentChanged() {
        // Without a container, the change is not reported anywhere.
        if (container!=null) container.componentChanged(this);
    }
    
    public Rectangle getBounds() {
        // The third and fourth values are the width and height, as Rectangle expects. With
        // position (10,20) and size (30,40) this gives (10,20,30,40).
        return new Rectangle(position.x, position.y, size.x, size.y);
    }
    
    @Override
    public void setPosition(Point position) {
        super.setPosition(position);
        // The notification comes after the update, so the container sees the new value.
        fireComponentChanged();
    }
    
    @Override
    public void setSize(Point size) {
        super.setSize(size);
        fireComponentChanged();
    }
    
    public void setBounds(Point position, Point size) {
        // The inherited fields are assigned directly, so listeners get one notification instead of
        // one from setPosition and another from setSize.
        this.position = position;
        this.size = size;
        fireComponentChanged();
    }

    @Override
    public void setLabelHorizontalAlignment(String labelHorizontalAlignment) {
        this.labelHorizontalAlignment = labelHorizontalAlignment;
    }
    
    @Override
    public void setLabelPosition(GridDirection labelPosition) {
        this.labelPosition = labelPosition;
    }
    
    @Override
    public AttributeType getAttributeType() {
        return attributeType;
    }

    @Override
    public boolean isSpanHorizontal() {
        return spanHorizontal;
    }
    
    @Override
    public boolean isSpanEast() {
        return spanEast;
    }
    
    @Override
    public boolean isSpanWest() {
        return spanWest;
    }

    /**
     * Subclasses can override this to change the default for spanHorizontal, and through it the
     * defaults for spanWest and spanEast.
     */
    protected boolean isSpanHorizontalDefault() {
        return true;
    }

    @Override
    public boolean isSpanLabel() {
        return spanLabel;
    }
    
    public void setSpanLabel(boolean spanLabel) {
        this.spanLabel = spanLabel;
    }
    
    @Override
    public IFieldComponent getComponentForFocus(IDialogProvider dialogProvider) {
        // A plain field is its own focus target.
        return this;
    }
    
    @Override
    public String getLabel() {
        // A runtime label overrides the attribute type's label until it is set back to null.
        return (runtimeLabel!=null) ? runtimeLabel : attributeType.getLabel();
    }
    
    @Override
    public void setLabel(String label) {
        // Objects.equals also treats two nulls as equal, so setting the same label again fires no
        // change event.
        if (Objects.equals(runtimeLabel, label)) return;
        runtimeLabel = label;
        fireComponentChanged();
    }
}
