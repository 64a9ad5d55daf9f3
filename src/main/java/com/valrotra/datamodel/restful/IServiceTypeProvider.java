package com.valrotra.datamodel.restful;

/**
 * This implements a short intermediate version of extracting the service type of a JSON preprocessing step to servicetype extraction
 *
 */
public interface IServiceTypeProvider {
		/**
		 * Returns the service type string used to route a call.
		 */
		String getServiceType();
}
