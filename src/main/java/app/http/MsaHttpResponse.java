/*
 * Carries the outcome of one HTTP call: the body as raw bytes with a lazily decoded UTF-8 string,
 * header bytes and several integer codes. Alias pairs share fields: setResultCode and
 * getResultCode both use timeCost, setResponseCode and getResponseCode use status, and
 * getErrorCode reads originCode. A fresh response has every code at 0 and a null body.
 */
package app.http;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;

import app.log.FileLogger;

public class MsaHttpResponse {
    private static final String TAG = "f";

    private byte[] rawBody;
    private String bodyString;
    private byte[] header;
    private int originCode;
    private int status;
    private int dataSource;
    private String effectiveUrl;
    private int timeCost;


    /**
     * Decodes on the first call and caches the result; a cached empty string is decoded again, and
     * a null rawBody gives null.
     */
    public String decodeBody() {
        try {
            if (null == bodyString) {
                if (null == rawBody) {
                    bodyString = null;
                } else {
                    bodyString = new String(rawBody, "UTF-8");
                }
            } else if (bodyString.isEmpty()) {
                if (null == rawBody) {
                    bodyString = null;
                } else {
                    bodyString = new String(rawBody, "UTF-8");
                }
            }

        } catch (UnsupportedEncodingException e) {
            FileLogger.logError(TAG, "getBody() exception.");
            // Returns "" rather than null when decoding throws.
            return "";
        }
        return bodyString;
    }

    public String getBody() {
        return decodeBody();
    }

    // The cache stores its result codes through setTimeCost, so both names read one field.
    public int getResultCode() {
        return getTimeCost();
    }

    public int getResponseCode() {
        return getStatus();
    }

    public int getErrorCode() {
        return getOriginCode();
    }

    public int getTimeCost() {
        return timeCost;
    }
    public int getOriginCode() {
        return originCode;
    }
    public int getStatus() {
        return status;
    }

    /**
     * Clears the cached string so the next read decodes the new bytes; null clears the body, and
     * "" stores zero bytes.
     */
    public void setBody(String body) {
        this.bodyString = null;
        if (body == null) {
            this.rawBody = null;
        } else if ("".equals(body)) {
            this.rawBody = new byte[0];
        } else {
            this.rawBody = body.getBytes(Charset.forName("UTF-8"));
        }
    }
    /**
     * Copies the array; null leaves the current body and cache untouched, unlike setBody(String).
     */
    public void setBody(byte[] body) {
        if (body != null) {
            this.rawBody = body.clone();
            this.bodyString = null;
        }
    }
    public void setTimeCost(int timeCost) {
        this.timeCost = timeCost;
    }
    public void setResultCode(int resultCode) {
        setTimeCost(resultCode);
    }
    public void setResponseCode(int responseCode) {
        setStatus(responseCode);
    }
    public void setSource(int source) {
        setDataSource(source);
    }
    public void setHeaders(byte[] headers) {
        setHeader(headers);
    }
    public void setDataSource(int dataSource) {
        this.dataSource = dataSource;
    }
    public void setEffectiveUrl(String effectiveUrl) {
        this.effectiveUrl = effectiveUrl;
    }
    /**
     * Copies the array; null keeps the previous header.
     */
    public void setHeader(byte[] header) {
        if (header != null) {
            this.header = header.clone();
        }
    }
    public void setOriginCode(int originCode) {
        this.originCode = originCode;
    }
    public void setStatus(int status) {
        this.status = status;
    }
    @Override
    public String toString() {
        // Shows the raw body as a byte list, so "hi" appears as [104, 105].
        return "MsaHttpResponse [status=" + status + ", body=" + Arrays.toString(rawBody) + ", bodyString=" + bodyString
                + ", header=" + Arrays.toString(header) + ", dataSource=" + dataSource + ", originCode=" + originCode
                + ", effectiveUrl=" + effectiveUrl + "]";
    }
}
