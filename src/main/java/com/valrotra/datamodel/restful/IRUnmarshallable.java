package com.valrotra.datamodel.restful;

/**
 * Objects that can produce their unmarshalled value themselves.
 */
public interface IRUnmarshallable {
	/**
	 * This allows to define the unmarshalling of Json to Objects.
	 */
		Object unmarshal();
}
