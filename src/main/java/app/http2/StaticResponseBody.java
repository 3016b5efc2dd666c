/*
 * Response body whose content type, length and source are fixed at construction.
 */
package app.http2;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.BufferedSource;

public final class StaticResponseBody extends ResponseBody {
    private final String contentTypeValue;
    private final long contentLengthValue;
    private final BufferedSource bodySource;

    public StaticResponseBody(String contentTypeValue, long contentLengthValue, BufferedSource bodySource) {
        this.contentTypeValue = contentTypeValue;
        this.contentLengthValue = contentLengthValue;
        this.bodySource = bodySource;
    }

    @Override
    public long contentLength() {
        return contentLengthValue;
    }

    @Override
    public MediaType contentType() {
        // Parses the stored string on every call, and returns null when no content type was given.
        return contentTypeValue != null ? MediaType.parse(contentTypeValue) : null;
    }

    @Override
    public BufferedSource source() {
        return bodySource;
    }
}
