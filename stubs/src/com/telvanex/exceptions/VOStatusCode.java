/* Stand-in for the video SDK's status codes (the SDK is not rebuilt here): the codes its callers name. */
package com.telvanex.exceptions;

public enum VOStatusCode {
    ERROR_BAD_ARGUMENTS,
    ERROR_DRM_CONTENT_NOT_RECOGNIZED,
    ERROR_FILE_ACCESS,
    ERROR_GENERAL_FAILURE,
    ERROR_NOT_SUPPORTED
}
