/*
 * Contract for a connection to a server that speaks the /v2 protocol: generic service calls, raw
 * REST invocations, up- and downloads, response unmarshalling, status queries and the model.
 */
package com.valrotra.client.webservice;

import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.model.MetaModel;
import com.valrotra.datamodel.result.Result;

import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

/**
 * Connection to a server that speaks the /v2 protocol.
 */
public interface IJsonClientV2 {

    <T> T callService(Class<T> resultClass, JsonClientV2.IServiceDetails details, String service, Object... serviceParameter);

    String getUrl();

    void logout();

    /**
     * Unlike IJsonClient.download, the type is a plain String and the service name comes last.
     */
    Response download(String type, Map<String, String> parameter, String service);

    /**
     * Counterpart of download that takes a target folder and returns a File instead of an open
     * Response.
     */
    File downloadToFile(String type, File targetFolder, Map<String, String> parameter, String service);

    <T extends Result> T upload(Class<T> resultClass, EntityType type, String service, Map<String, String> parameter, InputStream inputStream);

    /**
     * Gives callers an Invocation.Builder for a path and parameters, for requests the typed calls
     * do not cover.
     */
    Invocation.Builder prepareRestCall(String path, Map<String, String> parameter);

    void setHeader(String key, String value);

    /**
     * Superseded by the overload below, which also takes urlForLogging and startNanos.
     */
    @Deprecated
    <T> T unmarshalResponse(Class<T> resultClass, Response response);

    <T> T unmarshalResponse(Class<T> resultClass, Response response, String urlForLogging, long startNanos);

    Map<String, String> getServerStatus();

    String getSessionStatus();

    MetaModel getDataModel(String language, String system);
}
