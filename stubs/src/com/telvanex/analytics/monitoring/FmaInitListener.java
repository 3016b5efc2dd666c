/* Stand-in for the video SDK's analytics engine start callbacks (the SDK is not rebuilt here). */
package com.telvanex.analytics.monitoring;

public interface FmaInitListener {
    void onStarted();

    void onInitCompleted();

    void onStopped();

    void onInitFailed();
}
