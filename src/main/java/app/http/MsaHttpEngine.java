/*
 * Sends one HTTP request through OkHttp and keeps a response cache whose keys are SHA-256 hex
 * strings: one for the URL path and one for the body plus the sorted query parameter names.
 * executeHttp is the entry point. It hashes the request, tries the cache with its time-to-live
 * check, applies the rate limit that the cache read loaded into a RequestCheck, then calls
 * requestOnce. A 200 response is written back to the cache. On a request error or an HTTP code
 * from 400 to 600, it falls back to a cached copy even if that copy is stale. The source field
 * records where the response came from: 0 for network, 1 for cache and 2 for the stale fallback.
 */
package app.http;

import android.annotation.SuppressLint;

import app.cache.CacheManager;
import app.check.RequestCheck;
import app.limiter.RequestLimiter;
import app.log.FileLogger;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.net.ssl.SSLException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * http\u8bf7\u6c42\u7684\u6838\u5fc3\u903b\u8f91
 */
public class MsaHttpEngine {

    private static final String TAG = "MsaHttpSDK";

    /**
     * Created lazily by getInstance; every caller shares this one engine.
     */
    private static MsaHttpEngine instance = null;

    private float scale = 1.0f;

    private long lastRequestTime = 0;

    /**
     * \u683c\u5f0f\u5316url
     */
    private HttpUrl normalizeUrl(String originUrl) {
        // A null return makes buildRequest fail, so requestOnce answers with result code 1000037.
        if (null == originUrl || originUrl.isEmpty()) {
            return null;
        }
        try {
            URL url = new URL(originUrl);
            // The multi-argument URI constructor quotes characters that are illegal in each
            // component, so a space in the path becomes %20. A port of -1 from URL means none was
            // given.
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            // HttpUrl.parse returns null for input OkHttp does not accept as http or https, so
            // such URLs also end here as null.
            HttpUrl httpUrl = HttpUrl.parse(uri.toString());
            return httpUrl;
        } catch (Exception e) {
            FileLogger.logError(TAG, "format url error with Exception: " + e.getClass().getName() + " : " + e.getMessage());
            return null;
        }
    }

    /**
     * MsaHttpEngine\u5355\u4f8b
     */
    public static synchronized MsaHttpEngine getInstance() {
        // The method is synchronized, so concurrent first calls cannot create two engines.
        if (null == instance) {
            FileLogger.logDebug(TAG, "MsaHttpSDK instance == null");
            instance = new MsaHttpEngine();
        }
        return instance;
    }

    /**
     * MsaHttpEngine\u6784\u9020\u51fd\u6570
     */
    MsaHttpEngine() {
        FileLogger.logDebug(TAG, "new MsaHttp()");
    }

    /**
     * \u6839\u636e\u53c2\u6570\u9009\u62e9\u54ea\u4e2a\u5ba2\u6237\u7aef
     */
    private OkHttpClient selectClient(MsaHttpRequest aRequest) {
        // verify cert, follow redirects
        if (aRequest.isVerifyCert() && aRequest.isUrlRedirection()) {
            // The two flags pick one of the four prebuilt clients held by MsaHttpClient; each
            // combination maps to exactly one.
            return MsaHttpClient.getInstance().getVerifyRedirectClient();
        }

        // verify cert, no redirects
        if (aRequest.isVerifyCert() && !aRequest.isUrlRedirection()) {
            return MsaHttpClient.getInstance().getVerifyNoRedirectClient();
        }

        // no cert verification, follow redirects
        if (!aRequest.isVerifyCert() && aRequest.isUrlRedirection()) {
            return MsaHttpClient.getInstance().getNoVerifyRedirectClient();
        }

        // no cert verification, no redirects
        return MsaHttpClient.getInstance().getNoVerifyNoRedirectClient();
    }

    /**
     * \u6bcf\u8bf7\u6c42\u4e00\u6b21\uff0c\u8bf7\u6c42\u7684\u65b9\u6848\u90fd\u5728\u672c\u51fd\u6570\u4e2d
     *
     * @param m_msaReq MsaHttpRequest
     */
    @SuppressLint("DefaultLocale")
    private MsaHttpResponse requestOnce(MsaHttpRequest m_msaReq) {
        FileLogger.logDebug(TAG, String.format("once: timeout=%d, 302 Redirect=%b, verifyHttpsCert=%b", HttpConfig.getTimeout(), m_msaReq.isUrlRedirection(), m_msaReq.isVerifyCert()));
        // Each failure path below sets only the codes it knows, so an unmatched exception returns
        // this response with its defaults.
        MsaHttpResponse response = new MsaHttpResponse();

        // 1 build programRequest
        Request.Builder requestBuilder = buildRequest(m_msaReq);
        if (requestBuilder == null) {
            FileLogger.logError(TAG, "Build request failed!");
            // 1000037 marks a request that could not be built; executeHttp keeps this code instead
            // of overwriting it with the HTTP code.
            response.setResultCode(1000037);
            return response;
        }
        Request request = requestBuilder.build();

        // 2. execute cal to get response
        try (Response programResponse = selectClient(m_msaReq).newCall(request).execute()) {
            FileLogger.logDebug(TAG, "once: get response code :" + programResponse.code());
            response.setResponseCode(programResponse.code());
            // check whether the response is successful
            if (!programResponse.isSuccessful()) {
                FileLogger.logDebug(TAG, "The request was not successfully received, understood, and accepted.");
            }
            // effective URL: Location header, else the request URL
            String redirectUrl = programResponse.header("Location");
            // With redirects off, a 3xx response carries Location and that target is reported.
            // Otherwise request().url() is the last URL OkHttp reached after following redirects.
            if (redirectUrl == null || redirectUrl.isEmpty()) {
                redirectUrl = programResponse.request().url().toString();
            }
            response.setEffectiveUrl(redirectUrl);

            FileLogger.logDebug(TAG, "once: response effectiveURL:\n" + redirectUrl);

            response.setHeaders(programResponse.headers().toString().getBytes(StandardCharsets.UTF_8));

            if (programResponse.body() != null) {
                // bytes() reads the whole body into memory.
                response.setBody(programResponse.body().bytes());
            }


            FileLogger.logDebug(TAG, "once: get response from remote success");
        } catch (IOException ie) {
            FileLogger.logError(TAG, "once: get response from remote failed with: " + ie.getMessage());
            // The three checks are independent. An IOException thrown after the status was set,
            // for example while reading the body, keeps that HTTP code unless it matches one of
            // these types.
            if (ie instanceof SSLException) {
                FileLogger.logThrowable(TAG, ie);
                response.setResponseCode(60);
            }
            if (ie instanceof ConnectException) {
                response.setResponseCode(7);
            }

            if (ie instanceof SocketTimeoutException) {
                response.setResponseCode(28);
            }
        } catch (IllegalStateException ife) {
            FileLogger.logError(TAG, "once: get response from remote failed with: " + ife.getMessage());
            // 1000036 is preserved by executeHttp, like 1000037.
            response.setResultCode(1000036);
        } catch (Exception e) {
            FileLogger.logError(TAG, "once: get response from remote failed with: " + e.getMessage());
        }

        return response;
    }

    /**
     * setCertPath \u8bbe\u7f6eHTTPS\u8bc1\u4e66\u7684\u8def\u5f84
     */
    static int setCertPath(String _certPath) {
        FileLogger.logDebug(TAG, "setCertPath: " + _certPath);
        // Always reports success; the path is only stored in HttpConfig.
        HttpConfig.setCertPath(_certPath);
        return 0;
    }

    /**
     * \u6b64\u51fd\u6570\u6839\u636e MsaHttpRequest \u6784\u9020\u4e00\u4e2a Request
     */
    private Request.Builder buildRequest(MsaHttpRequest aReq) {
        Request.Builder m_oRequestBuilder = new Request.Builder();
        HttpUrl url = normalizeUrl(aReq.getUrl());
        if (url == null) {
            FileLogger.logError(TAG, "URL:" + aReq.getUrl() + " not available!");
            return null;
        }
        FileLogger.logDebug(TAG, "URL: " + url.toString());

        m_oRequestBuilder = m_oRequestBuilder.url(url);

        // set Headers, type is list<String>, we format it when we use it.
        List<String> headers = HttpConfig.getHeaders();
        FileLogger.logDebug(TAG, "setHttpOption: set Headers");
        // Request headers are appended after the configured ones. addHeader never replaces, so a
        // name present in both lists is sent twice.
        List<String> reqheaders = aReq.getHeaders();
        if (reqheaders != null) {
            headers.addAll(reqheaders);
        }
        int pos;
        for (String mheader : headers) {
            // The split happens at the first colon only: "Accept: a:b" becomes the name "Accept"
            // and the value "a:b". An entry with no colon is skipped.
            if (-1 == (pos = mheader.indexOf(':'))) {
                continue;
            }
            m_oRequestBuilder = m_oRequestBuilder.addHeader(mheader.substring(0, pos).trim(), mheader.substring(pos + 1).trim());
        }

        // set Connection
        if (aReq.isKeepAlive()) {
            FileLogger.logDebug(TAG, "setHttpOption: set Connection Keep-Alive");
            m_oRequestBuilder = m_oRequestBuilder.addHeader("Connection", "Keep-Alive");
        } else {
            FileLogger.logDebug(TAG, "setHttpOption: set Connection Close");
            m_oRequestBuilder = m_oRequestBuilder.addHeader("Connection", "close");
        }

        // set UserAgent
        FileLogger.logDebug(TAG, "setHttpOption: set UserAgent");
        String userAgent = HttpConfig.getUserAgent();
        if (userAgent != null && !userAgent.isEmpty()) {
            // Removing first drops any User-Agent from the configured or request headers, so the
            // configured agent wins. When it is empty, those earlier values are kept.
            m_oRequestBuilder = m_oRequestBuilder.removeHeader("User-Agent");
            m_oRequestBuilder = m_oRequestBuilder.addHeader("User-Agent", HttpConfig.getUserAgent());
        }

        // set Method
        FileLogger.logDebug(TAG, "setHttpOption: set Method" + (1 == aReq.getMethod() ? "POST" : "GET"));
        // Method 1 sends the body as POST with HttpConfig.MEDIA_TYPE. Any other value sends GET,
        // and the body is ignored.
        if (1 == aReq.getMethod()) {
            m_oRequestBuilder = m_oRequestBuilder.post(RequestBody.create(HttpConfig.MEDIA_TYPE, aReq.getBody()));
        } else {
            m_oRequestBuilder = m_oRequestBuilder.get();
        }

        return m_oRequestBuilder;
    }

    /**
     * Function: strip host and query params and get SHA-256 hex of the resource path<br/>
     *
     * @param request MsaHttpRequest, request url
     * @return String encrypted url
     */
    public String encryptUrl(MsaHttpRequest request) {
        String requestUrl = request.getUrl();
        String[] urlSplits = requestUrl.split("://");
        if (urlSplits.length > 1 && requestUrl.split("://")[1].indexOf("/") == -1) {
            FileLogger.logError(TAG, "The resource path of url for request is not correct, please check! The resource path  is " + requestUrl.split("://")[1]);
            return null;
        }
        if (urlSplits.length <= 1) {
            FileLogger.logError(TAG, "The format of url for request is not correct, please check! The url is " + requestUrl);
            return null;
        }
        String resourceUrl = requestUrl.split("://")[1];
        String filterUrl = "";
        if (resourceUrl.indexOf("?") != -1) {
            filterUrl = resourceUrl.substring(resourceUrl.indexOf("/"), resourceUrl.indexOf("?"));
        } else {
            filterUrl = resourceUrl.substring(resourceUrl.indexOf("/"));
        }
        // Scheme, host and query do not enter this key, so the same path on two hosts shares it;
        // the query names go into the body key instead.
        final String encryptedUrl = hashString(filterUrl);
        FileLogger.logDebug(TAG, "Encrypt url is successful! The origin url is " + requestUrl + ",the resource path is " + filterUrl + ", the encrypt url is " + encryptedUrl);

        return encryptedUrl;
    }

    /**
     * Function: get SHA-256 hex of request body with filtered query params of url<br/>
     *
     * @param request MsaHttpRequest request
     * @return String encrypted request param
     */
    public String encryptBody(MsaHttpRequest request) {
        String requestUrl = request.getUrl();
        String requestBody = request.getBody();
        // filter query params from url
        if (requestUrl.indexOf("?") != -1) {
            // Example: the body "k=v" and the query "b=2&a=1" with an empty whitelist give "k=v[a,
            // b]". Parameter values never affect the key.
            String urlParamsStr = filterParams(requestUrl.substring((requestUrl.indexOf("?") + 1)));
            if (urlParamsStr != null) {
                requestBody = requestBody + urlParamsStr;
            }
        }
        // With a null body and no query, the empty string is hashed.
        final String encryptBody = requestBody == null ? "" : requestBody;
        // hash
        final String encryptedBody = hashString(encryptBody);

        return encryptedBody;
    }

    /**
     * Function: first try to read from cache; when request succeeds, write response to cache<br/>
     * when request failed, try to read from cache<br/>
     *
     * @param aReq MsaHttpRequest request
     */
    @SuppressLint("DefaultLocale")
    MsaHttpResponse executeHttp(MsaHttpRequest aReq) {
        FileLogger.logDebug(TAG, "executeHttp(): start");
        // A URL the key cannot be built from makes executeHttp return null rather than a response
        // object.
        String encryptUrl = encryptUrl(aReq);
        if (encryptUrl == null) {
            return null;
        }
        String encryptBody = encryptBody(aReq);
        // used to decide whether this request is rate limited
        RequestCheck check = new RequestCheck();
        // The first read honours the TTL and also fills check from the URL's policy, so the
        // limiter test must come after it.
        MsaHttpResponse msaRes = readFromCache(aReq, encryptUrl, encryptBody, check, true);
        FileLogger.logDebug(TAG, String.format("readFromCache ret = %d, encryptUrl=%s, encryptBody=%s, aReq.mDisableUrlCache=%s", msaRes.getResultCode(), encryptUrl, encryptBody,
                aReq.isDisableUrlCache() ? "disableUrlCache" : "enableUrlCache"));

        // A hit returns at once with source 1, and no network call is made.
        if (msaRes.getResultCode() == 0) {
            return msaRes;
        }

        // \u4F7F\u7528\u9650\u6D41\u5224\u65AD\u662F\u5426\u53EF\u4EE5\u8FDB\u884C\u8BF7\u6C42
        if (check.isLimitEnabled() && !RequestLimiter.getInstance().isAllowed(check)) {
            // 1000000 tells the caller the limiter refused the request before it was sent.
            msaRes.setResultCode(1000000);
            FileLogger.logError(TAG, "Request frequency over limited! sdk reject this request, try again later");
            return msaRes;
        }

        MsaHttpResponse response = requestOnce(aReq);

        // When a limit applies, a failed request only records the failure and returns early. It
        // gets no source, no result-code mapping and no cache fallback.
        if (check.isLimitEnabled() && response.getErrorCode() != 0) {
            RequestLimiter.getInstance().recordFailure(check);
            return response;
        }

        // \u4FEE\u6539\u8FD4\u56DE\u7801
        response.setSource(0);

        // Unless the request failed to build or threw IllegalStateException, the result code
        // becomes the HTTP status, so 200 means success.
        if (response.getResultCode() != 1000036 && response.getResultCode() != 1000037) {
            response.setResultCode(response.getResponseCode());
        }
        if (response.getResponseCode() != 200) {
            FileLogger.logError(TAG, String.format("url=%s execute return code != 200, return code=%d", aReq.getUrl(), response.getResponseCode()));
            if (!aReq.isDisableUrlCache()) {
                // The cache fallback only applies to request errors or HTTP codes from 400 to 600;
                // a 3xx response is returned as it is.
                if (response.getErrorCode() != 0 || (response.getResponseCode() >= 400 && response.getResponseCode() <= 600)) {
                    // on a request error or an http code of 400-600, fall back to a cached response if there is one

                    MsaHttpResponse webResFrmCache = readFromCache(aReq, encryptUrl, encryptBody, check, false);
                    FileLogger.logDebug(TAG, String.format("readFromCache ret = %d, encryptUrl=%s, encryptBody=%s", webResFrmCache.getResultCode(), encryptUrl, encryptBody));
                    if (webResFrmCache.getResultCode() == 0) {
                        webResFrmCache.setSource(2);
                        return webResFrmCache;
                    }
                }
            }

        } else {
            // if code==200, write content to cache
            int ret = writeToCache(encryptUrl, encryptBody, response.getBody());
            FileLogger.logDebug(TAG, "write the url to cache,return code: " + ret + ", url is " + aReq.getUrl());
        }

        FileLogger.logDebug(TAG, "executeHttp: finish " + aReq.getUrl());

        return response;
    }

    /**
     * Function: remove query params in whitelist, keep the sorted names of the rest<br/>
     *
     * @param paramStr String request params
     * @return String params filtered
     */
    public String filterParams(String paramStr) {
        // Empty input is returned unchanged, so encryptBody appends nothing for a bare "?".
        if (paramStr == null || paramStr.length() == 0) {
            return paramStr;
        }
        ArrayList<String> whitelist = CacheManager.getInstance().getParamWhitelist();
        String[] paramSplits = paramStr.split("&");
        for (int i = 0; i < paramSplits.length; i++) {
            // Only the name before "=" is kept: "a=1" becomes "a", and "flag" stays "flag".
            paramSplits[i] = paramSplits[i].split("=")[0];
        }
        ArrayList<String> filteredList = new ArrayList<String>();
        if (whitelist != null && whitelist.size() != 0) {
            if (paramSplits.length != 0) {
                for (int j = 0; j < paramSplits.length; j++) {
                    // Whitelisted names are dropped from the key. Duplicate names stay, so "a&a"
                    // gives "[a, a]".
                    if (!whitelist.contains(paramSplits[j])) {
                        filteredList.add(paramSplits[j]);
                    }
                }
            }
        } else {
            filteredList = new ArrayList<>(Arrays.asList(paramSplits));
        }
        if (filteredList.size() != 0) {
            Collections.sort(filteredList, new Comparator<String>() {
                @Override
                public int compare(String s, String t1) {
                    return s.compareTo(t1);
                }
            });
        }
        // ArrayList.toString gives "[a, b]"; if every name is whitelisted, the result is "[]".
        return filteredList.toString();
    }

    /**
     * check if request is same with cache<br/>
     * if in cache, return it marked as cached<br/>
     * else, return the response with its non-zero result code<br/>
     *
     * @param aRequest   MsaHttpRequest ,request
     * @param encryptUrl String ,url of encrypted
     * @param encryptBody String , request body
     * @return MsaHttpResponse object, response
     */
    public MsaHttpResponse readFromCache(MsaHttpRequest aRequest, String encryptUrl, String encryptBody, RequestCheck check, boolean check_ttl) {
        // With check_ttl false, CacheManager is asked to ignore the entry's age. In both cases it
        // fills check from the URL policy.
        MsaHttpResponse response = CacheManager.getInstance().readCache(encryptUrl, encryptBody, check, check_ttl);
        if (response.getResultCode() == 0) {
            FileLogger.logDebug(TAG, "[MSASDK] encryptUrl=" + encryptUrl + " find in cache success!");
            // A hit is reported as a 200 response, with the request URL as its effective URL.
            response.setResponseCode(200);
            response.setEffectiveUrl(aRequest.getUrl());
            response.setSource(1);
        } else {
            FileLogger.logDebug(TAG, "[MSASDK] source url=" + aRequest.getUrl() + " need load from remote");
        }
        return response;
    }

    public String hashString(String message) {
        // The result is the SHA-256 of the UTF-8 bytes as 64 lowercase hex characters, or an empty
        // string if hashing failed.
        return toHex(message.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Function: calculate hash of byte array for SHA-256 algorithm<br/>
     *
     * @param plainBytes byte[] ,text need be calculate hash
     * @return byte[] object, cipher
     */
    public byte[] sha256(byte[] plainBytes) {
        byte[] cipher;

        if (plainBytes != null) {
            try {
                MessageDigest sha256Obj = MessageDigest.getInstance("SHA-256");
                cipher = sha256Obj.digest(plainBytes);
            } catch (NoSuchAlgorithmException ne) {
                // An empty digest makes toHex return "", so every such input maps to the same key.
                cipher = new byte[0];
                FileLogger.logError(TAG, "No such algorithm exception");
            }
        } else {
            cipher = new byte[0];
            FileLogger.logError(TAG, "plainBytes is null");
        }
        return cipher;
    }

    /**
     * Function: calculate hash of byte array for SHA-256 algorithm, then convert to hex string<br/>
     *
     * @param message byte[], text need be calculated
     * @return String : hex string
     */
    public String toHex(byte[] message) {
        byte[] hashInBytes = sha256(message);

        StringBuilder sb = new StringBuilder();
        for (byte b : hashInBytes) {
            // %02x formats a negative byte as unsigned, so -1 becomes "ff" and each byte yields
            // exactly two characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * write response to cache<br/>
     *
     * @param encryptUrl  String, encrypted url
     * @param encryptBody String, encrypted body
     * @param response    String , response
     * @return code of write is success or failed
     */
    public int writeToCache(String encryptUrl, String encryptBody, String response) {
        FileLogger.logDebug(TAG, "write to cache,encryptUrl = " + encryptUrl + ", encryptBody = " + encryptBody);
        // executeHttp only logs this return code; a failed write does not change the response.
        return CacheManager.getInstance().writeCache(encryptUrl, encryptBody, response);
    }


}
