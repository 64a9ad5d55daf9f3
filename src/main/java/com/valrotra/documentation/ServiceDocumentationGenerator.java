/*
 * Builds an OpenAPI document, serialized as YAML, that describes each service the plugin reports
 * plus a fixed token endpoint at /sessions. generateOpenApi loads a template and sets servers,
 * info and auth; setPaths then adds the sessions path and one path per service under /name/type.
 * Each service is classified from its reflected method signature as upload, download or default,
 * and a matching builder shapes its request body, responses, tag and description before the
 * customizer runs. Result schemas are registered lazily in the document's components and
 * referenced from responses, so one OpenAPI instance is passed through and mutated by all of these
 * calls.
 */
package com.valrotra.documentation;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.valrotra.datamodel.ServerLogEntry;
import com.valrotra.datamodel.result.AttributeTypeListResult;
import com.valrotra.datamodel.result.BooleanResult;
import com.valrotra.datamodel.result.DialogResult;
import com.valrotra.datamodel.result.DownloadResult;
import com.valrotra.datamodel.result.EntityListResult;
import com.valrotra.datamodel.result.EntityResult;
import com.valrotra.datamodel.result.FileListResult;
import com.valrotra.datamodel.result.IDListResult;
import com.valrotra.datamodel.result.LoginResult;
import com.valrotra.datamodel.result.MapResult;
import com.valrotra.datamodel.result.NullResult;
import com.valrotra.datamodel.result.ObjectResult;
import com.valrotra.datamodel.result.RelationListResult;
import com.valrotra.datamodel.result.RelationResult;
import com.valrotra.datamodel.result.Result;
import com.valrotra.datamodel.result.StringArrayResult;
import com.valrotra.datamodel.result.StringResult;
import com.valrotra.documentation.util.DefaultParameterSchemas;
import com.valrotra.documentation.util.DocumentationGeneratorHelper;
import com.valrotra.documentation.util.JavaDocReader;

import io.swagger.v3.core.util.Yaml;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.BooleanSchema;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MapSchema;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;
import io.swagger.v3.oas.models.servers.Server;

import jakarta.ws.rs.core.Response;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Generates OpenAPI Documentation for Services
 */
public class ServiceDocumentationGenerator <T extends ServiceEntry> {

    /**
     * Supplies the title, the services, parameter schemas and the module list used when reading
     * JavaDoc descriptions.
     */
    private final ServiceDocumentationPlugin<T> plugin;
    /**
     * Runs last on every generated service operation, so its edits override what the builders set;
     * never null after construction.
     */
    private final ServiceDocumentationCustomizer customizer;


    public ServiceDocumentationGenerator(ServiceDocumentationPlugin<T> plugin, ServiceDocumentationCustomizer customizer) {
        this.plugin = plugin;
        // A null customizer becomes a no-op lambda, so the builders can call customizeOperation
        // without a null check.
        this.customizer = (customizer != null) ? customizer : (operation, service) -> {};
    }

    /**
     * Returns the YAML text, or an error message string instead of throwing when serialization
     * fails, so callers always get a String.
     */
    public String generateOpenApi(String endpointUrl) {
        OpenAPI api = DocumentationGeneratorHelper.loadTemplateOrCreateNew("openapi_service_template.yaml");

        // Services are served below /v2/services; the session, upload and download operations
        // override this with their own per-operation servers.
        DocumentationGeneratorHelper.addServers(api, endpointUrl + "/v2/services");
        DocumentationGeneratorHelper.setInfo(api, plugin.getTitle() + " - Services", "8.0.00");
        DocumentationGeneratorHelper.addBasicAuth(api);
        DocumentationGeneratorHelper.addBearerAuth(api);

        setPaths(api, endpointUrl);

        try {
            return Yaml.mapper().writeValueAsString(api);
        } catch (JsonProcessingException e) {
            return "Error on converting to yaml: " + e.getMessage();
        }
    }



    /**
     * The sessions path is added before the sorted service paths, so it comes first in the
     * insertion order of the paths.
     */
    private void setPaths(OpenAPI api, String endpointUrl) {
        addSessionsPath(api, endpointUrl);

        Map<NameAndType, PathItem> paths = buildPaths(api, endpointUrl);
        ArrayList<NameAndType> pathKeys = new ArrayList<>(paths.keySet());
        // A null comparator means natural ordering via NameAndType.compareTo: upload services
        // first, then download, then default, each group sorted by type and then by name.
        pathKeys.sort(null);

        for(NameAndType pathKey : pathKeys) {
            // The path key is name then type, for example a service named "create" of type "Order"
            // becomes "/create/Order".
            api.path("/" + pathKey.name + "/" + pathKey.type, paths.get(pathKey));
        }
    }

    /**
     * Describes only the POST and its status codes; no request body or response schema is attached
     * to the token endpoint.
     */
    private void addSessionsPath(OpenAPI api, String endpointUrl) {
        ApiResponses responses = new ApiResponses();
        addResponse(responses, Response.Status.OK, null);
        addResponse(responses, Response.Status.BAD_REQUEST, "No matching service found");
        addResponse(responses, Response.Status.UNAUTHORIZED, "Login not successful");
        addResponse(responses, Response.Status.INTERNAL_SERVER_ERROR, null);

        Operation operation = new Operation();
        // Overrides the document-level server so the token endpoint resolves to endpointUrl +
        // "/v2" rather than the services base URL.
        operation.setServers(Collections.singletonList(new Server().url(endpointUrl + "/v2")));
        operation.setSummary("Endpoint to create token.");
        operation.setResponses(responses);
        operation.addTagsItem("Token");

        PathItem path = new PathItem();
        path.setPost(operation);

        api.path("/sessions", path);
    }

    /**
     * The map is keyed by name, type and service type; the tree returned here is unordered and
     * only setPaths imposes the final order.
     */
    private Map<NameAndType, PathItem> buildPaths(OpenAPI api, String endpointUrl){

        Map<NameAndType, PathItem> paths = new HashMap<>();

        for(T service : plugin.getServices()){
            ServiceType serviceType = getServiceType(service);
            PathItem path = switch (serviceType) {
                case Upload -> buildPathItemForUploadService(api, service, endpointUrl);
                case Download -> buildPathItemForDownloadService(api, service, endpointUrl);
                default -> buildPathItemForDefaultService(api, service);
            };
            paths.put(new NameAndType(service.getName(), service.getType(), serviceType), path);
        }
        return paths;
    }

    /**
     * A file-transfer signature returning exactly DownloadResult is a download; any other return
     * type with that signature counts as an upload, and every other signature is a default
     * service.
     */
    private ServiceType getServiceType(T service) {
        Method method = service.getServiceMethod();
        if(isFileTransferService(method)){
            if(method.getReturnType() == DownloadResult.class){
                return ServiceType.Download;
            }else{
                return ServiceType.Upload;
            }
        }
        return ServiceType.Default;
    }

    /**
     * Matches exactly three parameters with the second's simple class name equal to
     * "HttpServletRequest" and the third exactly String; the first parameter's type is not
     * checked, and matching by simple name accepts any class with that name.
     */
    private boolean isFileTransferService(Method method) {
        Class<?>[] parameterTypes = method.getParameterTypes();
        return (
                parameterTypes.length == 3
                        && parameterTypes[1].getSimpleName().equals("HttpServletRequest")
                        && parameterTypes[2] == String.class
        );
    }

    /**
     * Upload services take a raw binary request body and still answer with a JSON result schema
     * derived from the service's result class.
     */
    private PathItem buildPathItemForUploadService(OpenAPI api, T service, String endpointUrl) {
        RequestBody requestBody = new RequestBody();
        requestBody.setContent(buildFileContent());
        Class<? extends Result> returnType = service.getResultClass();
        ApiResponses responses = new ApiResponses();
        addOkResponse(api, responses, returnType);
        addErrorResponses(responses);
        Operation operation = new Operation();
        operation.setRequestBody(requestBody);
        operation.setResponses(responses);
        operation.addTagsItem("Upload");
        operation.setServers(Collections.singletonList(new Server().url(endpointUrl + "/v2/upload")));
        addDescription(service, operation);
        customizer.customizeOperation(operation, service);
        PathItem path = new PathItem();
        path.setPost(operation);
        return path;
    }

    /**
     * Downloads have no request body, and their 200 response is the binary file itself instead of
     * a JSON result wrapper.
     */
    private PathItem buildPathItemForDownloadService(OpenAPI api, T service, String endpointUrl) {
        ApiResponses responses = new ApiResponses();
        responses.addApiResponse("200", new ApiResponse().description("OK").content(buildFileContent()));
        addErrorResponses(responses);
        Operation operation = new Operation();
        operation.setResponses(responses);
        operation.addTagsItem("Download");
        operation.setServers(Collections.singletonList(new Server().url(endpointUrl + "/v2/download")));
        addDescription(service, operation);
        customizer.customizeOperation(operation, service);
        PathItem path = new PathItem();
        path.setGet(operation); // Download is a get request
        return path;
    }

    /**
     * Declares an octet-stream body whose schema is a string with binary format, the OpenAPI form
     * for raw file content.
     */
    private Content buildFileContent() {
        return new Content()
                .addMediaType("application/octet-stream", new MediaType()
                        .schema(new Schema<>().type("string").format("binary"))
                );
    }


    /**
     * Builds a JSON body shaped like {"parameter": {<argument name>: <schema>}}, with one property
     * per reflected method parameter and each schema supplied by the plugin.
     */
    private PathItem buildPathItemForDefaultService(OpenAPI api, T service) {
        Schema<Object> parameterSchema = new ObjectSchema();
        Method method = service.getServiceMethod();
        Parameter[] parameters = method.getParameters();
        for (Parameter parameter : parameters) {
            Schema<?> schema = plugin.buildParameterSchema(parameter, service);
            parameterSchema.addProperty(parameter.getName(), schema);
        }

        Schema<Object> inputSchema = new ObjectSchema();
        inputSchema.addProperty("parameter", parameterSchema);

        MediaType mediaType = new MediaType();
        mediaType.setSchema(inputSchema);

        Content content = new Content();
        content.addMediaType("application/json", mediaType);

        RequestBody requestBody = new RequestBody();
        requestBody.setContent(content);

        Class<? extends Result> returnType = service.getResultClass();
        ApiResponses responses = new ApiResponses();
        addOkResponse(api, responses, returnType);
        addErrorResponses(responses);

        Operation operation = new Operation();
        operation.setRequestBody(requestBody);
        operation.setResponses(responses);
        operation.addTagsItem(service.getType());
        // This Class.method() signature stays as the description only when addDescription finds no
        // text, because a non-empty description replaces it.
        operation.setDescription(service.getServiceClass().getName() + "." + service.getServiceMethod().getName() + "()");
        addDescription(service, operation);
        customizer.customizeOperation(operation, service);

        PathItem path = new PathItem();
        path.setPost(operation);
        return path;
    }

    /**
     * Shared by every service builder; each status code is a single map key, so adding the same
     * status again replaces the earlier entry.
     */
    private void addErrorResponses(ApiResponses responses) {
        addResponse(responses, Response.Status.BAD_REQUEST, "No matching service found");
        addResponse(responses, Response.Status.UNAUTHORIZED, "No Session found");
        addResponse(responses, Response.Status.UNAUTHORIZED, "Login not successful");
        addResponse(responses, Response.Status.INTERNAL_SERVER_ERROR, null);
    }

    private void addDescription(T service, Operation operation) {
        String description = getDescription(service);
        // An empty description leaves any description already set on the operation untouched.
        if(!description.isEmpty()) {
            // Convert line breaks to HTML line breaks
            String descriptionWithLineBreaks = description.replace("\r\n", "<br/>").replace("\n", "<br/>");
            operation.setDescription(descriptionWithLineBreaks);
        }
    }

    /**
     * Wraps the result schema, usually a reference to a component, as the JSON body of the 200
     * response.
     */
    private void addOkResponse(OpenAPI api, ApiResponses responses, Class<? extends Result> returnType) {
        Schema<?> resultSchema = buildResultSchema(api, returnType);
        responses.addApiResponse("200", new ApiResponse()
                .description("OK")
                .content(new Content()
                        .addMediaType("application/json", new MediaType()
                                .schema(resultSchema)
                        )
                )
        );
    }

    /**
     * Keys the response by numeric status and appends any message to the reason phrase, for
     * example BAD_REQUEST with a message gives "400" → "Bad Request: No matching service found",
     * while a null message gives just "Internal Server Error".
     */
    private void addResponse(ApiResponses responses, Response.Status status, String message) {
        String statusCode = String.valueOf(status.getStatusCode());
        String description = status.getReasonPhrase()+(message != null ? ": "+message : "");
        responses.addApiResponse(statusCode, new ApiResponse().description(description));
    }

    private String getDescription(T service) {
        ServiceDescription descriptionAnnotation = service.getServiceMethod().getAnnotation(ServiceDescription.class);
        if(descriptionAnnotation != null){
            return descriptionAnnotation.value();
        }else{
            String javaDocDescription = JavaDocReader.getJavaDocDescription(plugin.getModules(), service);
            return Objects.requireNonNullElse(javaDocDescription, "");
        }
    }


    /**
     * Branches are tested in order and the first class the result type is assignable to wins, so a
     * subclass of two listed types gets the earlier one's schema. Each known branch registers a
     * component once and returns a reference to it by the same name.
     */
    private Schema<?> buildResultSchema(OpenAPI api, Class<? extends Result> resultType) {
        // String, Boolean...
        if(resultType == null){
            // A missing result class does not fail generation; the error text appears in the
            // generated schema instead.
            return new ObjectSchema().description("ERROR: Result could not be identified");
        }else if(StringResult.class.isAssignableFrom(resultType)){
            addResultSchemaToComponents(api, "StringResult", new StringSchema());
            return new ObjectSchema().$ref("StringResult");
        }else if(BooleanResult.class.isAssignableFrom(resultType)){
            addResultSchemaToComponents(api, "BooleanResult", new BooleanSchema());
            return new ObjectSchema().$ref("BooleanResult");

        // Entity and Relation
        }else if(EntityResult.class.isAssignableFrom(resultType)){
            addResultSchemaToComponents(api, "EntityResult", new ObjectSchema().description("Entity"));
            return new ObjectSchema().$ref("EntityResult");
        }else if(EntityListResult.class.isAssignableFrom(resultType)){
            addResultSchemaToComponents(api, "EntityListResult", new ArraySchema().items(new ObjectSchema().description("Entity")));
            return new ObjectSchema().$ref("EntityListResult");
        }else if(RelationResult.class.isAssignableFrom(resultType)){
            addResultSchemaToComponents(api, "RelationResult", new ObjectSchema().description("Relation"));
            return new ObjectSchema().$ref("RelationResult");
        }else if(RelationListResult.class.isAssignableFrom(resultType)){
            addResultSchemaToComponents(api, "RelationListResult", new ArraySchema().items(new ObjectSchema().description("Relation")));
            return new ObjectSchema().$ref("RelationListResult");

        // Other
        }else if(StringArrayResult.class.isAssignableFrom(resultType)){
            addResultSchemaToComponents(api, "StringArrayResult", new ArraySchema().items(new StringSchema()));
            return new ObjectSchema().$ref("StringArrayResult");
        }else if(DialogResult.class.isAssignableFrom(resultType)){
            addResultSchemaToComponents(api, "DialogResult", new ObjectSchema().description("Dialog"));
            return new ObjectSchema().$ref("DialogResult");
        }else if(MapResult.class.isAssignableFrom(resultType)){
            addResultSchemaToComponents(api, "MapResult", new MapSchema());
            return new ObjectSchema().$ref("MapResult");
        }else if(AttributeTypeListResult.class.isAssignableFrom(resultType)){
            addResultSchemaToComponents(api, "AttributeTypeListResult", new ArraySchema().items(new ObjectSchema().description("AttributeType")));
            return new ObjectSchema().$ref("AttributeTypeListResult");
        }else if(FileListResult.class.isAssignableFrom(resultType)){
            addResultSchemaToComponents(api, "FileListResult", new ArraySchema().items(DefaultParameterSchemas.buildTransferableFileSchema()));
            return new ObjectSchema().$ref("FileListResult");
        }else if(IDListResult.class.isAssignableFrom(resultType)){
            addResultSchemaToComponents(api, "IDListResult", new ArraySchema().items(new StringSchema().description("ClientID")));
            return new ObjectSchema().$ref("IDListResult");


        }else if(LoginResult.class.isAssignableFrom(resultType)){
            // Login results get an explicit property layout rather than a generic object.
            Schema<Object> loginDataSchema = new ObjectSchema();
            loginDataSchema.addProperty("userName", new StringSchema());
            loginDataSchema.addProperty("sessionId", new StringSchema());
            loginDataSchema.addProperty("token", new StringSchema());
            loginDataSchema.addProperty("allRoles", new ArraySchema().items(new StringSchema()));
            loginDataSchema.addProperty("preferredRole", new StringSchema());
            loginDataSchema.addProperty("internalFileServerURL", new StringSchema());
            loginDataSchema.addProperty("loginSuccessful", new BooleanSchema());
            addResultSchemaToComponents(api, "LoginResult", loginDataSchema);
            return new ObjectSchema().$ref("LoginResult");
        }else if(ObjectResult.class.isAssignableFrom(resultType)){
            addResultSchemaToComponents(api, "ObjectResult", new ObjectSchema().description("Serializable Object"));
            return new ObjectSchema().$ref("ObjectResult");
        }else if(NullResult.class.isAssignableFrom(resultType)){
            // A null property schema makes the component carry only the details property, with no
            // result field.
            addResultSchemaToComponents(api, "NullResult", null);
            return new ObjectSchema().$ref("NullResult");
        }else{
            // Unmatched result classes are reported inside the document by simple name rather than
            // by throwing.
            return new ObjectSchema().description("ERROR: unknown result class: " + resultType.getSimpleName());
        }
    }


    /**
     * Creates the components section on first use and adds the shared ResultDetails schema only
     * once; each result schema is added only if no schema of that name exists, so repeated
     * services with the same result type reuse the first definition.
     */
    private void addResultSchemaToComponents(OpenAPI api, String resultName, Schema<?> resultPropertySchema) {
        if(api.getComponents() == null){
            api.setComponents(new Components());
        }

        Components components = api.getComponents();

        // The null check comes first because the schemas map is absent until the first addSchemas
        // call.
        if(components.getSchemas() == null || !components.getSchemas().containsKey("ResultDetails")){
            components.addSchemas("ResultDetails", buildResultDetailSchema());
        }

        if(components.getSchemas() == null || !components.getSchemas().containsKey(resultName)){
            Schema<Object> resultSchema = new ObjectSchema();
            if(resultPropertySchema != null){
                resultSchema.addProperty("result", resultPropertySchema);
            }
            // Every result wrapper points to the one shared ResultDetails component instead of
            // embedding its own copy.
            resultSchema.addProperty("details", new ObjectSchema().$ref("ResultDetails"));
            components.addSchemas(resultName, resultSchema);
        }
    }


    /**
     * Describes the details block attached to every result: server log entries, proceed hints,
     * client session data and the invocation id.
     */
    private Schema<Object> buildResultDetailSchema() {
        Schema<Object> serverLogEntrySchema = new ObjectSchema();
        serverLogEntrySchema.addProperty("timestamp", new StringSchema());
        // The allowed values come from the names of ServerLogEntry.Status at generation time, so
        // the schema follows any change to that enum.
        serverLogEntrySchema.addProperty("type", new StringSchema()
                ._enum(Arrays.stream(ServerLogEntry.Status.values())
                        .map(Enum::name)
                        .collect(Collectors.toList()))
        );
        serverLogEntrySchema.addProperty("message", new StringSchema());
        serverLogEntrySchema.addProperty("system", new StringSchema());
        serverLogEntrySchema.addProperty("trace", new ArraySchema().items(new StringSchema()));

        Schema<Object> proceedHintSchema = new ObjectSchema();
        proceedHintSchema.addProperty("name", new StringSchema());
        proceedHintSchema.addProperty("parameter", new ObjectSchema());

        Schema<Object> detailsSchema = new ObjectSchema();
        detailsSchema.addProperty("serverLogEntries", new ArraySchema().items(serverLogEntrySchema));
        detailsSchema.addProperty("proceedHint", new ArraySchema().items(proceedHintSchema));
        detailsSchema.addProperty("clientSessionData", new MapSchema().description("Map<String, JsonElement>"));
        detailsSchema.addProperty("serverInvocationID", new StringSchema());

        return detailsSchema;

    }


    /**
     * Declaration order is the primary sort key in NameAndType.compareTo, which places Upload
     * paths before Download and Default ones.
     */
    private enum ServiceType {
        Upload,
        Download,
        Default
    }

    /**
     * Map key and sort key for generated paths, combining the service name, type and
     * classification.
     */
    private static class NameAndType implements Comparable<NameAndType> {
        private final String name;
        private final String type;
        private final ServiceType serviceType;


        public NameAndType(String name, String type, ServiceType serviceType) {
            this.name = name;
            this.type = type;
            this.serviceType = serviceType;
        }

        /**
         * Produces text such as "Order-create(Default)", which hashCode also relies on.
         */
        @Override
        public String toString() {
            return this.type + "-" + this.name + "(" + this.serviceType + ")";
        }

        /**
         * Hashes the toString form, so two keys with equal name, type and service type hash alike.
         */
        @Override
        public int hashCode() {
            return this.toString().hashCode();
        }

        /**
         * Compares service type, then type, then name, each step reached only on a tie; null name
         * or type would throw here.
         */
        @Override
        public int compareTo(NameAndType another) {
            int serviceTypecompare = this.serviceType.compareTo(another.serviceType);
            if(serviceTypecompare != 0){
                return serviceTypecompare;
            }
            int typeCompare = this.type.compareTo(another.type);
            if(typeCompare != 0){
                return typeCompare;
            }
            return this.name.compareTo(another.name);
        }
    }





}
