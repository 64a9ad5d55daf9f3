package com.valrotra.datamodel;

import com.google.gson.FieldNamingPolicy;
import com.valrotra.datamodel.restful.gson.GsonNamingPolicy;
import com.valrotra.datamodel.restful.serializer.AttributeSerializerHelper;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

@GsonNamingPolicy(FieldNamingPolicy.IDENTITY)
public class ValidValueObject<T> implements Serializable {
    private static final long serialVersionUID = -764940321701053035L;
    private T value;
    private String displayedValue;
    private ImageAttribute image;
    /**
     * Sort key kept as a string, so numbers and dates are turned into text that orders correctly.
     */
    private String comparable = null;
    private Map<String, String> properties;
    /**
     * Transient, so it is lost when the object is serialized.
     */
    private transient Object serverSideObject;

    public ValidValueObject(String displayedValue, T value, Object serverSideObject, ImageAttribute image, String comparable) {
        this.displayedValue = displayedValue;
        this.value = value;
        this.image = image;
        this.comparable = comparable;
        this.serverSideObject = serverSideObject;
    }

    /**
     * Creates a new valid value object.
     *
     * @param displayedValue The value displayed in the user interface.
     * @param value The value used in underlying models.
     * @param serverSideObject Server side object used as source of this valid value object.
     * @param image Image attribute as decoration for this value.
     * @param comparable Object used to compare this object to others. Internally an appropriate string is created from the number.
     */
    public ValidValueObject(String displayedValue, T value, Object serverSideObject, ImageAttribute image, Number comparable) {
        this.displayedValue = displayedValue;
        this.value = value;
        this.image = image;
        this.comparable = paddedNumber(comparable);
        this.serverSideObject = serverSideObject;
    }

    /**
     * Creates a new valid value object.
     *
     * @param displayedValue The value displayed in the user interface.
     * @param value The value used in underlying models.
     * @param serverSideObject Server side object used as source of this valid value object.
     * @param image Image attribute as decoration for this value.
     * @param comparable Object used to compare this object to others. Internally an appropriate string is created from the date.
     */
    public ValidValueObject(String displayedValue, T value, Object serverSideObject, ImageAttribute image, Date comparable) {
        this.displayedValue = displayedValue;
        this.value = value;
        this.image = image;
        this.comparable = dateString(comparable);
        this.serverSideObject = serverSideObject;
    }

    public String getDisplayedValue() {
        return displayedValue;
    }

    public void setDisplayedValue(String displayedValue) {
        this.displayedValue = displayedValue;
    }

	public void setValue(T value) {
		this.value = value;
	}

	public ValidValueObject(String displayedValue,T value) {
        this.displayedValue = displayedValue;
        this.value = value;
    }

    public ValidValueObject(String displayedValue,T value, ImageAttribute image) {
        this.displayedValue = displayedValue;
        this.value = value;
        this.image = image;
    }

    public ValidValueObject(String displayedValue,T value, Object serverSideObject, ImageAttribute image) {
        this.displayedValue = displayedValue;
        this.value = value;
        this.serverSideObject = serverSideObject;
        this.image = image;
    }
    public ValidValueObject() {
    	
    }
    
    @Override
    public String toString() {
    	return displayedValue;
    }

	@SuppressWarnings("rawtypes")
	public ImageAttribute getImage() {
		return image;
	}
	
	@Deprecated
	@SuppressWarnings("rawtypes")
	public void setImage(ImageAttribute image) {
		this.image = image;
	}


	public T getValue() {
		return value;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		if ( this == o) return true;
		if (!(o instanceof ValidValueObject )) return false;
		ValidValueObject validValueObject = (ValidValueObject)o;
		if ( ! Objects.equals(displayedValue,validValueObject.displayedValue) ) return false;
		return Objects.equals(value, validValueObject.value);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		int result = (displayedValue != null ? displayedValue.hashCode() : 0);
		result = 29 * result + (value != null ? value.hashCode() : 0);
		return result;
	}

	public String getComparable() {
		return comparable;
	}
	
	@Deprecated
	public void setComparable(String comparable) {
		this.comparable = comparable;
	}
	
	/**
	 * Returns a copy with the new comparable and leaves this object unchanged. The copy always
	 * gets its own properties map, even when this one has none.
	 */
	public ValidValueObject<T> withCompareable(String compareable) {
		ValidValueObject<T> vvo = new ValidValueObject<>(displayedValue, value, serverSideObject, image, compareable);
		if (getProperties() != null) {
            vvo.properties = new HashMap<String, String>(getProperties());
        }
        else {
            vvo.properties = new HashMap<String, String>(2);
        }
		return vvo;
	}

	public Object getServerSideObject() {
		return serverSideObject;
	}

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
    
    @Deprecated
    public void setProperty(String name, String value) {
        if(properties == null)
            properties = new HashMap<String, String>();
        properties.put(name, value);
    }
    
    /**
     * Copies before adding, so the original keeps its properties unchanged.
     */
    public ValidValueObject<T> withProperty(String name, String value) {
    	ValidValueObject<T> result = new ValidValueObject<T>(getDisplayedValue(), getValue(), getServerSideObject(), getImage(), getComparable());
    	if (getProperties() != null) {
            result.properties = new HashMap<>(getProperties());
        }
        else {
            result.properties = new HashMap<String, String>(2);
        }	
    	result.properties.put(name, value);
    	return result;
    }
    
    /**
     * Copy with a new image; properties are copied the same way as in withProperty.
     */
    public ValidValueObject<T> withImage(ImageAttribute image) {
    	ValidValueObject<T> result = new ValidValueObject<T>(getDisplayedValue(), getValue(), getServerSideObject(), image, getComparable());
    	if (getProperties() != null) {
            result.properties = new HashMap<>(getProperties());
        }
        else {
            result.properties = new HashMap<String, String>(2);
        }	
    	return result;
    }

    public String getProperty(String name) {
        if(properties == null)
            return null;
        return properties.get(name);
    }

    public boolean hasProperty(String name) {
        if(properties == null)
            return false;
        return properties.containsKey(name);
    }

   /**
    * English symbols keep the decimal point a dot whatever the default locale is.
    */
   static final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.ENGLISH);
    static final DecimalFormat format = new DecimalFormat("0.000000", symbols);

    /**
     * Six decimals, then left-padded with zeros to 20 characters, so non-negative values sort as
     * strings: 3.5 becomes "0000000000003.500000". A longer result is not cut, and a minus sign
     * ends up after the padding zeros.
     */
    public static String paddedNumber(Number number) {
        double d = number.doubleValue();
        String formatted;
        synchronized (format) {
            formatted = format.format(d);
        }
        return String.format("%20s", formatted).replace(' ', '0');
    }

    public static String dateString(Date date) {
        // TODO maybe just use the millis as string?
        return AttributeSerializerHelper.fromCalendar(date);
    }

}
