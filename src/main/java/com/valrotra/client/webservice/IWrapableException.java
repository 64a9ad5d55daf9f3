package com.valrotra.client.webservice;

/**
 * An exception that knows its own serializable form, used when it is the cause of another.
 */
public interface IWrapableException {

    /**
     * Returns the AdapterException that stands in for this exception when it is the cause of
     * another.
     */
    AdapterException wrapException();
}
