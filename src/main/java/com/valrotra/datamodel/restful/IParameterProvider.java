package com.valrotra.datamodel.restful;

import java.lang.reflect.Method;

/**
 * Uniform access to call arguments by position, whatever their source.
 */
public interface IParameterProvider extends IServiceTypeProvider {
	/**
	 * m supplies the declared parameter type used for conversion.
	 */
	Object get(int index, Method m);
	int size();
	String getAsString(int index);

	@Override
	String getServiceType();

	/**
	 * @return true if the parameter at the given index can be assigned to the given class
	 */
	boolean isAssignableFrom(int index, Class assignableTo);


}
