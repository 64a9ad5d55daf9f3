package com.valrotra.tools.configuration;

import com.veltaren.tools.configuration.ActionLogger;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The properties static class provides default values and setter methods for the properties that can be read from property-files.
 * The properties can be used to configure the tools differently for different purposes.
 */
public class CfgProperties {
    private static final Logger log = LoggerFactory.getLogger(CfgProperties.class);

    /**
     * These flags are plain statics shared by all threads with no synchronization; they are meant
     * to be set once, before work starts.
     */
    private static boolean suppressMergerOutput = true;
    private static boolean storeMergeInfo = false;
    private static boolean storeOrigins = false;
    private static boolean adjustTopLayer = false;
    private static boolean autoValidate = false;
    private static boolean storeLayers = false;
    private static boolean storeAttributeOrder = false;
    private static boolean showRepositoryUsage = false;
    private static boolean useRepositoryReferences = true;

    /**
     * Unlike the other flags this one is per thread: a value set on one thread is not seen by
     * others, and a thread that never set it reads false.
     */
    private static final ThreadLocal<Boolean> dataModelQuickLoad = new ThreadLocal<>();

    private CfgProperties() {}

    public static final String SUPPRESS_MERGER_OUPUT = "suppress_merger_output";
    public static final String STORE_MERGE_INFO = "store_merge_info";
    public static final String STORE_ORIGINS = "store_origins";
    public static final String ADJUST_TOP_LAYER = "adjust_toplayer";
    public static final String AUTO_VALIDATE = "auto_validate";
    public static final String STORE_LAYERS = "store_layers";
    public static final String STORE_ATTRIBUTE_ORDER = "store_attribute_order";
    public static final String SHOW_REPOSITORY_USAGE = "show_repository_usage";
    public static final String USE_REPOSITORY_REFERENCES = "use_repository_references";


    /**
     * A missing key yields the default; any present value other than "true" (ignoring case) yields
     * false, so a typo turns an option off.
     */
    private static boolean getProperty(Properties properties, String key, boolean defaultValue) {
        return Boolean.parseBoolean(properties.getProperty(key, Boolean.toString(defaultValue)));
    }

    /**
     * init this Property-Holder-Class from the given properties
     */
    public static void init(Properties properties) {
        // Each current value is passed as the default, so a key absent from these properties keeps
        // whatever was set before, not the initial field value.
        setSuppressMergerOutput(getProperty(properties, SUPPRESS_MERGER_OUPUT, isSuppressMergerOutput()));
        setStoreMergeInfo(getProperty(properties, STORE_MERGE_INFO, isStoreMergeInfo()));
        setStoreOrigins(getProperty(properties, STORE_ORIGINS, isStoreOrigins()));
        setAdjustTopLayer(getProperty(properties, ADJUST_TOP_LAYER, isAdjustTopLayer()));
        setAutoValidate(getProperty(properties, AUTO_VALIDATE, isAutoValidate()));
        setStoreLayers(getProperty(properties, STORE_LAYERS, isStoreLayers()));
        setStoreAttributeOrder(getProperty(properties, STORE_ATTRIBUTE_ORDER, isStoreAttributeOrder()));
        setShowRepositoryUsage(getProperty(properties, SHOW_REPOSITORY_USAGE, isShowRepositoryUsage()));
        setUseRepositoryReferences(getProperty(properties, USE_REPOSITORY_REFERENCES, isUseRepositoryReferences()));

        // Logged at INFO after every init so the effective configuration shows up in the log.
        logStatus();
    }

    public static void logStatus() {
        logStatus(ToolsLogLevel.INFO);
    }

    /**
     * sets all properties, that are usually only used during development/debugging, either to false to true.
     */
    public static void setDebugConfiguration(boolean debugConfiguration) {
        setStoreAttributeOrder(debugConfiguration);
        setStoreOrigins(debugConfiguration);
        setStoreMergeInfo(debugConfiguration);
    }

    /**
     * default = true;<br>
     * suppresses the output of the merger
     */
    public static boolean isSuppressMergerOutput() {
        return suppressMergerOutput;
    }

    public static void setSuppressMergerOutput(boolean suppressMergerOutput) {
        CfgProperties.suppressMergerOutput = suppressMergerOutput;
    }

    /**
     * default = false;<br>
     * stores information about the merge process
     */
    public static boolean isStoreMergeInfo() {
        return storeMergeInfo;
    }

    public static void setStoreMergeInfo(boolean storeMergeInfo) {
        CfgProperties.storeMergeInfo = storeMergeInfo;
    }

    /**
     * default = false;<br>
     * stores the origin-information in the node
     */
    public static boolean isStoreOrigins() {
        return storeOrigins;
    }

    public static void setStoreOrigins(boolean storeOrigins) {
        CfgProperties.storeOrigins = storeOrigins;
    }

    /**
     * default = false;<br>
     * adjusts the file attributes so they will be saved in the top layer.
     */
    public static boolean isAdjustTopLayer() {
        return adjustTopLayer;
    }

    public static void setAdjustTopLayer(boolean adjustTopLayer) {
        CfgProperties.adjustTopLayer = adjustTopLayer;
    }

    /**
     * default = false; <br>
     * if active, the model is automatically validated
     */
    public static boolean isAutoValidate() {
        return autoValidate;
    }

    public static void setAutoValidate(boolean autoValidate) {
        CfgProperties.autoValidate = autoValidate;
    }

    /**
     * default = false; <br>
     * stores the file-layers involved in the merge
     */
    public static boolean isStoreLayers() {
        return storeLayers;
    }

    public static void setStoreLayers(boolean storeLayers) {
        CfgProperties.storeLayers = storeLayers;
    }

    /**
     * default = false; <br>
     *  if set, the order of the attributes is stored
     */
    public static boolean isStoreAttributeOrder() {
        return storeAttributeOrder;
    }

    public static void setStoreAttributeOrder(boolean storeAttributeOrder) {
        CfgProperties.storeAttributeOrder = storeAttributeOrder;
    }

    /**
     * default = false; <br>
     * if set, the usage of included repository files is shown
     */
    public static boolean isShowRepositoryUsage() {
        return showRepositoryUsage;
    }

    public static void setShowRepositoryUsage(boolean showRepositoryUsage) {
        CfgProperties.showRepositoryUsage = showRepositoryUsage;
    }

    /**
     * Forwards to ActionLogger; the mute state is not held here, so init and logStatus neither set
     * nor report it.
     */
    public static void setActionLoggerMute(boolean mute) {
        ActionLogger.setMute(mute);
    }

    /**
     * default = true <br>
     * if set, repository files are used via references
     */
    public static boolean isUseRepositoryReferences() {
        return useRepositoryReferences;
    }

    public static void setUseRepositoryReferences(boolean useRepositoryReferences) {
        CfgProperties.useRepositoryReferences = useRepositoryReferences;
    }

    /**
     * The parameter picks the log level for all nine lines, one per key, padded so the values line
     * up.
     */
    public static void logStatus(final ToolsLogLevel debug) {
        debug.log(log,"suppress_merger_output     = " + isSuppressMergerOutput());
        debug.log(log,"store_merge_info           = " + isStoreMergeInfo());
        debug.log(log,"store_origins              = " + isStoreOrigins());
        debug.log(log,"adjust_toplayer            = " + isAdjustTopLayer());
        debug.log(log,"auto_validate              = " + isAutoValidate());
        debug.log(log,"store_layers               = " + isStoreLayers());
        debug.log(log,"store_attribute_order      = " + isStoreAttributeOrder());
        debug.log(log,"show_repository_usage      = " + isShowRepositoryUsage());
        debug.log(log,"use_repository_references  = " + isUseRepositoryReferences());
    }

    public static boolean isDataModelQuickLoad() {
        // Null means this thread never called setDataModelQuickLoad, which counts as false.
        final Boolean quickload = dataModelQuickLoad.get();
        if (quickload == null)
            return false;
        return quickload.booleanValue();
    }

    /**
     * Stays set on this thread until changed; pooled threads keep the value across tasks.
     */
    public static void setDataModelQuickLoad(boolean dataModelQuickLoad) {
        CfgProperties.dataModelQuickLoad.set(Boolean.valueOf(dataModelQuickLoad));
    }
}
