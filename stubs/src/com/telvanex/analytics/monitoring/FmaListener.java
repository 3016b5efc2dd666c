/* Stand-in for the video SDK's monitoring callbacks (the SDK is not rebuilt here): what
 * SettingsService reports to its engine. */
package com.telvanex.analytics.monitoring;

public interface FmaListener {
    void onConfigLoaded(FmaConfig config);

    void onConfigFailed();

    void onEventSent(AnalyticsEvent event);
}
