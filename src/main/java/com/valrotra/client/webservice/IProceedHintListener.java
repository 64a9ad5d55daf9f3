package com.valrotra.client.webservice;

import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.Result;

/**
 * Receives the proceed hints that come with a server result.
 */
public interface IProceedHintListener {

    /**
     * Receives the whole call, so a listener can match the hints to their service and result.
     */
    void hintsReceived(CallData callData);

    /**
     * The call whose result carried the hints. The client fills in the service name, its
     * parameters and the result; type, ID and request identifier may be null.
     */
    public static class CallData {

        private final Result result;

        public CallData(String methodName, EntityType type, ClientIDAttribute id, Object[] parameter, String requestIdentifier, boolean async, Result result) {
            this.result = result;
        }

        public Result getResult() {
            return result;
        }
    }
}
