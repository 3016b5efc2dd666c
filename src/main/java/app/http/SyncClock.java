/*
 * Gives the current time in milliseconds: while baseTime is zero it returns the system wall clock,
 * otherwise baseTime plus the elapsed realtime passed since baseElapsed. The static fields and
 * lock hold this state.
 */
package app.http;

import android.os.SystemClock;

import java.util.TimerTask;

/**
 * \u65F6\u949F\uFF1A\u57FA\u51C6\u65F6\u95F4\u52A0\u4E0A\u5176\u540E\u7ECF\u8FC7\u7684\u8FD0\u884C\u65F6\u95F4
 */
public class SyncClock
{
    private static SyncClock instance = new SyncClock();
    /* \u65F6\u95F4\u57FA\u51C6\u9501 */
    private static final Object lock = new Object();
    /* \u57FA\u51C6\u65F6\u95F4 */
    private static long baseTime = 0l;
    /* \u57FA\u51C6\u65F6\u95F4\u5BF9\u5E94\u7684\u8FD0\u884C\u65F6\u95F4*/
    private static long baseElapsed = 0l;
    /* \u5B9A\u65F6\u4EFB\u52A1 */
    private TimerTask timerTask = null;

    /**
     * \u6784\u9020\u51FD\u6570
     */
    private SyncClock()
    {
    }

    /**
     * \u83B7\u53D6\u5F53\u524D\u65F6\u95F4\uFF0C\u6BEB\u79D2\u5355\u4F4D
     *
     * @return \u6BEB\u79D2\u65F6\u95F4\u6233
     */
    public static long currentTime()
    {
        // Holding the lock makes baseTime and baseElapsed read as one consistent pair.
        synchronized(lock) {
            if(baseTime == 0 ) {
                return System.currentTimeMillis();
            } else {
                // elapsedRealtime is monotonic, so wall-clock changes don't shift the result; e.g.
                // baseTime 1000, baseElapsed 50, now 80 gives 1030.
                long elapsed = SystemClock.elapsedRealtime() - baseElapsed;

                return baseTime + elapsed;
            }
        }
    }
}
