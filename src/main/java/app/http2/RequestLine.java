/*
 * Builds the first line of an HTTP/1.1 request from an OkHttp Request. The target is the full URL
 * only for plain-HTTP requests sent through an HTTP proxy; every other request uses the encoded
 * path plus query.
 */
package app.http2;

import java.net.Proxy;

import okhttp3.HttpUrl;
import okhttp3.Request;

public final class RequestLine {
    public static String build(Request request, Proxy.Type proxyType) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(request.method());
        stringBuilder.append(' ');
        boolean useAbsoluteForm = useAbsoluteForm(request, proxyType);
        HttpUrl url = request.url();
        if (useAbsoluteForm) {
            stringBuilder.append(url);
        } else {
            stringBuilder.append(requestPath(url));
        }
        stringBuilder.append(" HTTP/1.1");
        return stringBuilder.toString();
    }

    private static boolean useAbsoluteForm(Request request, Proxy.Type proxyType) {
        return !request.isHttps() && proxyType == Proxy.Type.HTTP;
    }

    public static String requestPath(HttpUrl url) {
        String encodedPath = url.encodedPath();
        String encodedQuery = url.encodedQuery();
        return encodedQuery != null
                ? encodedPath + "?" + encodedQuery
                : encodedPath;
    }
}
