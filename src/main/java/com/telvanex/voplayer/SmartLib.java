/*
 * Inert SmartLib: every method does nothing, isEnabled and shouldHandleUrl report false, and
 * processMessage reports true. The results are the same whatever arguments are passed.
 */
package com.telvanex.voplayer;

import android.content.Context;
import android.net.Uri;

import java.util.Map;

public class SmartLib {
    public boolean isEnabled() { return false; }
    protected void reset() {}
    protected void handleEvent(int messageType, Object messageData) {}
    /**
     * Returns true for every message without reading its arguments.
     */
    protected boolean processMessage(int messageType, int messageId, Object userData) { return true; }
    protected void prepareSource(Context context, Uri path) {}
    protected void onError() {}
    public void setDataSourceWithSmartLib(Context context, Uri path) {}
    public void setDataSourceWithSmartLib(String url) {}
    /**
     * Never claims a URL, whatever its value, including null.
     */
    protected boolean shouldHandleUrl(String url) { return false; }
    public void setSmartLibStreamingSessionOptions(Map<Object, Object> options) {}
    protected void attachPlayer(VOPlayer thePlayer) {}
    protected void onStop() {}
    protected void pause() {}
    protected void logMessage(String theMessage) {}
    public static void initSmartLib(Context context, String bundleId, String apiKey, String serverId) {}
    public static void setSmartLibUUID(String id) {}
    public static void setSmartLibLogLevel(int level) { }
    public static void releaseSmartLib() {}

    protected SmartLib(Context context) {};
    protected SmartLib() {};
}
