/*
 * Collects serialized records for one app id and ships them as batched JSON. track() runs on the
 * caller's thread: it files the record and starts or wakes the sender. The sender loops in
 * SendTask.run, where drainJson blocks until a batch is due, and the batch is then posted to
 * trackerUrl. The two sides hand off through wait and notifyAll on the buffer and through the
 * state field, and every write to state happens under that monitor.
 */
package ubd;

import app.http.MsaHttp;
import app.http.MsaHttpRequest;
import app.http.MsaHttpResponse;
import app.log.FileLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Buffers reports for one app id and sends them from a background thread. state is 0 while no
 * sender runs, 1 while the sender collects or sends records, and 2 while it idles on an
 * empty buffer. All buffer access happens under the buffer's monitor.
 */
public class TrackerEngine {
    private UbdManager.ResultCallback callback;
    public boolean debug;
    /**
     * Record count seen on the last drainJson pass. run() stops the sender when this is zero or
     * less.
     */
    public int lastCount;
    public final String TAG = TrackerEngine.class.getSimpleName();
    public boolean healthy;
    ExecutorService executor = Executors.newSingleThreadExecutor();
    public final int maxWaitSeconds = 180;
    EventBuffer buffer;
    /**
     * A batch is due as soon as this many records are buffered. TrackerRegistry.init raises values
     * under 15 to 15.
     */
    public int cacheCount;
    /**
     * Seconds the sender waits for more records once the buffer is non-empty. TrackerRegistry.init
     * raises values under 30 to 30.
     */
    public int cacheSeconds;
    /**
     * Volatile because the sender reads it without the buffer lock while updateParams may replace
     * it.
     */
    public volatile String trackerUrl;
    private long startTime = System.currentTimeMillis();
    public int state = 0;

    public TrackerEngine(String aAppId, String aAppPwd, String aSrvUrl, int aCacheSec, int aCacheCnt) {
        this.trackerUrl = aSrvUrl;
        this.cacheCount = aCacheCnt;
        this.cacheSeconds = aCacheSec;
        this.buffer = new EventBuffer(aAppId, aAppPwd);
        this.healthy = true;
    }

    private void startThread() {
        new Thread(new SendTask()).start();
    }

    public String drainJson() {
        String json = null;
        FileLogger.logDebug(this.TAG, "[MSAUBD] start json tracker");
        int elapsed;
        synchronized (this.buffer) {
            // Waits until enough records are cached or the cache time has passed; an empty buffer marks the thread idle
            for (; ; ) {
                this.lastCount = this.buffer.size();
                if (this.lastCount == 0) {
                    // A second empty pass returns null with lastCount 0. The sender thread then
                    // ends, so state goes back to 0 and the next track() starts a new one.
                    if (this.state == 2) {
                        this.state = 0;
                        this.buffer.notifyAll();
                        break;
                    } else {
                        this.state = 2;
                    }
                } else {
                    // Example with cacheCount 15: the pass that sees 15 records drains at once
                    // without waiting, and so does a pass with any count after a submit event.
                    if (this.lastCount >= this.cacheCount || this.buffer.submitRequested) {
                        json = this.buffer.toJson();
                        this.buffer.submitRequested = false;
                        this.buffer.notifyAll();
                        break;
                    }
                    this.state = 1;
                }
                // Waits last cacheSeconds while records are pending and 180 s while idle; for
                // example, 30 s becomes wait(30000).
                elapsed = this.cacheSeconds;
                if (this.state == 2) {
                    elapsed = maxWaitSeconds;
                }
                try {
                    // Wakes a track() caller that blocked after starting this thread; that caller
                    // can run only once this thread releases the lock in wait.
                    this.buffer.notifyAll();
                    this.buffer.wait(elapsed * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Decrementing lastCount makes a pass that saw zero or one record end the
                    // sender in run().
                    this.lastCount--;
                    break;
                }
                // In state 1, any wake-up drains all pending records, whether it comes from a
                // timeout or from track() reporting a full batch or a submit.
                if (this.state == 1) {
                    FileLogger.logDebug(this.TAG, "[MSAUBD] start json tracker > to json");
                    json = this.buffer.toJson();
                    break;
                }
            }
            // Clears a submit flag that arrived during the wait, since the drain above already
            // took those records.
            if (this.buffer.submitRequested) {
                this.buffer.submitRequested = false;
            }
        }
        return json;
    }

    public void setCallback(UbdManager.ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Adds a serialized record under the buffer lock, then starts or wakes the sender. Returns 0
     * on success, 1000001 when unhealthy or the event is not 1 to 4, and -1 if interrupted while
     * starting the sender.
     */
    public int track(int aEventId, String aBody) {
        FileLogger.logDebug(this.TAG, "[MSAUBD] tracker(event=" + aEventId + ", message = " + aBody + ")");
        if (!this.healthy) {
            FileLogger.logError(this.TAG, "[MSAUBD] %s LogTrackerEngine unhealthy");
            return 1000001;
        }
        synchronized (this.buffer) {
            FileLogger.logDebug(this.TAG, "[MSAUBD] add record data to list");
            // Event ids 1 to 3 pick the report array. Id 4 adds no record and only asks for an
            // early send, and only when something is buffered.
            switch (aEventId) {
                case 1:
                    this.buffer.addBrowseContentLog(aBody);
                    break;
                case 2:
                    this.buffer.addBrowsePageLog(aBody);
                    break;
                case 3:
                    this.buffer.addCommonEventLog(aBody);
                    break;
                case 4:
                    FileLogger.logDebug(this.TAG, "[MSAUBD] receive SubmitEventLog");
                    if (this.buffer.size() > 0) {
                        this.buffer.submitRequested = true;
                    }
                    break;
                default:
                    FileLogger.logError(this.TAG, "[MSAUBD] receive the incorrect event, please check！");
                    return 1000001;
            }
            switch (this.state) {
                case 0:
                    FileLogger.logDebug(this.TAG, "[MSAUBD] start the new tracker thread");
                    // The new thread blocks on this monitor until the wait below releases it.
                    // drainJson's notifyAll then wakes this caller, which sets state 1.
                    startThread();
                    try {
                        this.buffer.wait();
                        this.state = 1;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return -1;
                    }
                    break;
                case 1:
                    // Below the threshold, the sender is left sleeping until its cacheSeconds
                    // timeout.
                    if (this.buffer.size() >= this.cacheCount || this.buffer.submitRequested) {
                        FileLogger.logDebug(this.TAG, "[MSAUBD] tracker list is up to cachecnt, main thread notifiy tracker thread");
                        this.buffer.notifyAll();
                        break;
                    }
                    break;
                case 2:
                    FileLogger.logDebug(this.TAG, "[MSAUBD] tracker thread is idel, main thread notifiy tracker thread");
                    // Wakes the idle sender so it re-counts the buffer before its 180 s idle
                    // timeout.
                    this.buffer.notifyAll();
                    break;
            }
        }
        FileLogger.logDebug(this.TAG, "[MSAUBD] tracker  mTrackerList->size()=" + this.buffer.size());
        return 0;
    }

    public synchronized void updateParams(String aAppId, String aAppPwd, String aSrvUrl) {
        FileLogger.logDebug(this.TAG, "[MSAUBD] update appID=" + aAppId + ", trackerURL=%" + aSrvUrl);
        // Cache count and seconds keep their construction values; only the header and URL change,
        // and the next toJson uses the new header.
        synchronized (this.buffer) {
            this.buffer.setAppCredentials(aAppId, aAppPwd);
            this.trackerUrl = aSrvUrl;
        }
    }

    /**
     * Sender body: each pass takes one batch from drainJson and posts it, then sets state 1. After
     * a batch drained from the idle state, this means an empty buffer leads to a full idle wait
     * before the thread ends, instead of an immediate end.
     */
    class SendTask implements Runnable {
        SendTask() {
        }

        @Override
        public void run() {
            while (true) {
                if (!TrackerEngine.this.healthy) {
                    break;
                }
                FileLogger.logDebug(TrackerEngine.this.TAG, "[MSAUBD] the new tracker thread is running");
                String json = TrackerEngine.this.drainJson();
                if (TrackerEngine.this.lastCount <= 0) {
                    return;
                }
                MsaHttpRequest request = new MsaHttpRequest();
                request.setKeepAlive(false);
                // Each request is a fresh connection without keep-alive, with certificate
                // verification turned on.
                request.setVerifyCert(true);
                request.setUrl(TrackerEngine.this.trackerUrl);
                request.setBody(json);
                MsaHttpResponse response = MsaHttp.getInstance().execute(request);
                FileLogger.logDebug(TrackerEngine.this.TAG, "[MSAUBD] response is " + response.toString());
                // The callback receives the URL, the JSON sent and the HTTP status as text. The
                // records were already removed from the buffer by toJson.
                if (callback != null) {
                    callback.onResult(trackerUrl, json, String.valueOf(response.getStatus()));
                }
                synchronized (TrackerEngine.this.buffer) {
                    state = 1;
                }
            }
        }
    }
}
