/* Stand-in for the video SDK's logger (the SDK is not rebuilt here): writes to android.util.Log. */
package com.telvanex.common;

import android.util.Log;

public class VOLogger {
    public static void logThrowable(String tag, Throwable throwable) {
        Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
    }
}
