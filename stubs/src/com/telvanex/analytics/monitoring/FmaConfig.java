/* Stand-in for the video SDK's analytics (FMA) configuration (the SDK is not rebuilt here): the
 * settings SettingsService reads. The server's own format is not known here: parse() reads a JSON
 * object whose keys are these field names (intervals in s), and fails when one is missing or has the
 * wrong type. playerId, firmwareVersion, terminalId and serialNumber come from DeviceInfo instead. */
package com.telvanex.analytics.monitoring;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FmaConfig {
    // identity sent with every event
    public String operatorName;
    public String originVersion;
    public String application;
    public String applicationVersion;
    public String deviceCategory;
    public String deviceId;
    public String playerId;
    public String serialNumber;
    public String firmwareVersion;
    public String terminalId;

    // what is monitored, and where the events go
    public boolean networkMonitoring;
    public boolean serviceMonitoring;
    public boolean bootMonitoring;
    public boolean loggingMonitoring;
    public String logEventsUrl;
    public String serviceEventsUrl;
    public String bootEventsUrl;
    public String networkStatusUrl;
    public String testUrl;
    /** Service URL -> service name. */
    public HashMap<String, String> serviceUrls;

    // timing and limits
    public int networkCheckInterval;
    public int networkRetryMin;
    public int networkRetryMax;
    public int serviceCheckInterval;
    public int serviceRetryMin;
    public int serviceRetryMax;
    public int retryInterval;
    public int loggingPeriod;
    public int loggingLimit;
    public int wifiReportInterval;
    public int wifiScoreInterval;
    public int wifiParamsLimit;

    // Wi-Fi score
    public double rssiCoeff;
    public double rssiMin;
    public double rssiMax;
    public double extraCoeff;
    public double extraValue;
    public double extraMin;
    public double extraMax;
    public double linkSpeedCoeff;
    public double linkSpeedMin;
    public double linkSpeedMax;
    public double pingCoeff;
    public double pingMin;
    public double pingMax;
    public double frequencyCoeff;
    public double frequencyMin;
    public double frequencyMax;
    /** Score bounds, highest first. */
    public double[] scoreThresholds;
    public double lowerThreshold;
    public double upperThreshold;

    public ConfigStatus.FmaStatus parse(String text) {
        try {
            JSONObject json = new JSONObject(text);
            operatorName = json.getString("operatorName");
            originVersion = json.getString("originVersion");
            application = json.getString("application");
            applicationVersion = json.getString("applicationVersion");
            deviceCategory = json.getString("deviceCategory");
            deviceId = json.getString("deviceId");

            networkMonitoring = json.getBoolean("networkMonitoring");
            serviceMonitoring = json.getBoolean("serviceMonitoring");
            bootMonitoring = json.getBoolean("bootMonitoring");
            loggingMonitoring = json.getBoolean("loggingMonitoring");
            logEventsUrl = json.getString("logEventsUrl");
            serviceEventsUrl = json.getString("serviceEventsUrl");
            bootEventsUrl = json.getString("bootEventsUrl");
            networkStatusUrl = json.getString("networkStatusUrl");
            testUrl = json.getString("testUrl");
            JSONObject urls = json.getJSONObject("serviceUrls");
            serviceUrls = new HashMap<String, String>();
            for (Iterator<String> keys = urls.keys(); keys.hasNext(); ) {
                String url = keys.next();
                serviceUrls.put(url, urls.getString(url));
            }

            networkCheckInterval = json.getInt("networkCheckInterval");
            networkRetryMin = json.getInt("networkRetryMin");
            networkRetryMax = json.getInt("networkRetryMax");
            serviceCheckInterval = json.getInt("serviceCheckInterval");
            serviceRetryMin = json.getInt("serviceRetryMin");
            serviceRetryMax = json.getInt("serviceRetryMax");
            retryInterval = json.getInt("retryInterval");
            loggingPeriod = json.getInt("loggingPeriod");
            loggingLimit = json.getInt("loggingLimit");
            wifiReportInterval = json.getInt("wifiReportInterval");
            wifiScoreInterval = json.getInt("wifiScoreInterval");
            wifiParamsLimit = json.getInt("wifiParamsLimit");

            rssiCoeff = json.getDouble("rssiCoeff");
            rssiMin = json.getDouble("rssiMin");
            rssiMax = json.getDouble("rssiMax");
            extraCoeff = json.getDouble("extraCoeff");
            extraValue = json.getDouble("extraValue");
            extraMin = json.getDouble("extraMin");
            extraMax = json.getDouble("extraMax");
            linkSpeedCoeff = json.getDouble("linkSpeedCoeff");
            linkSpeedMin = json.getDouble("linkSpeedMin");
            linkSpeedMax = json.getDouble("linkSpeedMax");
            pingCoeff = json.getDouble("pingCoeff");
            pingMin = json.getDouble("pingMin");
            pingMax = json.getDouble("pingMax");
            frequencyCoeff = json.getDouble("frequencyCoeff");
            frequencyMin = json.getDouble("frequencyMin");
            frequencyMax = json.getDouble("frequencyMax");
            JSONArray thresholds = json.getJSONArray("scoreThresholds");
            if (thresholds.length() == 0) {
                return ConfigStatus.FmaStatus.ConfigurationParsingFailed;
            }
            scoreThresholds = new double[thresholds.length()];
            for (int i = 0; i < scoreThresholds.length; i++) {
                scoreThresholds[i] = thresholds.getDouble(i);
            }
            lowerThreshold = json.getDouble("lowerThreshold");
            upperThreshold = json.getDouble("upperThreshold");
        } catch (JSONException e) {
            return ConfigStatus.FmaStatus.ConfigurationParsingFailed;
        }
        return ConfigStatus.FmaStatus.Success;
    }
}
