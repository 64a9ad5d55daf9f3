/*
 * Carries a ready JAX-RS Response for a download instead of a JSON value. Both JSON hooks throw
 * IllegalStateException, so callers must read getResponse directly.
 */
package com.valrotra.datamodel.result;

import jakarta.ws.rs.core.Response;

public class DownloadResult extends Result {
    private final Response response;

    public DownloadResult(Response response) {
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }

    @Override
    public Object getJsonValue() {
        throw new IllegalStateException("do not use");
    }

    @Override
    public Class getV2Type() {
        throw new IllegalStateException("do not use");
    }
}
