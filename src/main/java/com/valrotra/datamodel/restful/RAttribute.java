/*
 * Serializable form of a model Attribute: a content type tag, key, raw value, optional image,
 * comparable and displayed value, and a modified flag. marshalAttribute builds it from an
 * Attribute, and unmarshal turns it back, copying only fields that are set so the new Attribute
 * keeps its own defaults for the rest. Constructors that receive a key derive the content type
 * from the value through TypeRegistry; the others leave it at "undefined".
 */
package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.restful.serializer.TypeRegistry;

import java.util.Objects;

public class RAttribute implements IRUnmarshallable
{
    
    /**
     * Content type tag, read and written through getContentType and setContentType.
     */
    private String _t = "undefined";
    private AttributeKey key;
    private Object value;
    String displayedValue;
    private RImageAttribute imageAttribute; 
    /**
     * Defaults to true; null is allowed and isModified reads it as false.
     */
    private Boolean modified = true;
    private String comparable;

    public RAttribute()
    {
        
    }

    /**
     * Leaves key null and the content type at "undefined"; MarshalHelper uses it when rebuilding
     * parameters from their values.
     */
    public RAttribute(Object value)
    {
        this.value = value;
    }

    /**
     * Unlike the two-argument form, this one can set modified to null.
     */
    public RAttribute(AttributeKey key, Object value, Boolean modified)
    {
        this.key = key;
        this.value = value;
        this.modified = modified;
        this.setContentType(TypeRegistry.getInstance().getAttributeType(value).getContentType());
    }

    /**
     * This is a convenience method, "modified" will be set to true by default
     */
    public RAttribute(AttributeKey key, Object value)
    {
        this.value = value;
        this.key = key;
        this.setContentType(TypeRegistry.getInstance().getAttributeType(value).getContentType());
    }
    
    
    /**
     * A missing key becomes NULL_KEY, and modified is cleared only for unmodified attributes.
     * Image, comparable and displayed value are copied only when present, so their fields stay
     * null otherwise.
     */
    public static RAttribute marshalAttribute(Attribute attribute)
    {
        AttributeKey key = attribute.getKey();
        if(key == null)
        {
            key = AttributeKey.NULL_KEY;
        }
        RAttribute result = new RAttribute(key, attribute.getValue());
        if(!attribute.isModified())
        {
            result.setModified(false);
        }
        if(attribute.getImage() != null)
        {
            result.setImageAttribute(RImageAttribute.marshalImageAttribute(attribute.getImage()));
        }
        if(attribute.getCustomComparable() != null)
        {
            result.setComparable(attribute.getCustomComparable());
        }
        if(attribute.hasDisplayedValue())
        {
            result.setDisplayedValue(attribute.getDisplayedValue());
        }
        return result;
    }


    /**
     * Passes null for modified, so isModified reports false and unmarshal leaves the Attribute's
     * modified state at its default.
     */
    public static RAttribute marshalAttributeValue(Object value)
    {
        return new RAttribute(AttributeKey.NULL_KEY, value,null);
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    public AttributeKey getKey()
    {
        return key;
    }

    public void setKey(AttributeKey key)
    {
        this.key = key;
    }

    /**
     * Returns the raw Boolean, which may be null, whereas isModified maps null to false.
     */
    public Boolean getModified()
    {
        return modified;
    }

    public boolean isModified()
    {
        if(modified == null)
        {
            return false;
        }
        return modified;
    }
    public void setModified(Boolean modified)
    {
        this.modified = modified;
    }

    public RImageAttribute getImageAttribute()
    {
        return imageAttribute;
    }

    public void setImageAttribute(RImageAttribute imageAttribute)
    {
        this.imageAttribute = imageAttribute;
    }

    public String getContentType()
    {
        return _t;
    }

    public void setContentType(String _t)
    {
        this._t = _t;
    }
    
    /**
     * Each field is guarded, so a null in the bean never overwrites a default in the new
     * Attribute; the value goes in through setRawValue.
     */
    @Override
    public Attribute unmarshal()
    {
       Attribute attribute = new Attribute();
       if(key != null)
       {
           attribute.setKey(key);
       }
       if(value != null)
       {
           attribute.setRawValue(value);
       }
       if(modified != null)
       {
           attribute.setModified(modified);
       }
       if(imageAttribute != null)
       {
           attribute.setImage(imageAttribute.unmarshal());
       }
       if(comparable != null)
       {
    	   attribute.setComparable(comparable);
       }
       if(displayedValue != null)
       {
    	   attribute.setDisplayedValue(displayedValue);
       }
       return attribute;
    }

    public String getComparable() {
        return comparable;
    }

    public void setComparable(String comparable) {
        this.comparable = comparable;
    }

    @Override
    public String toString() {
        return "RAttribute{" +
                "contentType='" + _t + '\'' +
                ", key=" + key +
                ", value=" + value +
                ", imageAttribute=" + imageAttribute +
                ", modified=" + modified +
                ", comparable=" + comparable +
				", displayedValue="+displayedValue+
                '}';
    }

	/**
	 * equals and hashCode cover the same seven fields, content type included, so two beans
	 * differing only in _t are unequal.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (!(o instanceof RAttribute)) return false;

		RAttribute that = (RAttribute) o;

		if (!Objects.equals(_t, that._t)) return false;
		if (!Objects.equals(key, that.key)) return false;
		if (!Objects.equals(value, that.value)) return false;
		if (!Objects.equals(imageAttribute, that.imageAttribute))
			return false;
		if (!Objects.equals(modified, that.modified)) return false;
		if (!Objects.equals(comparable, that.comparable)) return false;
		return Objects.equals(displayedValue, that.displayedValue);
	}

	@Override
	public int hashCode()
	{
		// Combines the fields with a multiplier of 31, counting null as 0, in the same order as
		// equals.
		int result = _t != null ? _t.hashCode() : 0;
		result = 31 * result + (key != null ? key.hashCode() : 0);
		result = 31 * result + (value != null ? value.hashCode() : 0);
		result = 31 * result + (imageAttribute != null ? imageAttribute.hashCode() : 0);
		result = 31 * result + (modified != null ? modified.hashCode() : 0);
		result = 31 * result + (comparable != null ? comparable.hashCode() : 0);
		result = 31 * result + (displayedValue != null ? displayedValue.hashCode() : 0);
		return result;
	}

	public String getDisplayedValue()
	{
		return displayedValue;
	}

	public void setDisplayedValue(String displayedValue)
	{
		this.displayedValue = displayedValue;
	}
}
