package com.valrotra.datamodel.restful;

/**
 * Objects that define both their own marshalling and unmarshalling.
 */
public interface IRMarshallable extends IRUnmarshallable {
	/**
	 * This allows to define the marshalling of Objects to Json.
	 */
	Object marshal(Object object);
}
