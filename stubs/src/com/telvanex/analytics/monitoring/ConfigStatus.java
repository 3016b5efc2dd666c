/* Stand-in for the video SDK's analytics (FMA) engine (the SDK is not rebuilt here): one per
 * process, it runs the monitoring SettingsService. init() hands it the device and fetches the
 * configuration from the device's backend URL; once a configuration is parsed the engine is the
 * instance and the init listener hears onInitCompleted (onInitFailed otherwise). The Wi-Fi values
 * are the service's latest sample. */
package com.telvanex.analytics.monitoring;

import java.util.HashMap;

public class ConfigStatus {

    public enum FmaStatus {
        Success,
        failed,
        AlreadyInitialized,
        NotInitialized,
        MissingKeyValueInEvent,
        ConfigurationParsingFailed
    }

    private static ConfigStatus instance;
    private static ConfigStatus starting;

    private final DeviceInfo deviceInfo;
    private final SettingsService service;

    private ConfigStatus(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        this.service = new SettingsService(deviceInfo.context);
    }

    /** The engine once its configuration is loaded, else null. */
    public static synchronized ConfigStatus getInstance() {
        return instance;
    }

    public static synchronized FmaStatus init(final DeviceInfo deviceInfo) {
        if (instance != null || starting != null) {
            return FmaStatus.AlreadyInitialized;
        }
        if (deviceInfo == null || deviceInfo.context == null) {
            return FmaStatus.failed;
        }
        final ConfigStatus engine = new ConfigStatus(deviceInfo);
        starting = engine;
        engine.service.setDeviceInfo(deviceInfo, null);
        engine.service.setListener(new FmaListener() {
            @Override
            public void onConfigLoaded(FmaConfig config) {
                engine.service.setConfig(config);
                boolean parsed = engine.service.parseStatus == FmaStatus.Success
                        || engine.service.parseStatus == FmaStatus.AlreadyInitialized;
                synchronized (ConfigStatus.class) {
                    if (starting != engine) {
                        return;
                    }
                    if (parsed) {
                        starting = null;
                        instance = engine;
                    }
                }
                if (deviceInfo.initListener != null) {
                    if (parsed) {
                        deviceInfo.initListener.onInitCompleted();
                    } else {
                        deviceInfo.initListener.onInitFailed();
                    }
                }
            }

            @Override
            public void onConfigFailed() {
                if (deviceInfo.initListener != null) {
                    deviceInfo.initListener.onInitFailed();
                }
            }

            @Override
            public void onEventSent(AnalyticsEvent event) {
            }
        });
        if (deviceInfo.initListener != null) {
            deviceInfo.initListener.onStarted();
        }
        engine.service.fetchConfig(deviceInfo.backendUrl);
        return FmaStatus.Success;
    }

    /** The latest Wi-Fi score, or null before the first sample. */
    public String getWifiOverallScore() {
        HashMap<AnalyticsEvent.MetricKey, String> metrics = service.wifiMetrics;
        return metrics == null ? null : metrics.get(AnalyticsEvent.MetricKey.SCORE);
    }

    /** A copy of the latest Wi-Fi sample, or null when the last sample failed. */
    public HashMap<AnalyticsEvent.MetricKey, String> getWifiParameters() {
        HashMap<AnalyticsEvent.MetricKey, String> metrics = service.wifiMetrics;
        return metrics == null ? null : new HashMap<AnalyticsEvent.MetricKey, String>(metrics);
    }

    /** Sends a log event titled with the scenario. */
    public FmaStatus logEvent(AnalyticsEvent.FmaSeverity severity, String eventContent, String scenario) {
        return service.sendLogEvent(severity, scenario, eventContent);
    }

    public void terminate() {
        service.stopMonitoring();
        synchronized (ConfigStatus.class) {
            if (instance == this) {
                instance = null;
            }
        }
        if (deviceInfo.initListener != null) {
            deviceInfo.initListener.onStopped();
        }
    }
}
