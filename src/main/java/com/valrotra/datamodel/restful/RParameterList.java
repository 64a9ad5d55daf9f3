package com.valrotra.datamodel.restful;

import com.google.gson.JsonElement;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.EntityType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Request parameters: the first entry must be a ClientIDAttribute or an EntityType, and the
 * entries are followed by session data and expand attributes.
 */
public class RParameterList {

	String _t = "RParameterList";

	private List<RAttribute> parameter = new ArrayList<>(  );

	private Map<String,JsonElement> clientsessiondata = new HashMap<>(  );

	private RExpandAttributes expandAttributes = new RExpandAttributes();

	public RParameterList() { }

	/**
	 * Create RParameterList with RClientIDAttribute
	 * @param id
	 */
	public RParameterList(ClientIDAttribute id) {
		add(id);
	}
	
	/**
	 * Create RParameterList with REntityType
	 * @param type
	 */
	public RParameterList( EntityType type) {
		add(type);
	}
	
	public List<RAttribute> getParameter() { return parameter; }
	public void setParameter(List<RAttribute> parameter) { this.parameter = parameter; }


	public Map<String, JsonElement> getClientsessiondata()
	{
		return clientsessiondata;
	}

	public void setClientsessiondata( Map<String, JsonElement> clientsessiondata )
	{
		this.clientsessiondata = clientsessiondata;
	}

	/**
	 * Add parameter to request and check if the object is handled correctly.
	 * 
	 * <ul> <li>RClientIDAttribute</li> <li> REntityType</li> <li> R[...]</li></ul>
	 * 
	 * @param value
	 */
	private void addWithCheck( Object value) {
		// Only the first entry is checked. Later entries may be of any type, including null.
		if( parameter.isEmpty() && !(value instanceof ClientIDAttribute || value instanceof EntityType )){
			throw new IllegalStateException("First parameter has to be RClientIDAttribute or REntityType:" + value);
		}
		parameter.add(new RAttribute( value ));
	}

	
	/**
	 * Fluent interface for adding a new attribute to the requests parameter list.
	 * 
	 * 
	 * @param value the value
	 * @return this parameter list
	 */
	public RParameterList add(Object value) {
		addWithCheck( value );
		return this;
	}
	
	/**
	 * expandAttributes is left out of both equals and hashCode, so lists that differ only in
	 * expansion compare equal.
	 */
	@Override
	public boolean equals( Object o )
	{
		if ( this == o ) return true;
		if ( !( o instanceof RParameterList ) ) return false;

		RParameterList that = ( RParameterList ) o;

		if ( !Objects.equals( parameter, that.parameter ) ) return false;
		return Objects.equals( clientsessiondata, that.clientsessiondata );
	}

	@Override
	public int hashCode()
	{
		int result = parameter != null ? parameter.hashCode() : 0;
		result = 31 * result + ( clientsessiondata != null ? clientsessiondata.hashCode() : 0 );
		return result;
	}

	/**
	 * Returns an unmarshalled parameter list.
	 * @param start alwaays one if the first value is an RClientIDAttribute or {@link REntityType} and can be skipped. In all other use cases 0.
	 * @return
	 */
	public List<Object> getUnmarshalledParameter( int  start ) {
        List<Object> result = new ArrayList<>();
        for(int i = start; i < parameter.size(); i++){
            Object o = parameter.get(i).getValue();
            if(o instanceof IRUnmarshallable) o = ((IRUnmarshallable)o).unmarshal();
            result.add(o);
        }
        return result;   
	}

	public RExpandAttributes getExpandAttributes()
	{
		return expandAttributes;
	}

	public void setExpandAttributes( RExpandAttributes expandAttributes )
	{
		// Null is replaced by an empty instance, so expandAttributes is never null after this
		// setter.
		if(expandAttributes == null) expandAttributes = new RExpandAttributes();
		this.expandAttributes = expandAttributes;
	}

	/**
	 * Add an attribute key to be expanded; the type is not used.
	 * @param type
	 * @param key
	 */
	public void addExpandAttribute(EntityType type, AttributeKey key)
	{
		expandAttributes.addExpandAttribute( key );
	}

	/**
	 * Get the expand attributes; the type is not used.
	 * @param type
	 * @return
	 */
	public RExpandAttributes getExpandAttributes( EntityType type )
	{
		return expandAttributes;
	}
}
