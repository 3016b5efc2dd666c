/*
 * Keeps one TrackerEngine per app id in a static map and forwards records to the engine of the
 * most recently initialised app id. The fields are static, so every TrackerRegistry instance
 * shares the same engines, current id and initialized flag.
 */
package ubd;

import android.text.TextUtils;

import app.http.MsaHttp;
import app.log.FileLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TrackerRegistry {
    public static final String TAG = "f";
    public static String currentAppId;
    public static boolean initialized;
    public static ConcurrentHashMap<String, TrackerEngine> engines = new ConcurrentHashMap<>();

    /**
     * Re-initialising a known app id only updates its credentials and URL; cache values given now
     * are ignored for that engine. Example: init(..., 10, 5) on a new id builds an engine with 30
     * s and 15 records.
     */
    public int init(String aAppId, String aAppPwd, String aSrvUrl, int aCacheSec, int aCacheCnt) {
        // Held false during setup, so track() rejects records with 1000001 until the current
        // engine is in place.
        initialized = false;
        FileLogger.logDebug(TAG, "[MSAUBD] init OTT tracker,srvurl=" + aSrvUrl + ", appID=" + aAppId);
        if (aCacheSec < 30) {
            aCacheSec = 30;
        }
        if (aCacheCnt < 15) {
            aCacheCnt = 15;
        }
        currentAppId = aAppId;
        FileLogger.logDebug(TAG, "init OTT tracker,srvurl=" + aSrvUrl + ", appID=" + aAppId + ", cacheCnt=" + aCacheCnt + ", cacheSec=" + aCacheSec);
        if (engines.containsKey(aAppId)) {
            FileLogger.logDebug(TAG, "[MSAUBD] appID =" + aAppId + " find in map, will refresh tracker parameters");
            engines.get(aAppId).updateParams(aAppId, aAppPwd, aSrvUrl);
        } else {
            FileLogger.logDebug(TAG, "[MSAUBD]  appID =" + aAppId + "%s can't find in map, add a new engine for it");
            TrackerEngine engine = new TrackerEngine(aAppId, aAppPwd, aSrvUrl, aCacheSec, aCacheCnt);
            engines.put(aAppId, engine);
        }
        // Idle engines of other app ids are dropped
        if (engines.size() > 1) {
            // ConcurrentHashMap allows entries to be removed while its entry set is iterated. Only
            // engines in state 0 are removed; busy ones stay in the map until a later init.
            for (Map.Entry<String, TrackerEngine> entry : engines.entrySet()) {
                TrackerEngine pEntry = entry.getValue();
                String key = entry.getKey();
                if (pEntry.state == 0 && !currentAppId.equals(key)) {
                    FileLogger.logDebug(TAG, "traverse gEngineMap one appid = " + key + " will erase from map");
                    engines.remove(key);
                }
            }
        }
        FileLogger.logDebug(TAG, "[MSAUBD] %s appID =" + aAppId + "  initilize success!");
        initialized = true;
        return 0;
    }

    public void setCertPath(String aCertPath) {
        FileLogger.logDebug(TAG, "[MSAUBD] set http cert path, the path is " + aCertPath);
        // A null or empty path leaves the HTTP client's certificate path unchanged.
        if (!TextUtils.isEmpty(aCertPath)) {
            MsaHttp.getInstance().setCertPath(aCertPath);
        }
    }

    public void setCallback(UbdManager.ResultCallback aCallback) {
        // The callback goes only to the current app id's engine, and other engines keep theirs.
        if (currentAppId == null) {
            FileLogger.logError(TAG, "The appid is null,please init ottTracker first!");
        } else if (!engines.containsKey(currentAppId)) {
            FileLogger.logError(TAG, "[MSAUBD]  gCurAppID can't find in engine map");
        } else {
            engines.get(currentAppId).setCallback(aCallback);
        }
    }

    /**
     * Returns 1000001 before init has finished and 1000002 if the current id has no engine;
     * otherwise it returns the engine's own code.
     */
    public int track(int aEventId, String aBody) {
        FileLogger.logDebug(TAG, "[MSAUBD]  receive tracker report message event=" + aEventId + ", gCurAppID=" + currentAppId);
        if (!initialized) {
            FileLogger.logDebug(TAG, "[MSAUBD] tracker message is NULL or engine status exception");
            return 1000001;
        } else if (engines.containsKey(currentAppId)) {
            return engines.get(currentAppId).track(aEventId, aBody);
        } else {
            FileLogger.logError(TAG, "[MSAUBD]  gCurAppID can't find in engine map");
            return 1000002;
        }
    }
}
