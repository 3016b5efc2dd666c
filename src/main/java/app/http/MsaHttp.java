/*
 * Sends requests through MsaHttpEngine with bounded retries and passes certificate paths to that
 * engine. execute validates the request, clamps its retry count, then repeats the engine call only
 * while the result's origin code is in the request's retry list. setCertPath remembers the last
 * path it passed on, so repeating it skips the engine.
 */
package app.http;

import app.log.FileLogger;

public class MsaHttp {
    private static final String TAG = "a";

    /**
     * Each attempt in execute goes through this engine.
     */
    private MsaHttpEngine engine = MsaHttpEngine.getInstance();

    private static MsaHttp instance;

    /**
     * Together with certPath, records the last path handed to the engine.
     */
    private boolean certLoaded = false;

    private String certPath = "";

    public MsaHttp() {
        FileLogger.logDebug(TAG,"new MsaHttp()");
    }

    /**
     * Creates the shared instance on the first call and returns it afterwards; the public
     * constructor still allows separate instances with their own certificate state.
     */
    public static MsaHttp getInstance() {
        if (instance == null) {
            FileLogger.logDebug(TAG,"MsaHttp instance == null");
            instance = new MsaHttp();
        }
        return instance;
    }

    public MsaHttpResponse execute(MsaHttpRequest request) {
        FileLogger.logDebug(TAG,"execute()");
        // A null or incomplete request never reaches the engine; the caller gets an empty response
        // with default fields.
        if (request == null || !request.isAvailable()) {
            FileLogger.logError(TAG,"null == request or request is missing some necessary parameters");
            return new MsaHttpResponse();
        }
        FileLogger.logDebug(TAG, "execute: request url: \n" + request.getUrl());
        // Clamps retries to 0..3, so at most four attempts run: 5 becomes 3 and -2 becomes 0.
        int retryTimes = request.getRetryTimes();
        if (retryTimes > 3) {
            FileLogger.logDebug(TAG,"retryTime > 3, reset to 3");
            retryTimes = 3;
        }
        if (retryTimes < 0) {
            FileLogger.logDebug(TAG,"retryTime < 0, reset to 0");
            retryTimes = 0;
        }

        MsaHttpResponse response = new MsaHttpResponse();

        // Runs once plus retryTimes; a null engine result becomes an empty response so the checks
        // below still work.
        for (int i = 0; i <= retryTimes; i++) {
            response = engine.executeHttp(request);
            if (response == null) {
                response = new MsaHttpResponse();
            }
            // Without a retry list, the first result is final.
            if (null == request.getRetryExceptionCodes() || request.getRetryExceptionCodes().isEmpty()) {
                FileLogger.logDebug(TAG,"null == request.getRetryExceptionCode() || request.getRetryExceptionCode().isEmpty()");
                return response;
            } else if (!request.getRetryExceptionCodes().contains("" + response.getOriginCode())) {
                FileLogger.logDebug(TAG,"response getOriginCode = " + response.getOriginCode());
                return response;
            }
        }
        // Reached only when every attempt got a listed code; the last response is returned.
        FileLogger.logDebug(TAG,"execute success");
            return response;
        }

    public int setCertPath(String certPath) {
        FileLogger.logDebug(TAG,"setCertPath()");
        // Null or empty returns 1000001 and leaves the stored path unchanged.
        if (null == certPath || certPath.isEmpty()) {
            FileLogger.logDebug(TAG,"certPath can not be null, \"\" is allowed.");
            return 1000001;
        }

        // Repeating a path already passed on returns 0 without calling the engine.
        if (certLoaded && certPath.equals(this.certPath)) {
            FileLogger.logDebug(TAG,"this cert path had loaded success in application.");
            return 0;
        }
        
        MsaHttpEngine.setCertPath(certPath);
        certLoaded = true;
        this.certPath = certPath;
        FileLogger.logDebug(TAG,"set cert path success");
            return 0;
        }
}
