/*
 * Holds the settings for one call made through MsaHttp.execute, with chained setters that return
 * the same object. isAvailable gates execution: a URL is always required, and with method 1, the
 * default, so is a body.
 */
package app.http;

import java.util.ArrayList;
import java.util.List;

import app.log.FileLogger;

public class MsaHttpRequest {
    private static final String TAG = "e";

    private String url;

    private String body;

    private List<String> headers;

    /**
     * isAvailable requires a body when this is 1.
     */
    private int method = 1;

    private int timeout = 15;

    /**
     * MsaHttp.execute clamps this to 0..3 and makes that many extra attempts.
     */
    private int retryTimes = 0;

    private boolean keepAlive = true;

    private boolean urlRedirection = true;

    private boolean verifyCert = true;

    private boolean disableUrlCache = false;

    /**
     * Result codes, as decimal strings, that make MsaHttp.execute try again; null or empty means
     * one attempt.
     */
    private List<String> retryExceptionCodes;

    public MsaHttpRequest(){
        headers = new ArrayList<>();
    }

    public String getBody() {
        return body;
    }

    /**
     * Returns a copy, so adding to the result doesn't change the request.
     */
    public List<String> getHeaders() {
        if (null == headers) {
            return null;
        } else {
            return new ArrayList<>(headers);
        }
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public int getMethod() {
        return method;
    }


    /**
     * Returned as is, not copied; MsaHttp.execute reads it after every attempt.
     */
    public List<String> getRetryExceptionCodes() {
        return retryExceptionCodes;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public String getUrl() {
        return url;
    }

    public boolean isAvailable() {
        FileLogger.logDebug(TAG,"Verify that the request is available:");
        // An empty URL fails just like a null one.
        if (null == url || url.isEmpty()) {
            FileLogger.logDebug(TAG,"URL is null or empty !");
            return false;
        }
        // With method 1, an empty body fails like a null one; other methods skip the body check.
        if (1 == method && (null == body || body.isEmpty())) {
            FileLogger.logDebug(TAG,"Method is post,but body is null or empty !");
            return false;
        }
        FileLogger.logDebug(TAG,"The request is available!");
        return true;
    }

    public boolean isDisableUrlCache() {
        return this.disableUrlCache;
    }

    public boolean isUrlRedirection() {
        return urlRedirection;
    }

    public boolean isVerifyCert() {
        return verifyCert;
    }

    /**
     * Returns this so setters can be chained, as do the other setters.
     */
    public MsaHttpRequest setBody(String body) {
        this.body = body;
        return this;
    }

    public MsaHttpRequest setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
        return this;
    }
    public MsaHttpRequest setUrl(String url) {
        this.url = url;
        return this;
    }

    public MsaHttpRequest setVerifyCert(boolean verifyCert) {
        this.verifyCert = verifyCert;
        return this;
    }

    @Override
    public String toString() {
        // Includes the body in full, and scatterTimeRange always prints as empty.
        return "MsaHttpRequest [url=" + url + ", body=" + body + ", header=" + (null == headers ? "" : headers.toString())
                + ", method=" + method + ", timeout=" + timeout + ", retryTimes=" + retryTimes
                + ", retryExceptionCode=" + retryExceptionCodes + ", keepAlive=" + keepAlive + ", urlRedirection="
                + urlRedirection + ", scatterTimeRange=" + "" + ", verifyCert=" + verifyCert + ", disableUrlCache="
                + disableUrlCache + "]";
    }
}
