/*
 * Wraps the ConfigStatus engine behind static calls that check state and turn engine status values
 * into AnalyticsException codes. init validates the config, copies it into a DeviceInfo and starts
 * the engine with an InternalListener. The engine field is set only when that listener's
 * onInitCompleted runs, not when init returns. Until then, and again after terminate,
 * getWifiOverallScore, getWifiParameters, logEvent and terminate throw ERROR_NOT_INITIALIZED. The
 * caller's listener is held in a static field and is told of success or failure through
 * InternalListener.
 */
package com.telvanex.analytics;

import com.telvanex.analytics.exceptions.AnalyticsException;
import com.telvanex.analytics.exceptions.VOAnalyticsStatusCode;
import com.telvanex.analytics.monitoring.AnalyticsEvent;
import com.telvanex.analytics.monitoring.ConfigStatus;
import com.telvanex.analytics.monitoring.DeviceInfo;
import com.telvanex.analytics.monitoring.FmaInitListener;

import java.util.HashMap;

public class VOFmaManager {
    /**
     * Replaced on every init call that passes the argument and already-done checks, and read by
     * InternalListener when the engine reports back, so the most recent caller's listener is the
     * one notified.
     */
    private static VOFmaManagerInitListener initListener;

    /**
     * Null until onInitCompleted sets it and again after terminate; every public method except
     * init treats null as not initialized.
     */
    private static ConfigStatus engine;

    public static String getWifiOverallScore() throws AnalyticsException {
        if (engine == null) {
            throw new AnalyticsException(VOAnalyticsStatusCode.ERROR_NOT_INITIALIZED);
        }
        return engine.getWifiOverallScore();
    }
    public enum VOEventSeverity {
        SEVERITY_INFO,
        SEVERITY_WARNING,
        SEVERITY_ERROR
    }

    public interface VOFmaManagerInitListener
    {
        void onInitCompleted();
        void onInitFailed();
    }

    private static class InternalListener implements FmaInitListener {

        protected InternalListener(){}

        @Override
        public void onStarted() {

        }
        /**
         * Sets engine before notifying, so the caller's listener can already call
         * getWifiParameters or logEvent from inside its own onInitCompleted.
         */
        @Override
        public void onInitCompleted() {
            engine = ConfigStatus.getInstance();
            if (initListener != null)
                initListener.onInitCompleted();
        }
        @Override
        public void onStopped() {

        }
        /**
         * Leaves engine null, so a later init is not refused by its already-done check.
         */
        @Override
        public void onInitFailed() {
            if (initListener != null)
                initListener.onInitFailed();
        }
    }

    /**
     * Keys of the map that getWifiParameters returns; each is filled from one engine MetricKey,
     * for example RSSI from RSSI_Dbm and OVERALL_SCORE from SCORE.
     */
    public enum VOWifiParameters {
        OVERALL_SCORE,
        RSSI_SCORE,
        RSSI,
        LINK_SPEED,
        BSSID,
        PING_RESPONSE_TIME,
        CHANNEL_WIDTH,
        FREQUENCY,
        STATUS
    }

    /**
     * Maps each value one to one. logEvent rejects a null severity beforehand because switching on
     * a null enum throws NullPointerException.
     */
    private static AnalyticsEvent.FmaSeverity toEngineSeverity(VOEventSeverity severity) {

        AnalyticsEvent.FmaSeverity eSeverity = AnalyticsEvent.FmaSeverity.SEVERITY_INFO;

        switch (severity) {
            case SEVERITY_INFO:
                eSeverity = AnalyticsEvent.FmaSeverity.SEVERITY_INFO;
                break;
            case SEVERITY_WARNING:
                eSeverity = AnalyticsEvent.FmaSeverity.SEVERITY_WARNING;
                break;
            case SEVERITY_ERROR:
                eSeverity = AnalyticsEvent.FmaSeverity.SEVERITY_ERROR;
                break;
        }
        return eSeverity;
    }

    /**
     * Several engine statuses collapse onto one code: MissingKeyValueInEvent and
     * ConfigurationParsingFailed both become ERROR_BAD_ARGUMENTS, while failed and any status not
     * listed become ERROR_GENERAL_FAILURE.
     */
    private static VOAnalyticsStatusCode toStatusCode(ConfigStatus.FmaStatus status) {

        switch (status) {
            case AlreadyInitialized:
                return VOAnalyticsStatusCode.ERROR_ALREADY_DONE;
            case failed:
                return VOAnalyticsStatusCode.ERROR_GENERAL_FAILURE;
            case MissingKeyValueInEvent:
            case ConfigurationParsingFailed:
                return VOAnalyticsStatusCode.ERROR_BAD_ARGUMENTS;
            case NotInitialized:
                return VOAnalyticsStatusCode.ERROR_NOT_INITIALIZED;
            case Success:
                return VOAnalyticsStatusCode.SUCCESS;
            default:
                return VOAnalyticsStatusCode.ERROR_GENERAL_FAILURE;
        }
    }

    /**
     * The returned map always holds all nine keys; a value is null when the engine's map has no
     * entry for that metric.
     */
    public static HashMap<VOWifiParameters, String> getWifiParameters() throws AnalyticsException {

        HashMap<VOWifiParameters, String> wifiParams = new HashMap<>();


        if (engine == null) {
            throw new AnalyticsException(VOAnalyticsStatusCode.ERROR_NOT_INITIALIZED);
        }

        HashMap<AnalyticsEvent.MetricKey, String> params = engine.getWifiParameters();

        // A null engine result is reported as a general failure rather than as an empty map.
        if (params == null) {
            throw new AnalyticsException(VOAnalyticsStatusCode.ERROR_GENERAL_FAILURE);
        }

        wifiParams.put(VOWifiParameters.OVERALL_SCORE, params.get(AnalyticsEvent.MetricKey.SCORE));
        wifiParams.put(VOWifiParameters.RSSI_SCORE, params.get(AnalyticsEvent.MetricKey.RSSI_Score));
        wifiParams.put(VOWifiParameters.RSSI, params.get(AnalyticsEvent.MetricKey.RSSI_Dbm));
        wifiParams.put(VOWifiParameters.LINK_SPEED, params.get(AnalyticsEvent.MetricKey.LINK_SPEED_Mbps));
        wifiParams.put(VOWifiParameters.BSSID, params.get(AnalyticsEvent.MetricKey.BSSID));
        wifiParams.put(VOWifiParameters.PING_RESPONSE_TIME , params.get(AnalyticsEvent.MetricKey.PING_ms));
        wifiParams.put(VOWifiParameters.CHANNEL_WIDTH, params.get(AnalyticsEvent.MetricKey.CHANNEL_WIDTH));
        wifiParams.put(VOWifiParameters.FREQUENCY, params.get(AnalyticsEvent.MetricKey.FREQUENCY));
        wifiParams.put(VOWifiParameters.STATUS, params.get(AnalyticsEvent.MetricKey.STATUS));

        return wifiParams;
    }

    public synchronized static void init(FmaConfig config, VOFmaManagerInitListener voFmaManagerInitListener) throws AnalyticsException {

        if (config == null || config.context == null || voFmaManagerInitListener == null) {
            throw new AnalyticsException(VOAnalyticsStatusCode.ERROR_BAD_ARGUMENTS);
        }

        // engine stays null until the completion callback, so this check does not catch a second
        // init made before the first completes; any refusal then comes from the status that
        // ConfigStatus.init returns.
        if (engine != null) {
            throw new AnalyticsException(VOAnalyticsStatusCode.ERROR_ALREADY_DONE);
        }

        initListener = voFmaManagerInitListener;
        DeviceInfo di = new DeviceInfo();

        // The engine gets the internal listener rather than the caller's, so engine is assigned
        // before the caller hears of success.
        di.initListener = new InternalListener();
        di.context = config.context;
        di.deviceId = config.deviceId;
        di.backendUrl = config.serverUrl;
        di.applicationName = config.applicationName;
        di.applicationVersion = config.applicationVersion;
        di.operatorName = config.operatorName;
        di.deviceModel = config.deviceModel;
        di.osVersion = config.osVersion;
        di.logLevel = config.logLevel;
        di.wifiMonitoringEnabled = config.wifiMonitoringEnabled;

        // Success here only means the engine accepted the start; completion or failure arrives
        // later through InternalListener.
        ConfigStatus.FmaStatus status = ConfigStatus.init(di);
        if (status != ConfigStatus.FmaStatus.Success) {
            throw new AnalyticsException(toStatusCode(status));
        }
    }

    public static void logEvent(VOEventSeverity severity, String eventContent, String scenario)
            throws AnalyticsException {

        if (severity == null) {
            throw new AnalyticsException(VOAnalyticsStatusCode.ERROR_BAD_ARGUMENTS);
        }

        if (engine == null) {
            throw  new AnalyticsException(VOAnalyticsStatusCode.ERROR_NOT_INITIALIZED);
        }

        // eventContent and scenario are passed through unchecked, so null values reach the engine
        // as they are.
        ConfigStatus.FmaStatus status = engine.logEvent(toEngineSeverity(severity), eventContent, scenario);
        if (status != ConfigStatus.FmaStatus.Success) {
            throw new AnalyticsException(toStatusCode(status));
        }
    }

    public static synchronized void terminate() throws AnalyticsException {
        if (engine == null) {
            throw new AnalyticsException(VOAnalyticsStatusCode.ERROR_NOT_INITIALIZED);
        }
        // Clearing engine after the engine stops lets a later init pass its already-done check.
        engine.terminate();
        engine = null;
    }

}
