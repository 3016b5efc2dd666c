/* Stand-in for the video SDK's exception (the SDK is not rebuilt here): a status code and a message.
 * Unchecked, as its callers need it: VOBaseMediaDrmAgent throws it from methods that declare
 * nothing, and VerimatrixDownloader catches it around a call that declares nothing. */
package com.telvanex.exceptions;

public class VOException extends RuntimeException {
    public VOException(VOStatusCode statusCode, String message) {
        super(statusCode + ": " + message);
    }
}
