/* Stand-in for the video SDK's analytics exception (the SDK is not rebuilt here): carries a status
 * code in its message. */
package com.telvanex.analytics.exceptions;

public class AnalyticsException extends Exception {
    public AnalyticsException(VOAnalyticsStatusCode statusCode) {
        super(String.valueOf(statusCode));
    }
}
