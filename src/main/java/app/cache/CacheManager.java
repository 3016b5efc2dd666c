/*
 * Process-wide entry point, reached through the static instance. It checks reads and writes for an
 * uninitialized or closed manager and for a CacheStore that is not running, then hands them to
 * that store. read, write and both getters are synchronized on the instance, so calls through it
 * run one at a time; readCache and writeCache only delegate. write creates the CacheStore lazily,
 * while read uses the field as it is.
 */
package app.cache;

import app.check.RequestCheck;
import app.http.MsaHttpResponse;
import app.log.FileLogger;
import java.util.ArrayList;

public class CacheManager {

    private final String tag = CacheManager.class.getSimpleName();

    private boolean initialized = false;

    private boolean closed = false;

    public CacheStore cache = null;

    /**
     * Query parameter names left out when a request's cache key is built.
     */
    private final ArrayList<String> paramWhitelist = new ArrayList<>();

    public static CacheManager instance = new CacheManager();

    public static CacheManager getInstance() {
        return instance;
    }

    /**
     * Returns null when uninitialized but a list otherwise; that list is the one held by the
     * registry's CacheLimits, so changes made to it are seen there.
     */
    public synchronized ArrayList<String> getCachedUrls() {
        ArrayList<String> retList = new ArrayList<>();
        if (!initialized) {
            FileLogger.logError(tag, "return code is 1000014msasdk should Initialize first!!");
            return null;
        }
        // getStats creates CacheLimits on demand, so stats is non-null here.
        CachePolicy.CacheLimits stats = PolicyRegistry.getInstance().getStats();
        if (stats != null) {
            retList = PolicyRegistry.getInstance().getStats().urls;
        }
        return retList;
    }

    public synchronized ArrayList<String> getParamWhitelist() {
        // Returns the live list rather than a copy.
        return paramWhitelist;
    }

    public synchronized MsaHttpResponse read(String urlId, String secId, RequestCheck securityHttpChecker,
                                             boolean checkage) {
        MsaHttpResponse response = new MsaHttpResponse();
        FileLogger.logDebug(tag, "Enter [read] url = " + urlId + ", urlBody = " + secId + ", checkExpired="
                + (checkage ? "true" : "false"));
        if (!this.initialized) {
            FileLogger.logError(tag, "return code is 1000014msasdk should Initialize first!");
            response.setTimeCost(1000014);
            return response;
        }
        if (this.closed) {
            FileLogger.logError(tag, "return code is 1000027msasdk have been closed!");
            response.setTimeCost(1000027);
            return response;
        }
        if (!cache.isRunning()) {
            FileLogger.logError(tag, "return code is 1000016msasdk is in process");
            response.setTimeCost(1000016);
            return response;
        }
        return cache.read(urlId, secId, securityHttpChecker, checkage);
    }

    public MsaHttpResponse readCache(String urlId, String secId, RequestCheck securityHttpChecker, boolean checkage) {
        return read(urlId, secId, securityHttpChecker, checkage);
    }

    public synchronized int write(String secId, String cellId, String data) {
        if (!initialized) {
            return 1000014;
        }
        if (closed) {
            return 1000027;
        }
        // A CacheStore built here starts with status 0, so isRunning is false and this call
        // returns 1000016 until the store's status becomes 1.
        if (null == this.cache) {
            this.cache = new CacheStore();
        }
        FileLogger.logDebug(tag, "Enter [write] url = " + secId + ", urlBody = " + cellId + ", bufferSize="
                + data.length() + ", diskSize=" + this.cache.getDiskSize() + ", memSize=" + this.cache.getMemSize());
        if (!this.cache.isRunning()) {
            return 1000016;
        }
        // Empty payloads are refused only after the running check, so a stopped store reports
        // 1000016 first.
        if (data.length() == 0) {
            return 1000001;
        }
        // The arguments map onto CacheStore.write as table name, cell key and payload.
        int retCode = this.cache.write(secId, cellId, data);
        FileLogger.logDebug(tag, "Enter [write] write is finished, returncode is " + retCode);
        return retCode;
    }

    public int writeCache(String secId, String cellId, String data) {
        return write(secId, cellId, data);
    }
}
