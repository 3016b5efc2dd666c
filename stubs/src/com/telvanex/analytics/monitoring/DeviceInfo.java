/* Stand-in for the video SDK's analytics device description (the SDK is not rebuilt here): what
 * VOFmaManager fills in and SettingsService reads. */
package com.telvanex.analytics.monitoring;

import android.content.Context;

public class DeviceInfo {
    public FmaInitListener initListener;
    public Context context;
    public String deviceId;
    /** Address of the FMA configuration server. */
    public String backendUrl;
    public String applicationName;
    public String applicationVersion;
    public String operatorName;
    public String deviceModel;
    public String osVersion;
    public int logLevel;
    public boolean wifiMonitoringEnabled;
    public String deviceCategory;
    public String firmwareVersion;
    public String playerId;
    public String serialNumber;
    public String terminalId;
}
