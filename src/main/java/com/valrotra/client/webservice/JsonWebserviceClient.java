/*
 * Keeps one HTTP client per logged-in adapter and routes every service call to the adapter of its
 * entity type. Adapters are stored under their upper-cased names in a sorted map, and also in a
 * list that keeps the order they were added. The first client in that list supplies the language
 * and access token that later adapters share. The typed helpers build parameter lists and funnel
 * through callTypeService, callObjectService, call or callService into callDispatcher.
 * callDispatcher limits concurrency with a fair semaphore, applies optional routing, refreshes the
 * token and sends the request. handleResultFromServer then turns error results into exceptions, or
 * merges successful ones into the shared entity cache, the message logger and the proceed-hint
 * listeners; logout resets all of this session state.
 */
package com.valrotra.client.webservice;

import com.veltaren.client.fileserver.FileServerUpload;
import com.veltaren.client.webservice.EntityManager;
import com.valrotra.client.fileserver.FileTransferClient;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.CommonModelTypes;
import com.valrotra.datamodel.ConfigItemObject;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.FileServerInfo;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.ServerLogEntry;
import com.valrotra.datamodel.TransferableFile;
import com.valrotra.datamodel.model.AttributeElement;
import com.valrotra.datamodel.model.MetaModel;
import com.valrotra.datamodel.restful.ExpandAttributes;
import com.valrotra.datamodel.result.AttributeTypeListResult;
import com.valrotra.datamodel.result.BooleanResult;
import com.valrotra.datamodel.result.DialogResult;
import com.valrotra.datamodel.result.EntityListResult;
import com.valrotra.datamodel.result.EntityResult;
import com.valrotra.datamodel.result.ErrorResult;
import com.valrotra.datamodel.result.FileListResult;
import com.valrotra.datamodel.result.LoginResult;
import com.valrotra.datamodel.result.MapResult;
import com.valrotra.datamodel.result.ProceedHint;
import com.valrotra.datamodel.result.RelationListResult;
import com.valrotra.datamodel.result.RelationResult;
import com.valrotra.datamodel.result.Result;
import com.valrotra.datamodel.result.StringResult;
import com.valrotra.datamodel.result.StructureComparisonResult;
import com.valrotra.datamodel.structurecomparison.StructureComparisonData;
import com.valrotra.tools.ITransferProgressListener;
import com.valrotra.tools.Profile;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.translator.Translations;

import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.NumericDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonWebserviceClient implements IModelDataProvider, IWebserviceClient {

    private static final Logger log = LoggerFactory.getLogger(JsonWebserviceClient.class);

    /**
     * Login paths insert upper-cased names, so lookups upper-case first. As a TreeMap it iterates
     * keys and values alphabetically, which decides the order in getServerStatus and which URL
     * getRootURL uses.
     */
    private final SortedMap<String, IJsonClient> jsonService = new TreeMap<>();
    /**
     * Holds the same clients in insertion order. Index 0 is what getFirstAdapter and
     * getFirstAdapterLanguage treat as the primary client, so the primary login has to happen
     * before secondary adapters are added.
     */
    private final List<IJsonClient> jsonServicesList = new ArrayList<>();
    /**
     * Entity cache that handleResultFromServer updates from every successful result and prunes for
     * invalid or deleted entities; logout resets it.
     */
    private final EntityManager manager = new EntityManager(this);

    private String username = null;
    /**
     * Set only after a successful primary login and cleared in logout's finally block. While it is
     * set, a second loginPrimaryAdapter throws IllegalStateException.
     */
    private boolean primaryAdapterLoggedIn = false;
    /**
     * The constructor and the setter both substitute a TraceResultMessageLogger for null, so this
     * field is never null.
     */
    private IResultMessageLogger resultMessageLogger = new TraceResultMessageLogger();
    /**
     * Keyed by lower-cased adapter name. getMetaModel fills it lazily, and logout clears it so a
     * new login reloads the models.
     */
    private final Map<String, MetaModel> modelCache = new HashMap<>();
    private final SessionConfiguration clientSessionConfiguration = new SessionConfiguration();
    private final ClientSessionData clientSessionData = new ClientSessionData();
    private boolean dumpErrorResultMessages = true;
    /**
     * Fair semaphore that bounds how many threads may be inside callDispatcher at once.
     * setConcurrentRequests replaces it together with maxConcurrentRequests, and logout rebuilds
     * it at that size.
     */
    private Semaphore concurrentRequests = new Semaphore(10, true);
    /**
     * Upper bound that releaseThreadLock checks before giving a permit back, so its releases never
     * push the free count above this value.
     */
    private int maxConcurrentRequests = 10;
    private IURLConnectionFactory urlConnectionFactory = new FileTransferConnectionFactory();
    private final List<String> allRoles = new ArrayList<>();
    private final List<IProceedHintListener> proceedHintListeners = new LinkedList<>();
    /**
     * Threads that currently hold a permit. A listed thread passes through callDispatcher without
     * taking another permit, so a call made while that thread is already inside a request cannot
     * block on the semaphore.
     */
    private final List<Thread> threadsWithToken = Collections.synchronizedList(new ArrayList<>());
    /**
     * The default returns null, so getMetaModel yields null for an adapter without a registered
     * client until a real provider is set.
     */
    private IModelProvider artificialModelProvider = (adapter, language) -> null;

    // Cached user profile settings; reset whenever the profile is updated
    Map<String,String> cachedUserProfileSettings = null;

    /**
     * Maps a logical service name to a URL. getFileServerInfo asks it for "filetransfer", and with
     * this default it gets null and throws.
     */
    Function<String,String> urlProvider = (it) -> null;

    /**
     * Optional. When set, callDispatcher lets it replace the entity type and the service name of
     * each call before the target adapter is chosen.
     */
    private IServiceRouter serviceRouter;
    private static final boolean DUMP_RESPONSE = false;

    /**
     * Both timeouts are copied into each client the login and secondary-adapter methods create, so
     * changing them affects only adapters added afterwards.
     */
    private int defaultHttpReadTimeout = 1800000;
    private int defaultHttpConnectTimeout = 10000;

    /**
     * Used when an error result carries a RestoreSessionException. This default restores nothing
     * and throws SessionTimedOutException with the adapter exception as cause.
     */
    private IRestoreSessionHandler restoreSessionHandler = (adapter, error, jsonService, client) -> {
        // Default handler
        throw new SessionTimedOutException(Translations.get("SESSION_TIMED_OUT"),error.getAdapterException());

    };

    /**
     * Name and URL used by the login(...) overloads; they are set by the argument constructors and
     * stay null with the no-argument constructor.
     */
    String singleLoginAdapter = null;
    String singleLoginAdapterUrl = null;

    /**
     * Read only by loginPrimaryAdapter, and only when non-null, to put the token on the new client
     * before createToken runs.
     */
    private String externalAccessToken = null;
    /**
     * Filled per upper-cased adapter name on successful login and cleared by logout, together with
     * additionalLoginData below.
     */
    final Map<String,IAuthenticationCallback> authenticationCallbacks = new HashMap<>();
    final Map<String, Map<String,String>> additionalLoginData = new HashMap<>();

    /**
     * Takes the parsed adapter's name and URL as the single login adapter and keeps the default
     * message logger.
     */
    public JsonWebserviceClient(ConnectionUrlParser.AdapterUrl url) {
        this(url.getName(),url.getUrl(),null);

    }

    /**
     * Leaves the single login adapter and its URL null. Adapters are then registered through
     * loginPrimaryAdapter, loginAdditionalAdapter or addSecondaryAdapter.
     */
    public JsonWebserviceClient() {

    }

    public JsonWebserviceClient(String singleLoginAdapterName, String fullUrl, IResultMessageLogger logger) {
        this.singleLoginAdapter = singleLoginAdapterName;
        this.singleLoginAdapterUrl = fullUrl;
        this.resultMessageLogger = logger == null ? new TraceResultMessageLogger() : logger;
    }

    /**
     * Sets an access token that is handed to the client of the primary adapter before login.
     */
    public void setExternalAccessToken(String externalAccessToken) {
        this.externalAccessToken = externalAccessToken;
    }

    /**
     * The lookup works case-insensitively only because the login methods store keys upper-cased.
     * An unknown name throws ClientRuntimeException instead of returning null, so callDispatcher
     * fails with the adapter name in the message.
     */
    public IJsonClient getJsonService(String adapterName) {
        adapterName = adapterName.toUpperCase(Locale.ENGLISH);

        if (jsonService.get(adapterName) == null) {
            throw new ClientRuntimeException("Missing adapter '" + adapterName + "'");
        }

        return jsonService.get(adapterName);
    }

    /**
     * Stores the name exactly as given, so callers must pass it upper-case for getJsonService to
     * find it. Appending to the list means the first client ever added becomes getFirstAdapter.
     */
    public void addJsonClient(String adapterName, IJsonClient client) {
        jsonService.put(adapterName, client);
        jsonServicesList.add(client);
    }


    /**
     * Static factory for a client that no instance registers. It dumps requests but not responses
     * and carries the given language and token.
     */
    public static IJsonClient buildJsonClient(String url, String language, String accessToken, String systemName) {
        JsonClient client = new JsonClient(url, systemName);
        client.setLanguage(language);
        client.setDumpRequest(true);
        client.setDumpResponse(false);
        client.setAccessToken(accessToken);
        return client;
    }

    /**
     * Serializes the three adapter-adding methods, so two concurrent logins cannot both pass the
     * "already initialized" check and register the same adapter.
     */
    ReentrantLock loginLock = new ReentrantLock();

    /**
     * Builds a client with the configured timeouts, lets the customizer adjust it, then requests a
     * token with the callback's credentials. A failed login returns its result without registering
     * anything. A successful one records the user name, merges the server's session data and sets
     * the ${user} parameter. It then collects the roles, registers the client and remembers the
     * callback and login data.
     */
    public LoginResult loginPrimaryAdapter(IAuthenticationCallback callback, String adapterName, String url, Map<String, String> loginData, String language, String role, Consumer<IJsonClient> connectionCustomizer) {
        loginLock.lock();

        try {
            resultMessageLogger.info(Translations.get("login.started") + " " + adapterName + " to " + url);

            // Checked first, so a second primary login fails even when it uses a different adapter
            // name.
            if(primaryAdapterLoggedIn)
            {
                throw new IllegalStateException("Only one primary adapter is allowed");
            }

            if (jsonService.get(adapterName) != null) {
                throw new ClientRuntimeException("Adapter " + adapterName + " already initialized");
            }

            adapterName = adapterName.toUpperCase(Locale.ENGLISH);

            IJsonClient client = new JsonClient(url, adapterName);
            client.setDumpRequest(true);
            client.setDumpResponse(DUMP_RESPONSE);
            client.setDefaultConnectTimeout(defaultHttpConnectTimeout);
            client.setDefaultReadTimeout(defaultHttpReadTimeout);

            // Runs after the defaults, so the customizer can override timeouts and dump flags; the
            // external token below is applied after it.
            if(connectionCustomizer!=null)
            {
                connectionCustomizer.accept(client);
            }


            AuthenticationData authenticationData = callback.getCredentials();
            // An external token, when present, is placed on the client before createToken, so it
            // is already set during that request.
            if(externalAccessToken !=null)
            {
                client.setAccessToken(externalAccessToken);
            }
            LoginResult result = client.createToken(authenticationData.getUsername(), authenticationData.getCredentials(), role, language, clientSessionData, loginData, new HashMap<>());
            // On failure nothing is registered and primaryAdapterLoggedIn stays false, so the
            // caller may simply try again.
            if (!result.isLoginSuccesful()) {
                return result;
            }

            username = result.getUserName();
            clientSessionData.update(result.getClientSessionData());
            // Set after the server's session data has been merged in, making the logged-in name
            // available as the ${user} session parameter.
            clientSessionData.setSessionParameter("${user}",username);


            // Roles are only ever appended; logout empties the list.
            if (result.getAllRoles() != null) {
                log.info("All Roles                      = {}", result.getAllRoles() == null ? "" : Arrays.asList(result.getAllRoles()));
                allRoles.addAll(Arrays.asList(result.getAllRoles()));
            }

            addJsonClient(adapterName, client);



            // Set only after the client is registered, so an exception anywhere above leaves the
            // flag false.
            primaryAdapterLoggedIn=true;

            this.authenticationCallbacks.put(adapterName,callback);
            this.additionalLoginData.put(adapterName,loginData);

            return result;
        } finally {
            loginLock.unlock();
        }
    }

    /**
     * Same flow as the primary login, but without the single-primary check or the external token.
     * It also leaves username, roles and session data untouched. After a successful createToken
     * the client's token is replaced by the first adapter's token when one exists, so this adapter
     * sends the primary session's token.
     */
    public LoginResult loginAdditionalAdapter(IAuthenticationCallback callback, String adapterName, String url, Map<String, String> loginData, String language, String role, Consumer<IJsonClient> connectionCustomizer) {
        loginLock.lock();

        try {
            resultMessageLogger.info(Translations.get("login.started") + " " + adapterName + " to " + url);

            if (jsonService.get(adapterName) != null) {
                throw new ClientRuntimeException("Adapter " + adapterName + " already initialized");
            }

            adapterName = adapterName.toUpperCase(Locale.ENGLISH);

            IJsonClient client = new JsonClient(url, adapterName);
            client.setDumpRequest(true);
            client.setDumpResponse(DUMP_RESPONSE);
            client.setDefaultConnectTimeout(defaultHttpConnectTimeout);
            client.setDefaultReadTimeout(defaultHttpReadTimeout);

            if(connectionCustomizer!=null)
            {
                connectionCustomizer.accept(client);
            }

            AuthenticationData authenticationData = callback.getCredentials();
            LoginResult result = client.createToken(authenticationData.getUsername(), authenticationData.getCredentials(), role, language, clientSessionData, loginData, new HashMap<>());
            if (!result.isLoginSuccesful()) {
                return result;
            }

            // With no adapter registered yet, the new client keeps whatever token it already has.
            if(getFirstAdapter()!=null)
            {
                client.setAccessToken(getFirstAdapter().getAccessToken());
            }

            addJsonClient(adapterName, client);
            authenticationCallbacks.put(adapterName,callback);
            this.additionalLoginData.put(adapterName,loginData);

            return result;
        } finally {
            loginLock.unlock();
        }
    }

    /**
     * Returns null instead of throwing when nothing is registered; isPrimaryTokenExpired treats
     * null as expired.
     */
    public IJsonClient getFirstAdapter() {
        if(jsonServicesList.isEmpty())
        {
            return null;
        }
        return jsonServicesList.get(0);
    }

    /**
     * Adds an adapter that shares the primary session instead of logging in. It copies the first
     * adapter's language and token and calls checkSessionStatus before registering. If that check
     * throws, the adapter is not added. There must already be an adapter, since
     * getFirstAdapterLanguage throws IllegalStateException on an empty list.
     */
    public IJsonClient addSecondaryAdapter(String adapterName, String url, Consumer<IJsonClient> connectionCustomizer) {
        loginLock.lock();

        try {
            if (url == null) {
                throw new ClientRuntimeException("URL is 'null' for adapter " + adapterName);
            }

            resultMessageLogger.info(Translations.get("login.started") + " " + adapterName + " to " + url);

            if (jsonService.get(adapterName) != null) {
                throw new ClientRuntimeException("Adapter " + adapterName + " already initialized");
            }

            adapterName = adapterName.toUpperCase(Locale.ENGLISH);

            JsonClient client = new JsonClient(url, adapterName);
            client.setDumpRequest(true);
            client.setDumpResponse(DUMP_RESPONSE);
            client.setDefaultConnectTimeout(defaultHttpConnectTimeout);
            client.setDefaultReadTimeout(defaultHttpReadTimeout);
            client.setLanguage(getFirstAdapterLanguage());
            if(getFirstAdapter()!=null)
            {
                client.setAccessToken(getFirstAdapter().getAccessToken());
            }

            // Unlike in the login methods, the customizer runs after the token and language are
            // copied, so it can override both.
            if(connectionCustomizer!=null)
            {
                connectionCustomizer.accept(client);
            }

            client.checkSessionStatus();

            addJsonClient(adapterName, client);
            return client;
        } finally {
            loginLock.unlock();
        }
    }


    /**
     * Unlike getFirstAdapter, this throws when no client is registered.
     */
    private String getFirstAdapterLanguage() {
        if(jsonServicesList.isEmpty())
        {
            throw new IllegalStateException("No client available.");
        }
        return jsonServicesList.get(0).getLanguage();
    }

    /**
     * Only checks for a client registered under the upper-cased name; no URL is consulted.
     */
    private boolean containsAdapterUrl(String adapterName) {
        adapterName = adapterName.toUpperCase(Locale.ENGLISH);
        return jsonService.get(adapterName) != null;
    }

    public SessionConfiguration getClientTypeConfiguration() {
        return clientSessionConfiguration;
    }

    public void setResultMessageLogger(IResultMessageLogger resultMessageLogger) {
        this.resultMessageLogger = resultMessageLogger == null ? new TraceResultMessageLogger() : resultMessageLogger;
    }

    /**
     * Type-level call: the entity type goes first in the parameter list, followed by the criteria
     * dialog.
     */
    public EntityListResult query(ExpandAttributes expandAttributes, EntityType type, Dialog criteria) throws CommandException {
        return callTypeService(EntityListResult.class, expandAttributes, "EAService.query", type, new Object[] { criteria } );
    }

    /**
     * An empty Dialog gives an empty login data map for the adapter.
     */
    public LoginResult login(String username, String password, String role, String language) throws CommandException {

        Dialog d = new Dialog();
        return login(username, password, role, language, d);
    }

    /**
     * Wraps the plain credentials in a StoredPassword callback and passes no connection
     * customizer.
     */
    public LoginResult login(String username, String password, String role, String language, Dialog dialog) throws CommandException {
        return login(new StoredPassword(username,password),role,language,dialog,null);
    }

    /**
     * Logs in the adapter given at construction. Any thrown failure triggers logout to discard a
     * possibly half-created session, and the original error is then converted by
     * handleRemoteException. A LoginResult that merely reports failure is returned as is, without
     * logout.
     */
    public LoginResult login(IAuthenticationCallback passwordCallback, String role, String language, Dialog dialog,Consumer<IJsonClient> connectionCustomizer) throws CommandException {
        try {
            Map<String, String> loginData = getLoginData(dialog, this.singleLoginAdapter);
            return loginPrimaryAdapter(passwordCallback, singleLoginAdapter, singleLoginAdapterUrl, loginData, language, role,connectionCustomizer);
        } catch (Throwable e) {
            log.error("Error during login:{}", e.getMessage(), e);
            try {
                logout(); // session could be created but no server log records received
            } catch (CommandException e1) {
                log.error("Error during logout after failed login", e1);
            }
            throw handleRemoteException(e, "Login");
        }
    }

    /**
     * Reports expired when there is no adapter, when the token cannot be parsed, or when its exp
     * claim is malformed or missing. Otherwise it is expired when exp lies before now. Because
     * isBefore is strict, a token whose exp equals the current second still counts as valid.
     */
    public boolean isPrimaryTokenExpired()
    {
        if(getFirstAdapter()==null) {
            return true;
        }

        String token = getFirstAdapter().getAccessToken();

        JwtClaims claims;
        try {
            claims = HttpRequestHelper.getUntrustedClaims(token);
        } catch (Exception e) {
            return true;
        }

        NumericDate exp;

        try {
            exp = claims.getExpirationTime();
        } catch (MalformedClaimException e) {
            return true;
        }

        if(exp==null) {
            return true;
        }


        return exp.isBefore(NumericDate.now());
    }

    /**
     * Falls back to the German text "nicht verbunden" for any key missing from the server info
     * map.
     */
    private void dumpServerInfo(Map<String, String> serverInfo) {
        log.info("Server instance name           = {}", serverInfo.get("InstanceName") == null ? "nicht verbunden" : serverInfo.get("InstanceName"));
        log.info("Server version                 = {}", serverInfo.get("Implementation-Version") == null ? "nicht verbunden" : serverInfo.get("Implementation-Version"));
    }

    /**
     * Normalizes any throwable into a CommandException. Existing CommandExceptions pass through
     * unchanged, and a ClientRuntimeException keeps its message. Anything else becomes
     * SessionTimedOutException when its message, or its toString, contains SESSION_TIMED_OUT.
     * Otherwise it becomes a CommandException with the failing method appended, e.g. "Read timed
     * out ['EAService.getInfo' failed]".
     */
    private CommandException handleRemoteException(Throwable e, String method) {
        if (e instanceof CommandException) {
            return (CommandException) e;
        } else if (e instanceof ClientRuntimeException) {
            return new CommandException(e.getMessage(), e);
        } else {
            String m = e.getMessage();
            if (m == null) {
                m = e.toString();
            }
            if (m.contains("SESSION_TIMED_OUT")) {
                return new SessionTimedOutException(Translations.get("SESSION_TIMED_OUT"),e);
            } else {
                return new CommandException(e.getMessage() + " ['" + method + "' failed]", e);
            }
        }
    }

    /**
     * Only the super type's system selects the meta model, so both types are looked up in that
     * adapter's model.
     */
    public BooleanResult isSubType(EntityType superType, EntityType subType) {
        return new BooleanResult(getMetaModel(superType.getSystem()).isSubType(superType.getType(), subType.getType())); // lokal ermitteln
    }


    /**
     * Clears every local cache and registry before logging out the adapters, so local state is
     * empty even if an adapter logout throws. The finally block empties both adapter collections
     * and resets the primary flag in every case, which allows a fresh primary login afterwards.
     */
    public void logout() throws CommandException {
        try {
            this.authenticationCallbacks.clear();
            this.additionalLoginData.clear();
            allRoles.clear();
            getEntityManager().reset();
            getClientSessionData().reset();
            clientSessionConfiguration.reset();
            modelCache.clear(); // refresh model on re-login
            cachedUserProfileSettings = null; // the next user's profile is read anew
            for(IJsonClient adapter : jsonServicesList)
            {
                adapter.logout();
            }
            jsonService.clear();
            threadsWithToken.clear();
            // Replaces the semaphore with a full one. Since threadsWithToken was cleared just
            // before, threads still inside a request find nothing to release when they finish.
            setConcurrentRequests(maxConcurrentRequests);

            log.info("WebserviceClient session closed.");
        } catch (Throwable e) {
            throw handleRemoteException(e, "Logout");
        } finally {
            jsonService.clear();
            jsonServicesList.clear();
            primaryAdapterLoggedIn = false;
        }
    }

    /**
     * Returns a cached model by lower-cased name. On a miss, a registered adapter's model is
     * loaded from its server. Otherwise the artificial provider is asked, using the first
     * adapter's language, which throws IllegalStateException when no adapter exists. A null
     * artificial model is not cached, so the next call asks the provider again.
     */
    @Override
    public MetaModel getMetaModel(String adapter) {
        if (modelCache.containsKey(adapter.toLowerCase(Locale.ENGLISH))) {
            return modelCache.get(adapter.toLowerCase(Locale.ENGLISH));
        } else {
            MetaModel model;

            if(this.containsAdapterUrl(adapter)) {
                resultMessageLogger.info(Translations.get("login.datamodel"));
                log.info("Adapter url for {} found, loading model...", adapter);
                model = getJsonService(adapter).getDataModel(getJsonService(adapter).getLanguage(), adapter);
            } else {
                log.info("Adapter url for {} not found, loading artificial model...", adapter);
                model = artificialModelProvider.getModel(adapter, getFirstAdapterLanguage());
                if(model == null) {
                    log.error("Model is not present for adapter '{}'", adapter);
                    return null;
                }
            }

            modelCache.put(adapter.toLowerCase(Locale.ENGLISH), model);

            return model;
        }
    }

    /**
     * Returns an empty array, never null, when the type lacks a system or type name, or when its
     * adapter has no model. Otherwise it maps the model's parent names to EntityTypes of the same
     * system.
     */
    public EntityType[] getAllParents(EntityType entityType) {
        String system = entityType.getSystem();
        if (system == null || system.isEmpty()) {
            log.warn("Entity type {} is not valid!", entityType);
            return new EntityType[0];
        }
        if (entityType.getType() == null || entityType.getType().isEmpty()) {
            log.warn("Entity type {} is not valid!", entityType);
            return new EntityType[0];
        }
        if(getMetaModel(system) == null) {
            return new EntityType[0];
        }
        List<String> allParentNames = getMetaModel(system).getAllParentNames(entityType.getType());
        return allParentNames.stream().map(name -> EntityType.getInstance(system, name)).toArray(EntityType[]::new);
    }

    /**
     * Object-level call: the entity's ID is sent first, then the attribute dialog.
     */
    public EntityResult update(EntityType type, Entity entity, Dialog attributes) throws CommandException {
        return (EntityResult)this.callObjectService(EntityResult.class, "EAService.update", type, entity, new Object[] {attributes});
    }

    /**
     * The command is appended to the service name after "|", so command X becomes
     * "EAService.getDialogValues|X". It is also sent as the first parameter, and no expanded
     * attributes are requested. Every returned attribute is then marked unmodified, so the dialog
     * starts with no attribute flagged as changed.
     */
    public Dialog getDialogValues(String command, ClientIDAttribute id, EntityType entityType, Dialog attributeList) throws CommandException {
        DialogResult result = (DialogResult)this.callTypeService(DialogResult.class, ExpandAttributes.EMPTY, "EAService.getDialogValues|" + command, entityType, new Object[] {command, id, attributeList});
        Attribute[] attributes = result.getValue().getDialogAttributes();
        int count = attributes.length;

        for(int i = 0; i < count; ++i) {
            Attribute attribute = attributes[i];
            attribute.setModified(false);
        }

        return result.getValue();
    }

    /**
     * Uses only the first element of the returned array; an empty array would throw
     * ArrayIndexOutOfBoundsException here.
     */
    public AttributeType getAttributeListValues(String command, AttributeKey attributeKey, EntityType entityType, ClientIDAttribute id, Dialog dialogValues) throws CommandException {
        AttributeTypeListResult result = (AttributeTypeListResult)this.callTypeService(AttributeTypeListResult.class, ExpandAttributes.EMPTY, "EAService.getAttributeListValues|" + command, entityType, new Object[] {command, attributeKey, id, dialogValues});
        return result.getValue()[0];
    }

    /**
     * Same as getAttributeListValues, but also sends the column name and the row index, which is
     * boxed to an Integer in the parameter array.
     */
    public AttributeType getTableCellListValues(String command, AttributeKey attributeKey, String columnName, int row, EntityType entityType, ClientIDAttribute id, Dialog dialogValues) throws CommandException {
        AttributeTypeListResult result = (AttributeTypeListResult)this.callTypeService(AttributeTypeListResult.class, ExpandAttributes.EMPTY, "EAService.getTableCellListValues|" + command, entityType, new Object[] {command, attributeKey, columnName, row, id, dialogValues});
        return result.getValue()[0];
    }

    /**
     * An entity whose ID is not persistent comes back wrapped as it is, without a server call.
     * Otherwise call takes the adapter from the ID's type, and the type argument is only used for
     * logging. The request expands the configured attributes of all the entity's supported types
     * and their parents.
     */
    public EntityResult getInfo(EntityType type, Entity entity) throws CommandException {

        if(log.isDebugEnabled()) {
            log.debug("Call getInfo for {} {}", type, entity.getID());
        }

        if(!entity.getID().isPersistant()) {
            log.warn("IGNORING 'getInfo' on an non-persistent entity (id is not persistent).");
            return new EntityResult(entity);
        }

        return call(EntityResult.class,allAttributesForType(entity), "EAService.getInfo", entity.getID());
    }

    /**
     * The adapter and the expanded attributes come from the ID's type and its parents, not from
     * the type argument.
     */
    public EntityResult getInfo(EntityType type, ClientIDAttribute id) throws CommandException {
        return call(EntityResult.class,allAttributesForType(id), "EAService.getInfo", id);
    }

    /**
     * A null dialog is replaced by an empty one bound to the adapter name. The root class name
     * serves both as the entity type and as the first parameter.
     */
    public String getModelAsXML(String adapterName, String rootClassName, Dialog dialog, String encoding) throws CommandException {
        EntityType type = EntityType.getInstance(adapterName, rootClassName);
        if(dialog==null)
        {
            dialog = new Dialog(adapterName);
        }
        StringResult result = (StringResult)this.callTypeService(StringResult.class, "EAService.getModelAsXML", type, new Object[] {rootClassName,dialog,encoding});
        return result.getValue();
    }

    public void addEntityChangedListener(IEntityListener listener) {
        manager.addChangeListener(listener);
    }

    /**
     * Type-level call that uses the expand attributes configured for the type's system.
     */
    public EntityResult create(EntityType entityType, Dialog attributes) throws CommandException {
       return this.callTypeService(EntityResult.class, "EAService.create", entityType, new Object[]{attributes});
    }


    /**
     * @deprecated Please provide correctly parsed attributes.
     */
    @Deprecated
    public <T extends Result> T callTypeService(Class<T> resultClass, String methodName, EntityType entityType, Object[] parameter, Class<?>[] types) throws CommandException {

        // The entity type goes first in the parameter list, ahead of the caller's parameters, as
        // in the non-deprecated overloads.
        List<Object> serviceParameter = new ArrayList<>();
        serviceParameter.add(entityType);
        Collections.addAll(serviceParameter, parameter);
        return callDispatcher(resultClass, clientSessionConfiguration.buildExpandAttributesForSystem(entityType.getSystem()), methodName, entityType, serviceParameter, null);
    }

    /**
     * Uses the expand attributes configured for the type's system.
     */
    public <T extends Result> T callTypeService(Class<T> resultClass, String methodName, EntityType entityType, Object... parameter) throws CommandException {
        return callTypeService(resultClass, clientSessionConfiguration.buildExpandAttributesForSystem(entityType.getSystem()), methodName, entityType, parameter);
    }

    /**
     * All type-level overloads end here: the entity type is prepended to the parameters, and no
     * log request identifier is sent.
     */
    public <T extends Result> T callTypeService(Class<T> resultClass, ExpandAttributes attributes, String methodName, EntityType entityType, Object... parameter) throws CommandException {

        List<Object> serviceParameter = new ArrayList<>();
        serviceParameter.add(entityType);
        Collections.addAll(serviceParameter, parameter);
        return callDispatcher(resultClass, attributes, methodName, entityType, serviceParameter, null);
    }

    /**
     * @deprecated Please provide correctly parsed attributes.
     */
    @Deprecated
    public <T extends Result> T callObjectService(Class<T> resultClass, String methodName, EntityType type, Entity entity, Object[] parameter, Class<?>[] types) throws CommandException {
        return callObjectService(resultClass, clientSessionConfiguration.buildExpandAttributesForSystem(type.getSystem()), methodName, type, entity, parameter);
    }

    public <T extends Result> T callObjectService(Class<T> resultClass, String methodName, EntityType type, Entity entity, Object... parameter) throws CommandException {
        return callObjectService(resultClass, clientSessionConfiguration.buildExpandAttributesForSystem(type.getSystem()), methodName, type, entity, parameter);
    }

    /**
     * Only the entity's ID is sent, not the entity itself.
     */
    public <T extends Result> T callObjectService(Class<T> resultClass, ExpandAttributes attributes, String methodName, EntityType type, Entity entity, Object... parameter) throws CommandException {
        return callObjectService(resultClass, attributes, methodName, type, entity.getID(), parameter);
    }

    public <T extends Result> T callObjectService(Class<T> resultClass, String methodName, EntityType type, ClientIDAttribute entityID, Object... parameter) throws CommandException {
        return callObjectService(resultClass, clientSessionConfiguration.buildExpandAttributesForSystem(type.getSystem()), methodName, type, entityID, parameter);
    }


    /**
     * Object-level calls end here. A missing or empty system is rejected before dispatching. The
     * entity ID, not the type, becomes the first parameter, while the type still selects the
     * adapter.
     */
    public <T extends Result> T callObjectService(Class<T> resultClass, ExpandAttributes attributes, String methodName, EntityType type, ClientIDAttribute entityID, Object... parameter) throws CommandException {

        if (type == null || type.getSystem() == null || type.getSystem().equals("")) {
            throw new IllegalArgumentException("Type for command " + methodName + " not set!" + type);
        }

        List<Object> serviceParameter = new ArrayList<>();
        serviceParameter.add(entityID);
        Collections.addAll(serviceParameter, parameter);
        return callDispatcher(resultClass, attributes, methodName, type, serviceParameter, null);
    }



    /**
     * Sends a service call to the adapter of the given type, limited by the number of concurrent requests.
     *
     * @param logfileRequestIdentifier     used for server line in log to mark all logs for one request or transaction
     */
    protected <T extends Result> T callDispatcher(Class<T> resultClass, ExpandAttributes attributes, String methodName, EntityType entityType, List<Object> parameter, String logfileRequestIdentifier) throws CommandException {
        // Records whether this invocation took a permit, so only the outermost call of a thread
        // gives it back in the finally block below.
        boolean releaseLock;
        try {
            Thread t = Thread.currentThread();
            // A thread that already holds a permit skips the semaphore; otherwise it could wait
            // forever for a second permit while keeping its first one.
            if (!threadsWithToken.contains(t)) {
                if (concurrentRequests.availablePermits() == 0) {
                    log.debug("Maximum concurrent request count reached, waiting for new free slot.");
                }

                // Blocks until a permit is free. The semaphore is fair, so waiting threads get
                // permits in the order they arrived.
                concurrentRequests.acquire();
                synchronized (threadsWithToken) {
                    threadsWithToken.add(t);
                    releaseLock = true;
                }
            } else {
                releaseLock = false;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CommandException("Current thread was interrupted while waiting for free request slot.", e);
        }

        // The checks below run after the permit is taken, so their exceptions also pass through
        // the finally block that returns it.
        try {
            if (entityType == null) {
                throw new IllegalArgumentException("EntityType is null");
            }
            if (methodName == null) {
                throw new IllegalArgumentException("Method name is null");
            }

            // Routing runs before the target system is read, so a router can move a call to
            // another adapter as well as to another service name.
            if(serviceRouter!=null) {
                ServiceCall originalServiceCall = new ServiceCall(entityType, methodName);
                ServiceCall routedServiceCall = serviceRouter.routeService(originalServiceCall);
                if(log.isDebugEnabled() && !Objects.equals(originalServiceCall, routedServiceCall)) {
                    log.debug("routed {} to {}",originalServiceCall,routedServiceCall);
                }
                entityType = routedServiceCall.getType();
                methodName = routedServiceCall.getService();
            }

            String targetSystem = entityType.getSystem();


            // Gives the restore-session handler a chance to refresh the token before every
            // request.
            restoreSessionHandler.refreshToken(this);


            if (parameter == null) {
                throw new IllegalArgumentException("Parameter array is null");
            }

            if(log.isDebugEnabled()) {
                log.debug("Start request {} for Type {}", methodName, entityType);
            }

            // Start time for the duration that handleResultFromServer logs.
            long nanos = System.nanoTime();
            try {

                // getJsonService throws ClientRuntimeException for an unknown target adapter; the
                // catch below turns that into a CommandException.
                T result = getJsonService(targetSystem)
                        .callService( resultClass, entityType, methodName, parameter, logfileRequestIdentifier, clientSessionData,attributes);

                handleResultFromServer(methodName, parameter, logfileRequestIdentifier, targetSystem, result, nanos);

                return result;
            } catch (Throwable e) {
                throw handleRemoteException(e, methodName);
            }
        } finally {
            // Only the call that took the permit releases it, so calls nested within a request
            // keep the thread's permit.
            if (releaseLock) {
                releaseThreadLock(Thread.currentThread());

            }
        }
    }

    /**
     * An ErrorResult is logged, may evict an invalid entity, notifies hint listeners and always
     * ends in an exception. Any other result updates the entity cache and replaces the returned
     * entities and relations with what the manager returns. It also evicts invalid entities,
     * registers additional entities and notifies hint listeners.
     */
    private <T extends Result> void handleResultFromServer(String methodName,  List<Object> parameter,
                                                           String logfileRequestIdentifier, String targetSystem, T result, long nanos
                                                           ) throws CommandException {
        if (result instanceof ErrorResult error)
        {
            Profile.log.info("<<< ERROR RESPONSE {} took  {}ms, invocationID:{} serverId:{}", methodName, TimeUnit.MILLISECONDS.convert(System.nanoTime() - nanos, TimeUnit.NANOSECONDS), logfileRequestIdentifier, result.getServerInvocationID());

            // Error messages are dumped only when enabled, while messages of successful results
            // are always dumped.
            if(dumpErrorResultMessages) {
                dumpResultMessages(result);
            }

            // The server reported the entity as invalid, so it is dropped from the local cache and
            // a translated explanation becomes the first fault entry.
            if (error.getAdapterException() instanceof EntityInvalidException) {
                manager.removeEntity(((EntityInvalidException) error.getAdapterException()).getClientID());
                error.addFirstFaultInformation(Translations.get("webserviceclient.entityinvalid",
                        error.getAdapterException().getMessage()), "");
            }
            notifyHintListeners(methodName, parameter.toArray(new Object[0]), result);


            // Validation errors get their own exception type and are thrown before the
            // restore-session handler is consulted.
            if (error.getAdapterException() instanceof AttributeValidationException) {
                throw new ArgumentValidationFailed(error, error.getAdapterException().getMessage(), (AttributeValidationException) error.getAdapterException());
            }

            // The handler may restore the session or throw; the default throws
            // SessionTimedOutException. If it returns normally, the error is still thrown below,
            // and the call is not repeated here.
            if (error.getAdapterException() instanceof RestoreSessionException) {
                restoreSessionHandler.restoreSession(targetSystem,error,getJsonService(targetSystem),this);
            }

            CommandException ex = handleRemoteException(error.getAdapterException(), methodName);
            ex.setResult(error);
            throw ex;
        }
        else
        {
            if(log.isDebugEnabled()) {
                log.debug("callDispatcher(...) took  {}ms", TimeUnit.MILLISECONDS.convert(System.nanoTime() - nanos, TimeUnit.NANOSECONDS));
            }

            dumpResultMessages(result);

            // update client side cache
            if(result!=null)
            {
                // Entities modified as side effects are merged before the main value is handled.
                manager.updateEntity(result.getModifiedEntities());
            }

            if (result instanceof EntityResult)
            {

                // The result's value is replaced by the instance the manager returns, and likewise
                // for entity lists below.
                Entity e = manager.updateEntity(((EntityResult) result).getValue(),true);
                ((EntityResult) result).setValue(e);
            }
            if (result instanceof EntityListResult)
            {
                Entity[] e =  manager.updateEntity(((EntityListResult)result).getValue());
                ((EntityListResult) result).setValue(e);
            }

            if (result instanceof RelationListResult) {
                RelationListResult relationList = (RelationListResult)result;
                relationList.setValue(manager.updateRelations(relationList.getValue()));
            }

            // A null relation is left as is. Otherwise it is wrapped in a one-element array for
            // updateRelations and taken out again.
            if (result instanceof RelationResult relation) {
                if (relation.getValue() != null) {
                    ((RelationResult)result).setValue(manager.updateRelations(new Relation[]{relation.getValue()})[0]);
                }
            }

            // Entities that the server reports as invalid are evicted from the cache.
            if (result != null) {
                ClientIDAttribute[] invalidEntities = result.getInvalidEntities();
                for (ClientIDAttribute invalidEntity : invalidEntities) {
                    manager.removeEntity(invalidEntity);
                }

                result.registerAdditionalEntities(manager);

                notifyHintListeners(methodName, parameter.toArray(new Object[0]), result);
            }

            Profile.log.info("<<< RESPONSE {} took  {}ms, invocationID:{} serverId:{}", methodName, TimeUnit.MILLISECONDS.convert(System.nanoTime() - nanos, TimeUnit.NANOSECONDS), logfileRequestIdentifier, result.getServerInvocationID());


        }
    }

    /**
     * Returns early when there are no hints, and never notifies for services whose name ends with
     * ".login". All listeners share one CallData holding the method name, the parameters and the
     * result, with the other fields null or false.
     */
    private void notifyHintListeners(String methodName, Object[] parameter, Result result) {
        ProceedHint[] proceedHints = result.getProceedHint();
        if(proceedHints==null||proceedHints.length == 0) {
            return;
        }

        if(methodName.endsWith(".login"))
            return;

        IProceedHintListener.CallData callData = new IProceedHintListener.CallData(methodName, null, null, parameter, null, false, result);
        for(IProceedHintListener listener : proceedHintListeners)
        {
            listener.hintsReceived(callData);
        }
    }

    /**
     * Each server log entry is forwarded with its message key translated, the full entry text, its
     * timestamp and its system.
     */
    private void dumpResultMessages(Result result) {
        if (result != null && resultMessageLogger != null) {
            ServerLogEntry[] entries = result.getServerLogEntries();
            for (ServerLogEntry entry : entries) {
                resultMessageLogger.log(entry.getType(), Translations.get(entry.getMessage()), entry.toString(),entry.getTimestamp(),entry.getSystem());
            }
        }
    }

    /**
     * The role is appended to the service name after "|" and also sent as the first parameter
     * after the entity ID.
     */
    public RelationListResult getRelations(ExpandAttributes attributes, EntityType type, Entity entity, String role, String relationName, Dialog criteria) throws CommandException {
        return callObjectService(RelationListResult.class, attributes, "EAService.getRelations|" + role, type, entity, new Object[] { role, relationName, criteria } );
    }

    /**
     * The level is boxed into the parameter array after the attribute keys.
     */
    public RelationListResult getRelations(EntityType type, Entity entity, String role, String relationName, Dialog criteria, AttributeKey[] attributes, int level) throws CommandException {
        return callObjectService(RelationListResult.class, "EAService.getRelations|" + role, type, entity,
                new Object[] { role, relationName, criteria, attributes, level});
    }

    /**
     * The left entity's ID goes first, followed by the right ID, role, relation name and dialog.
     */
    public RelationListResult createRelation(EntityType type, Entity leftEntity, ClientIDAttribute rightID, String role, String relationName, Dialog dialog) throws CommandException {
        return callObjectService(RelationListResult.class, "EAService.createRelation|" + role, type, leftEntity, new Object[] {rightID,role,relationName,dialog});
    }

    public RelationListResult getWorklist(ExpandAttributes expandAttributes, EntityType type, Dialog dialog) throws CommandException {
        return callTypeService(RelationListResult.class, expandAttributes, "EAService.getWorklist", type, new Object[]{dialog});
    }



    /**
     * Resolves the file server info before the call, so a missing filetransfer URL throws
     * ClientRuntimeException before any request is made.
     */
    public FileListResult downloadFile(EntityType type, Entity entity) throws CommandException {
        return callObjectService(FileListResult.class, "EAService.downloadFile", type, entity, new Object[]{getFileServerInfo()});
    }


    public EntityResult checkout(EntityType type, Entity entity) throws CommandException {
        return callObjectService(EntityResult.class, "EAService.checkout", type, entity, new Object[]{});
    }


    public FileListResult prepareCheckin(EntityType type, Entity entity, Dialog dialog) throws CommandException {
        return callObjectService(FileListResult.class, "EAService.prepareCheckIn", type, entity, new Object[]{dialog});
    }


    /**
     * Takes descriptions of files already transferred, for example the TransferableFile objects
     * that uploadFile returns.
     */
    public EntityResult finishCheckin(EntityType type, Entity entity, TransferableFile[] files, Dialog dialog) throws CommandException {
        return callObjectService(EntityResult.class, "EAService.finishCheckIn", type, entity, new Object[]{files, dialog});
    }


    public EntityResult addFile(EntityType type, Entity entity, TransferableFile uploadedInfo, Dialog dialog) throws Exception {
        return callObjectService(EntityResult.class, "EAService.addFile", type, entity, new Object[]{uploadedInfo, dialog});
    }

    /**
     * Transfers the file through the file transfer client rather than an adapter and returns the
     * TransferableFile that client gives back.
     */
    public TransferableFile uploadFile(File f, ITransferProgressListener progressListener) throws Exception {
        FileTransferClient client = createFileTransferClient();
        TransferableFile fileInfo = new TransferableFile(f);
        client.setProgressListener(progressListener);

        return client.upload(fileInfo, f);
    }

    /**
     * Names come from the sorted map, so they are alphabetical, and upper-case for adapters added
     * by the login methods.
     */
    public String[] getLoggedInAdapterNames() {
        return jsonService.keySet().toArray(new String[0]);
    }

    /**
     * Same as {@link #getLoggedInAdapterNames()}.
     */
    public String[] getAllAdapterNames() {
        return jsonService.keySet().toArray(new String[0]);
    }

    /**
     * containsAdapterUrl upper-cases the name again, so the argument's case never matters.
     */
    @Override
    public boolean containsAdapter(String systemName) {
        return this.containsAdapterUrl(systemName.toUpperCase(Locale.ENGLISH));
    }

    /**
     * The model names are the registered adapter names.
     */
    @Override
    public Object[] getAllModelNames() {
        return getAllAdapterNames();
    }

    public boolean isAdapterLoggedIn(String systemName) {
        return jsonService.get(systemName.toUpperCase(Locale.ENGLISH)) != null;
    }


    @SuppressWarnings("unused")
    private void cleanupLocalModels(File localDirectory, final String datamodelPrefix, final String fullName) {
        // The cutoff is 30 days before now: 30 × 24 × 3600 × 1000 = 2,592,000,000 ms, computed in
        // long arithmetic because the result exceeds the int range.
        long timeoutDate = System.currentTimeMillis() - 30L * 24L * 3600L * 1000L;
        if (localDirectory == null) {
            resultMessageLogger.warning("Local temp dir is null!");
            return;
        }
        // A missing directory only triggers a warning. listFiles then returns null, and nothing is
        // deleted.
        if (!localDirectory.exists()) {
            resultMessageLogger.warning("Local temp dir does not exist " + localDirectory.getAbsolutePath());
        }

        // Selects files that start with the prefix, are older than the cutoff and are not the
        // current file named fullName.
        File[] datamodels = localDirectory.listFiles(pathname -> {
            String name = pathname.getName();
            return name.startsWith(datamodelPrefix) && !name.equals(fullName) && pathname.lastModified() < timeoutDate;
        });
        if (datamodels != null) {
            for (File datamodel : datamodels) {
                datamodel.delete();
            }

        }

    }


    public String getUsername() {
        return username;
    }


    /**
     * Matches the type name case-insensitively and returns it in the model's own casing; the
     * system is kept as passed, and null means no type matched.
     */
    public EntityType getExistingEntityType(String system, String type) {
        MetaModel model = getMetaModel(system.toLowerCase(Locale.ENGLISH));
        for (String typeName : model.getAllTypeNames()) {
            if (typeName.equalsIgnoreCase(type)) {
                return EntityType.getInstance(system, typeName);
            }
        }
        return null;
    }

    /**
     * The cache entry is removed only after the server call returns; a failing call throws first
     * and leaves the entity cached.
     */
    public void delete(EntityType commandEntityType, Entity entity, Dialog attributes) throws CommandException {
        this.callObjectService(BooleanResult.class, "EAService.delete", commandEntityType, entity, new Object[] {attributes});
        manager.removeEntity(entity);
    }

    public EntityResult copy(EntityType commandEntityType, Entity entity, Dialog attributes) throws CommandException {
        return (EntityResult)this.callObjectService(EntityResult.class, "EAService.copy", commandEntityType, entity, new Object[] {attributes});
    }


    /**
     * Builds a new FileServerInfo on every call from the current "filetransfer" URL; nothing is
     * cached.
     */
    public FileServerInfo getFileServerInfo() {
        FileServerInfo info = new FileServerInfo();
        String url =  urlProvider.apply("filetransfer");

        if(url==null)
        {
            throw new ClientRuntimeException("Please set filetransfer url in the deploy.adapter.urls deploy parameter or webservice_url start parameter: filetransfer|< file server url>");
        }

        info.setServletURL(url);
        return info;
    }

    /**
     * Clipboard calls are addressed to the core root type, so its adapter handles them whatever
     * the entities involved.
     */
    public RelationListResult getClipboard(String clipboardName) throws CommandException {
        return (RelationListResult)this.callTypeService(RelationListResult.class, "EAService.getClipboard", CommonModelTypes.CORE_ROOT_TYPE, new Object[] { clipboardName });
    }

    @Deprecated
    public BooleanResult storeClipboard(Relation[] entities) throws CommandException {
        return (BooleanResult)this.callTypeService(BooleanResult.class, "EAService.storeClipboard", CommonModelTypes.CORE_ROOT_TYPE, new Object[]{entities});
    }

    /**
     * Sends the clipboard name along and requests no expanded attributes.
     */
    public BooleanResult storeClipboard(Relation[] entities, String clipboardName) throws CommandException {
        return (BooleanResult)this.callTypeService(BooleanResult.class, ExpandAttributes.EMPTY, "EAService.storeClipboard", CommonModelTypes.CORE_ROOT_TYPE, new Object[]{entities,clipboardName});
    }

    public MapResult<String, Serializable> testRelations(EntityType type, Entity entity, String[] role, String[] relationName, String[] systems) throws CommandException {
        return (MapResult)this.callObjectService(MapResult.class, ExpandAttributes.EMPTY, "EAService.testRelations", type, entity, new Object[] {role, relationName, systems});
    }

    public EntityListResult getFilesForItem(EntityType type, Entity entity) throws CommandException {
        return callObjectService(EntityListResult.class, "EAService.getFilesForItem", type, entity, new Object[]{});

    }

    public void removeEntityChangedListener(IEntityListener listener) {
        manager.removeChangeListener(listener);
    }

    public boolean addToClipboard(Relation relation, String clipboardName) throws CommandException {
        return ((BooleanResult)callTypeService(BooleanResult.class, "EAService.addToClipboard", CommonModelTypes.CORE_ROOT_TYPE, new Object[]{relation,clipboardName})).getValue();
    }

    /**
     * Removes the given entity from the clipboard with the given name without returning any result.
     */
    public void removeFromClipboard(Entity entity, String clipboardName) throws CommandException {
        callTypeService(BooleanResult.class, "EAService.removeFromClipboard", CommonModelTypes.CORE_ROOT_TYPE, new Object[]{entity.getID(),clipboardName});
    }

    public IEntityManager getEntityManager() {
        return manager;
    }

    /**
     * Merges every adapter's status into one map. Adapters are iterated alphabetically, so a later
     * adapter overwrites equal keys of an earlier one.
     */
    public Map<String, String> getServerStatus() {
        Map<String, String> statusMap = new HashMap<>();
        for (String s : jsonService.keySet()) {
            statusMap.putAll(jsonService.get(s).getServerStatus());
        }
        return statusMap;
    }

    /**
     * If one check throws, the adapters after it are not checked.
     */
    public void checkConnection() throws ClientRuntimeException {
        for (String s : jsonService.keySet()) {
            jsonService.get(s).checkSessionStatus();
        }
    }

    public void replaceClientConfig(String configType, ConfigItemObject[] objects) throws CommandException {
        // All configuration items are handled through the CORE ConfigItem type.
        EntityType entityType = EntityType.getInstance("CORE", "ConfigItem");
        this.callTypeService(BooleanResult.class, "ConfigurationProfileCommands.replaceConfig", entityType, new Object[]{configType, objects});
    }

    public Entity storeClientConfig(ConfigItemObject object) throws CommandException {
        EntityType entityType = EntityType.getInstance("CORE", "ConfigItem");
        return ((EntityResult)this.callTypeService(EntityResult.class, "ConfigurationProfileCommands.storeConfig", entityType, new Object[]{object})).getValue();
    }

    public void deleteClientConfig(String configType, String name) throws CommandException {
        EntityType entityType = EntityType.getInstance("CORE", "ConfigItem");
        this.callTypeService(BooleanResult.class, "ConfigurationProfileCommands.deleteConfig", entityType, new Object[]{configType, name});
    }

    public String generateUniqueID(String userName, String systemName, String typeName) throws CommandException {
        StringResult result = (StringResult)this.callTypeService(StringResult.class, "EAService.generateID", CommonModelTypes.CORE_ROOT_TYPE, new Object[] { userName, systemName, typeName });
        return result.getValue();
    }

    public void changePrimaryPassword(String role, String oldPassword, String newPassword, EntityType type) throws CommandException {
        // The user name is taken from the current session and inserted between the role and the
        // old password.
        this.callTypeService(BooleanResult.class, "EAService.changePrimaryPassword", type, new Object[] { role, this.getUsername(), oldPassword, newPassword });
    }

    @Deprecated
    public void changeAdapterPassword(String system, String role, String oldPassword, String newPassword) throws CommandException {
        this.callTypeService(BooleanResult.class, "EAService.changeAdapterPassword", CommonModelTypes.CORE_ROOT_TYPE, new Object[] { system, role, this.getUsername(), oldPassword, newPassword });
    }

    public void uploadToEntity(Entity entity, TransferableFile transferableFile) throws CommandException {
        this.callObjectService(EntityResult.class, "EAService.uploadFile", entity.getType(), entity, new Object[] { transferableFile });
    }

    public StructureComparisonResult compareStructure(EntityType type, Entity left, Entity right, StructureComparisonData data) throws CommandException {
        log.warn("Add expand attributes!");
        // Both systems are appended to the service name, so a left entity in A and a right one in
        // B give "EAService.compareStructure|A_B".
        String service = "EAService.compareStructure|" + left.getType().getSystem() + "_" + right.getType().getSystem();
        return callTypeService(StructureComparisonResult.class, service, type, new Object[] { left.getID(), right.getID(), data});
    }

    public Result onDrop(EntityType commandEntityType, String onDropAction, ClientIDAttribute targetID, ClientIDAttribute droppedID, Dialog dialog) throws CommandException {
        // Declared to return Result, but it requests an EntityResult.
        return callTypeService(EntityResult.class, "EAService.onDropUpdate", commandEntityType, new Object[]{onDropAction, targetID, droppedID, dialog});
    }

    public IClientSessionData getClientSessionData() {
        return clientSessionData;
    }

    public void addChangeListener(IClientSessionDataListener listener) {
        clientSessionData.addChangeListener(listener);
    }

    public void removeChangeListener(IClientSessionDataListener listener) {
        clientSessionData.removeChangeListener(listener);
    }

    public void testFileServer() throws AdapterException {
        // Throws ClientRuntimeException before any connection test when no filetransfer URL is
        // configured.
        FileTransferClient client = createFileTransferClient();
        client.testConnection();
    }

    public void setDumpErrorResultMessages(boolean dumpErrorResultMessages) {
        this.dumpErrorResultMessages = dumpErrorResultMessages;
    }

    /**
     * Replaces the semaphore instead of resizing it. Threads already blocked in acquire keep
     * waiting on the old one, and later releases go to the new one.
     */
    public void setConcurrentRequests(int concurrentRequests) {
        this.maxConcurrentRequests = concurrentRequests;
        this.concurrentRequests = new Semaphore(concurrentRequests, true);
    }

    public FileListResult downloadPiped(EntityType type, Entity entity, String pipe, FileServerInfo info) throws CommandException {
        return callObjectService(FileListResult.class, "EAService.downloadPipedFile", type, entity, new Object[]{pipe, info});
    }

    /**
     * A relation attribute key is first resolved to the attribute it points to. Returns null when
     * the adapter has no model or the attribute is unknown. An unknown entity type is only logged,
     * and the lookup is still attempted.
     */
    @Override
    public AttributeType getAttributeType(EntityType entityType, AttributeKey key) {
        if (key.isRelationAttribute()) {
            key = key.getRelationAttribute();
        }

        if(getMetaModel(entityType.getSystem())==null)
        {
            return null;
        }

        if(getMetaModel(entityType.getSystem()).getTypeElement(entityType.getType())==null) {
            log.warn("Wrong parameter for WebserviceClient.getAttributeType: Model does not contain entity type {} used to load attibute type for {}",entityType,key);
        }

        AttributeElement attributeElement = getMetaModel(entityType.getSystem()).getAttributeElement(entityType.getType(), key.getName());
        if(attributeElement!=null) {
            return attributeElement.toAttributeType();
        }
        log.debug("Type not found for {}:{}",entityType,key);
        return null;
    }

    /**
     * Collected into a set, so adapters that share a URL appear once.
     */
    @Override
    public Set<String> getURLs() {
        return jsonService.values().stream()
                .map(IJsonClient::getUrl)
                .collect(Collectors.toSet());
    }

    /**
     * Cuts the last path segment off the URL of the alphabetically first adapter, so
     * "base/api/CORE" becomes "base/api".
     */
    @Override
    public String getRootURL() {
        if (!jsonService.isEmpty()) {
            String url =  jsonService.values().iterator().next().getUrl();
            return url.substring(0,url.lastIndexOf("/"));
        }
        throw new ClientRuntimeException("No URL set");
    }

    /**
     * Both names are matched case-insensitively and returned in their registered and modelled
     * casing. An unknown system, a missing model and an unknown type each throw CfgException.
     */
    @Override
    public EntityType getModelEntityType(String systemInAnyCase, String typeInAnyCase) throws CfgException {
        String system = getCorrectCasedSystem(systemInAnyCase);
        MetaModel model = getMetaModel(system);
        if (model == null) {
            throw new CfgException(Translations.get("configuration.webservice_client.missing_meta_model.exception", systemInAnyCase));
        }
        String type = getCorrectCasedType(model, system, typeInAnyCase);
        return EntityType.getInstance(system, type);
    }

    private String getCorrectCasedSystem(String systemInAnyCase) throws CfgException {
        // Returns the registered key, which is upper-case for adapters added by the login methods.
        for (String system : jsonService.keySet()) {
            if (system.equalsIgnoreCase(systemInAnyCase)) {
                return system;
            }
        }
        throw new CfgException("System " + systemInAnyCase + " is unknown. Known systems are: " + jsonService.keySet());
    }

    private String getCorrectCasedType(MetaModel model, String systemName, String typeInAnyCase) throws CfgException {
        for (String typeName : model.getAllTypeNames()) {
            if (typeName.equalsIgnoreCase(typeInAnyCase)) {
                return typeName;
            }
        }
        throw new CfgException("Iris model for adapter '" + systemName + "' does not contain type '" + typeInAnyCase + "'");
    }

    /**
     * Any exception while loading the model, such as IllegalStateException with no adapter
     * registered, counts as the type not being contained.
     */
    @Override
    public boolean containsType(EntityType type) {
        try {
            if(getMetaModel(type.getSystem())==null) {
                return false;
            }
        } catch(Throwable e) {
            log.warn("containsType:{}",e.getMessage());
            return false;
        }
        return getMetaModel(type.getSystem()).getTypeElement(type.getType()) != null;
    }

    public FileTransferClient createFileTransferClient() {
        // Resolves the filetransfer URL on each call, so a new URL provider applies to the next
        // transfer.
        return new FileTransferClient(getFileServerInfo().getServletURL(), true, getFileServerInfo(), urlConnectionFactory);
    }

    public void setUserProfileSetting(String name, Serializable value) throws CommandException {
        // Wraps the single value in a one-attribute CORE dialog.
        setUserProfileSetting(new Dialog(new Attribute[] {new Attribute(name, "CORE", value, true)}));
    }

    public void setUserProfileSetting(Dialog dialog) throws CommandException {
        this.callTypeService(EntityResult.class, "UserProfile.updateProfile", EntityType.getInstance("CORE", "UserProfile"), new Object[]{dialog});
        // Cleared only after the update call succeeds; if that call throws, the old cached values
        // remain.
        cachedUserProfileSettings = null;
    }

    /**
     * Served from the cache once it is filled, and a missing or null entry yields the default. On
     * a miss the whole profile is fetched once and cached. A failing call returns the default and
     * leaves the cache empty, so the next call tries again.
     */
    public Serializable getUserProfileSetting(String name, Serializable defaultValue) {
        if(cachedUserProfileSettings!=null)
        {
            Serializable value = cachedUserProfileSettings.get(name);
            if(value!=null)
            {
                return value;
            }
            return defaultValue;
        }

        try {
            MapResult result = this.callTypeService(MapResult.class, "UserProfile.getProfileSettings", EntityType.getInstance("CORE", "UserProfile"), new Object[]{});
            cachedUserProfileSettings = (Map<String, String>) result.getValue(String.class,String.class);


            if(!result.getValue(String.class,String.class).containsKey(name))
            {
                return defaultValue;
            }

            return (Serializable) result.getValue(String.class,String.class).get(name);
        } catch(CommandException | ClientRuntimeException e) {
            log.error(e.getMessage(),e);
            return defaultValue;
        }
    }

    public Entity[] getCurrentConfigurationProfile(String configType) throws CommandException {
        EntityListResult result = this.callTypeService(EntityListResult.class, "ConfigurationProfileCommands.getProfileItems", EntityType.getInstance("CORE", "ConfigItem"), new Object[]{configType});
        return result.getValue();
    }

    public Map<String, Entity[]> getCurrentConfigurationProfile(String[] configType) throws CommandException {
        @SuppressWarnings("unchecked")
        MapResult<String, Entity[]> result = this.callTypeService(MapResult.class, "ConfigurationProfileCommands.getAllProfileItems", EntityType.getInstance("CORE", "ConfigItem"), new Object[]{Arrays.asList(configType)});
        return result.getValue(String.class, Entity[].class);
    }

    public void setArtificialModelProvider(IModelProvider artificialModelProvider) {
        this.artificialModelProvider = artificialModelProvider;
    }

    public IModelProvider getArtificialModelProvider() {
        return artificialModelProvider;
    }

    public void setAccessTokenToAll(String refreshedToken) {
        // Only adapters registered in the map receive the token.
        for(IJsonClient iJsonClient: jsonService.values()) {
            iJsonClient.setAccessToken(refreshedToken);
        }
    }

    public File downloadToFile(EntityType type, File targetDir, ITransferProgressListener defaultProgressListener, String service, Map<String, String> parameter) throws IOException {

        IJsonClient jsonService = getJsonService(type.getSystem());
        // The download comes from the type's adapter and is written straight to the file system by
        // the static helper below.
        Response response = jsonService.download(type, service, parameter);

        return downloadResponseStreamToFileOrFolder(targetDir, defaultProgressListener, response);

    }


    /**
     * Rejects any status other than 200 after logging the response body. For a directory target,
     * the file name comes from Content-Disposition, cut to its last path segment and required to
     * stay inside the directory. Any other target is used directly. Existing files are never
     * overwritten. The body is copied while a SHA-512 digest is computed and compared with the
     * server's checksum header when present.
     */
    public static File downloadResponseStreamToFileOrFolder(File targetDirOrFolder, ITransferProgressListener defaultProgressListener, Response
            response) throws IOException {
        if (response.getStatus() != Response.Status.OK.getStatusCode()) {
            // Read user sensible message from body as default.
            log.warn(response.readEntity(String.class));
            throw new AdapterException("File download returned with error code " + response.getStatus());
        }

        String contentDisposition = response.getHeaderString("Content-Disposition");
        File target;

        if (targetDirOrFolder.isDirectory()) {
            // Extract the file name from the Content-Disposition header.
            String fileName = contentDisposition.replaceFirst("(?i)^.*filename=\"?([^\"]+)\"?.*$", "$1");
            // Keeps the text after the last "/" or "\". With neither present, max(-1, -1) + 1 = 0
            // keeps the whole name.
            fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
            if (fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName)) {
                throw new AdapterException("File download returned an invalid file name.");
            }
            target = new File(targetDirOrFolder, fileName);
            // Compares canonical paths, so a name that resolves outside the directory is rejected.
            if (!target.getCanonicalFile().toPath().startsWith(targetDirOrFolder.getCanonicalFile().toPath())) {
                throw new AdapterException("File download returned an invalid file name.");
            }
        } else {
            target = targetDirOrFolder;
        }

        // Checked before any byte is written, so an existing file is never replaced.
        if (target.exists()) {
            throw new ClientRuntimeException("File " + target.getCanonicalPath() + " already exists.");
        }

        String checksum = response.getHeaderString("ecenter-checksum");

        String contentEncoding = response.getHeaderString("Content-Encoding");
        // Both "gzip" and "application/x-gzip" content encodings are refused before the body is
        // read.
        if ("application/x-gzip".equals(contentEncoding) || "gzip".equals(contentEncoding)) {
            log.info("Server did return zipped response: Content-Encoding={}",contentEncoding);
            throw new AdapterException("Comressed server response " + contentEncoding + " is currently not supported by the client, please disable server side content compression.");
        }

        InputStream in = (InputStream) response.getEntity();
        // Content-Length is mandatory, and Long.parseLong throws NumberFormatException for a
        // non-numeric value. The length is handed to transferData together with the progress
        // listener.
        if(response.getHeaderString("Content-Length")==null) {
            throw new AdapterException("Server did not return the Content-Length header, either the header was filtered or the server did return invalid data.");
        }
        long length = Long.parseLong(response.getHeaderString("Content-Length"));

        MessageDigest digester;
        try {
            digester = MessageDigest.getInstance("SHA-512");

        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        DigestOutputStream out = new DigestOutputStream(new FileOutputStream(target), digester);
        FileTransferClient.transferData(in, out, defaultProgressListener, length);
        out.close();

        // The digest covers exactly the bytes that transferData wrote through the digesting
        // stream.
        byte[] checksumBytes = out.getMessageDigest().digest();
        String checksumWritten = FileServerUpload.createDigestString(checksumBytes);
        log.info("{} bytes written to file {} with checksum {}", length, target.getCanonicalPath(), checksumWritten);

        // Without a checksum header the file is accepted unchecked. On a mismatch the written file
        // stays on disk and ClientRuntimeException is thrown.
        if (checksum != null) {
            if (!checksumWritten.equals(checksum)) {
                throw new ClientRuntimeException("File download failed. (Checksum mismatch)");
            }
        }

        return target;
    }

    /**
     * Uploads through the adapter's client and runs the result through the same handling as
     * dispatched calls. It takes no concurrency permit and does no routing or token refresh. The
     * parameter map is wrapped as the single parameter that hint listeners receive.
     */
    public <T extends Result> T upload(Class<T> resultType, EntityType type, ITransferProgressListener defaultProgressListener, String service, Map<String, String> parameter, InputStream inputStream) throws CommandException {
        IJsonClient jsonService = getJsonService(type.getSystem());

        long nanos = System.nanoTime();
        T result = jsonService.upload(resultType, type, service, parameter, inputStream);
        handleResultFromServer(service, Collections.<Object>singletonList(parameter), null, type.getSystem(), result, nanos);

        return result;
    }

    /**
     * Callback that returns the fixed user name and password it was constructed with.
     */
    public static class StoredPassword implements IAuthenticationCallback {
    	private final String username;
        private final String password;

        public StoredPassword(String username, String password) {
            this.password = password;
            this.username = username;
        }


        @Override
        public AuthenticationData getCredentials() {
            return new AuthenticationData(username,password);
        }
    }

    public void addProceedHintListener(IProceedHintListener proceedHintListener) {
        proceedHintListeners.add(proceedHintListener);
    }

    public void removeProceedHintListener(IProceedHintListener proceedHintListener) {
        proceedHintListeners.remove(proceedHintListener);
    }

    /**
     * Raises the free permit count to at least the given value by releasing the difference, so 3
     * free and 5 ensured releases 2. This release is not capped by maxConcurrentRequests.
     */
    public void ensureConcurrentRequestCount(int ensuredConcurrentRequests) {
        if(concurrentRequests.availablePermits()<ensuredConcurrentRequests) {
            int forcedReleases = ensuredConcurrentRequests - concurrentRequests.availablePermits();
            if(forcedReleases>0) {
                concurrentRequests.release(forcedReleases);
            }
        }
    }

    /**
     * Releases at most one permit, and only for a recorded thread, so repeated calls for the same
     * thread do nothing. No permit is released once the free count has reached
     * maxConcurrentRequests.
     */
    public void releaseThreadLock(Thread t) {
        synchronized (threadsWithToken) {
            if (threadsWithToken.contains(t)) {
                threadsWithToken.remove(t);
                if (concurrentRequests.availablePermits() < maxConcurrentRequests) {
                    concurrentRequests.release();
                }
            }
        }
    }

    /**
     * A non-null entity sends its ID first, otherwise the type is sent first, and a null parameter
     * array counts as empty. Unlike the other helpers, it forwards a log request identifier to the
     * server.
     */
    public <T extends Result> T callService(Class<T> resultClass, String methodName, String logfileRequestIdentifier, EntityType type, Entity entity, Object... parameter) throws CommandException {
        if (type == null || type.getSystem() == null || type.getSystem().equals("")) {
            throw new IllegalArgumentException("Type for command " + methodName + " not set!" + type);
        }

        if(parameter==null) {
            parameter = new Object[0];
        }

        List<Object> serviceParameter = new ArrayList<>();
        if (entity != null) {
            serviceParameter.add(entity.getID());
        } else {
            serviceParameter.add(type);
        }

        Collections.addAll(serviceParameter, parameter);
        return callDispatcher(resultClass, clientSessionConfiguration.buildExpandAttributesForSystem(type.getSystem()), methodName, type, serviceParameter, logfileRequestIdentifier);
    }

    public <T extends Result> T call(Class<T> resultClass, String methodName, Object... parameter) throws CommandException {
        // A null expand attributes value makes the other overload use the configured defaults.
        return call(resultClass,null,methodName,parameter);

    }

    /**
     * The first parameter has to be an EntityType or a ClientIDAttribute; it selects the adapter
     * and is sent as is, together with the rest. Null expand attributes fall back to those
     * configured for the system.
     */
    public <T extends Result> T call(Class<T> resultClass, ExpandAttributes expandAttributes, String methodName, Object... parameter) throws CommandException {
        if(parameter.length == 0) {
            throw new IllegalArgumentException("Parameter needs contain at last one EntityType or ClientIDAttribute");
        }

        EntityType type;
        if(parameter[0] instanceof ClientIDAttribute) {
            type = ((ClientIDAttribute) parameter[0]).getType();
        } else if(parameter[0] instanceof EntityType) {
            type = (EntityType) parameter[0];
        } else {
            throw new IllegalArgumentException("First parameter needs to be EntityType or ClientIDAttribute");
        }

        if (type == null || type.getSystem() == null || type.getSystem().equals("")) {
            throw new IllegalArgumentException("Type for command " + methodName + " not set!" + type);
        }


        if(expandAttributes==null)
        {
            expandAttributes =  clientSessionConfiguration.buildExpandAttributesForSystem(type.getSystem());
        }

        return callDispatcher(resultClass,expandAttributes, methodName,  type,Arrays.asList(parameter), null);
    }



    public List<String> getAllRoles() {
        // Returns the live list, which logout clears.
        return allRoles;
    }

    /**
     * Each supported type is followed by its parents, and a type reached through several branches
     * can appear more than once.
     */
    public Collection<EntityType> collectTypeAndParentTypes(Entity entity) {
        List<EntityType> types = new ArrayList<>();
        for(EntityType t : entity.getSupportedTypes()) {
            types.add(t);
            Collections.addAll(types, getAllParents(t));
        }
        return types;
    }

    private Collection<EntityType> collectTypeAndParentTypes(ClientIDAttribute id) {
        List<EntityType> types = new ArrayList<>();
        types.add(id.getType());
        Collections.addAll(types, getAllParents(id.getType()));
        return types;
    }


    public ExpandAttributes allAttributesForType(Entity e)
    {
        // Expands the configured attributes of every supported type and all of their parent types.
        return clientSessionConfiguration.buildExpandAttributesForTypes(collectTypeAndParentTypes(e));

    }

    public ExpandAttributes allAttributesForType(ClientIDAttribute id)
    {
        return clientSessionConfiguration.buildExpandAttributesForTypes(collectTypeAndParentTypes(id));

    }

    public void setUrlProvider(Function<String, String> urlProvider) {
        this.urlProvider = urlProvider;
    }

    public void setServiceRouter(IServiceRouter serviceRouter) {
        this.serviceRouter = serviceRouter;
    }

    public IURLConnectionFactory getUrlConnectionFactory() {
        return urlConnectionFactory;
    }

    public void setUrlConnectionFactory(IURLConnectionFactory urlConnectionFactory) {
        this.urlConnectionFactory = urlConnectionFactory;
    }

    public List<String> getClientAdapterNames() {
        return new ArrayList<>(jsonService.keySet());
    }

    /**
     * Maps name to string value for the dialog attributes that belong to the given adapter. A null
     * dialog yields null rather than an empty map, and adapterName must not be null.
     */
    public static Map<String, String> getLoginData(Dialog loginDialog, String adapterName) {

        if (loginDialog == null) {
            return null;
        }

        HashMap<String, String> loginData = new HashMap<>();

        for (Attribute attribute : loginDialog.getAttributeList()) {
            if (adapterName.equals(attribute.getSystem())) {
                loginData.put(attribute.getName(), attribute.getStringValue());
            }
        }

        return loginData;
    }

    public void setRestoreSessionHandler(IRestoreSessionHandler restoreSessionHandler) {
        this.restoreSessionHandler = restoreSessionHandler;
    }

    public int getDefaultHttpReadTimeout() {
        return defaultHttpReadTimeout;
    }

    public void setDefaultHttpReadTimeout(int defaultHttpReadTimeout) {
        this.defaultHttpReadTimeout = defaultHttpReadTimeout;
    }

    public int getDefaultHttpConnectTimeout() {
        return defaultHttpConnectTimeout;
    }

    public void setDefaultHttpConnectTimeout(int defaultHttpConnectTimeout) {
        this.defaultHttpConnectTimeout = defaultHttpConnectTimeout;
    }





}
