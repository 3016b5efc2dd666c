/*
 * Declares a clearing call for each of four offline event kinds.
 */
package com.telvanex.analytics.monitoring;

public interface EventTableCleaner {
    void clearLoggingEvents();
    void clearBootEvents();
    void clearServiceEvents();
    void clearNetworkStEvents();
}
