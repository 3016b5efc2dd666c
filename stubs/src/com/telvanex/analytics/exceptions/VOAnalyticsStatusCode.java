/* Stand-in for the video SDK's analytics status codes (the SDK is not rebuilt here): the codes
 * VOFmaManager names. */
package com.telvanex.analytics.exceptions;

public enum VOAnalyticsStatusCode {
    SUCCESS,
    ERROR_ALREADY_DONE,
    ERROR_BAD_ARGUMENTS,
    ERROR_GENERAL_FAILURE,
    ERROR_NOT_INITIALIZED
}
