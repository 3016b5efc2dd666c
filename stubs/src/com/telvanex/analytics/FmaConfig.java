/* Stand-in for the video SDK's analytics (FMA) start settings (the SDK is not rebuilt here): what
 * the app hands VOFmaManager.init. */
package com.telvanex.analytics;

import android.content.Context;

public class FmaConfig {
    public Context context;
    public String deviceId;
    /** Address of the FMA configuration server. */
    public String serverUrl;
    public String applicationName;
    public String applicationVersion;
    public String operatorName;
    public String deviceModel;
    public String osVersion;
    public int logLevel;
    public boolean wifiMonitoringEnabled;
}
