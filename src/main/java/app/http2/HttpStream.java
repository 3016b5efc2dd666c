/*
 * Contract for one HTTP exchange, driven in order by HttpInterceptor. That order is
 * writeRequestHeaders, then optionally flushRequest and readResponseHeaders(true) for
 * 100-continue, then createRequestBody, finishRequest, readResponseHeaders(false) and finally
 * openResponseBody.
 */
package app.http2;

import java.net.ProtocolException;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http2.ConnectionShutdownException;
import okhttp3.internal.http2.StreamResetException;

import okio.Sink;

public interface HttpStream {
    Sink createRequestBody(Request request, long contentLength);

    void writeRequestHeaders(Request request) throws ConnectionShutdownException;

    /**
     * Flush the request written so far.
     */
    void flushRequest();

    /** Read and return response headers. */
    Response.Builder readResponseHeaders(boolean expectContinue) throws ProtocolException, StreamResetException;

    ResponseBody openResponseBody(Response response);

    void finishRequest();

    void cancel();
}
