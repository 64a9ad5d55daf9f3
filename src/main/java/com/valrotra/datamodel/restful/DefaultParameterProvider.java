/*
 * Supplies ready-made Java objects as service call parameters by position and ignores the target
 * method's types. The service type comes from an explicitly set EntityType when there is one,
 * otherwise from the first parameter.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.client.webservice.AdapterException;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.EntityType;

import jakarta.ws.rs.core.Response;

import java.lang.reflect.Method;
import java.util.Arrays;

public class DefaultParameterProvider implements IParameterProvider {
	final Object[] objects;
	EntityType type;

	public DefaultParameterProvider(Object... objects) {
		this.objects = objects;
	}

	@Override
	public Object get(int index, Method m) {
		return objects[index];
	}

	@Override
	public int size() {
		return objects.length;
	}

	@Override
	public String getAsString(int i) {
		// String concatenation turns a null parameter into the text "null".
		return "" + objects[i];
	}

	@Override
	public String getServiceType() {
		// A type given through setType wins over the parameters. Otherwise objects[0] must be an
		// EntityType or a ClientIDAttribute, and an empty array or any other first value is
		// rejected as BAD_REQUEST.
		if(type != null) {
			return type.getType();
		}
		if(objects.length==0) {
			throw new AdapterException("First parameter needs to be EntityType or ClientIDAttribute, passed parameter:"+Arrays.asList(objects), Response.Status.BAD_REQUEST);
		}

		EntityType pType;
		if(objects[0] instanceof EntityType) {
			pType = (EntityType) objects[0];
		} else if(objects[0] instanceof ClientIDAttribute) {
			pType = ((ClientIDAttribute)objects[0]).getType();
		} else {
			throw new AdapterException("First parameter needs to be EntityType or ClientIDAttribute, passed parameter:"+Arrays.asList(objects), Response.Status.BAD_REQUEST);
		}

		return pType.getType();

	}

	@Override
	public boolean isAssignableFrom(int index, Class clazz) {
		if (index>=objects.length) {
			return false;
		}
		// A null parameter counts as assignable to every class, while an index past the end never
		// does.
		if(objects[index]==null) {
			return true;
		}
		return clazz.isAssignableFrom(objects[index].getClass());
	}

	public void setType(EntityType type) {
		this.type = type;
	}
}
