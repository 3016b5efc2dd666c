/*
 * Represents one playback session report, and on construction submits device and app details once
 * per process through a native call. The submission fills a plain holder object with
 * files-directory paths, package name, app version code, hardware, model, brand, screen size,
 * platform name, OS release, an identifier and the time-zone offset, then passes it to native code
 * along with two flags and the SDK version. The report text is kept in two strings, a public one
 * and an internal one, of "KEY = value" pairs separated by ", ". These strings are parsed lazily
 * into maps whose values are Integer, Float or String depending on the key. Static methods forward
 * to native code that stores reports and the last sent time.
 */
package com.telvanex.voplayer;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class VOPlaybackSessionReport {
    public static final String NETWORK_TYPE_CELLULAR = "CELLULAR";
    public static final String NETWORK_TYPE_ETHERNET = "ETHERNET";
    public static final String NETWORK_TYPE_MIXED = "MIXED";
    public static final String NETWORK_TYPE_OFFLINE = "OFFLINE";
    public static final String NETWORK_TYPE_WIFI = "WIFI";
    public static final String SESSION_TYPE_ABORTED = "Aborted";
    public static final String SESSION_TYPE_EVENT = "EVENT";
    public static final String SESSION_TYPE_LIVE = "LIVE";
    public static final String SESSION_TYPE_LIVEMABR = "LIVE_MABR";
    public static final String SESSION_TYPE_VOD = "VOD";
    public static final String SES_CONTENT_DURATION = "SES_CONTENT_DURATION";
    public static final String SES_SESSION_DURATION = "SES_SESSION_DURATION";
    public static final String SES_SESSION_NETWORK_TYPE = "SES_SESSION_NETWORK-TYPE";
    public static final String SES_SESSION_TYPE = "SES_SESSION_TYPE";
    public static final String STR_ALTERNATE_AVG = "STR_ALTERNATE_AVG";
    public static final String STR_ALTERNATE_SWITCH_DN = "STR_ALTERNATE_SWITCH-DN";
    public static final String STR_ALTERNATE_SWITCH_UP = "STR_ALTERNATE_SWITCH-UP";
    public static final String STR_BANDWIDTH_AVG = "STR_BANDWIDTH_AVG";
    public static final String STR_REBUFFERING_NB = "STR_REBUFFERING_NB";
    public static final String STR_REBUFFERING_TIME_AVG = "STR_REBUFFERING_TIME_AVG";
    public static final String UNKNOWN_SVALUE = "Unknown";
    /**
     * Shared by every instance: once a submission succeeds it stays TRUE and later constructors
     * skip the native call, while a failed submission leaves it FALSE so the next construction
     * retries.
     */
    static Boolean reportSent = Boolean.FALSE;
    private Map<String, Object> values = null;
    private Map<String, Object> internalValues = null;
    protected String report = null;
    protected String internalReport = null;

    private static native boolean MzYwOTdDRkZENDY5NDAxQUJBMDVBNUQ1QUMyMTY4M0QK(int time);

    private static native int MzdFQTdFOUNFMEQ0NDI1NUI2N0ExRjg1QUY4NzlEOEIK(String filesDirPath, Object appInfos, boolean flagDisabled, boolean osTampered, String sdkVersion);

    private static native String NzJDOTcxQTQ4QzI3NDlFNkE3RjkwREZDQ0M0RDYyN0QK(int i);

    private static native int NkE4ODRBQzdFQjMyNEE4MUE1NjlCMEU3MTU5Q0Y5N0UK();

    /**
     * Package-private constructor that skips the submission and leaves the report strings and maps
     * null.
     */
    VOPlaybackSessionReport() {
    }

    /**
     * Returns TRUE at once if an earlier call succeeded, FALSE for a null context or files
     * directory or for any exception, and otherwise the outcome of the native submission.
     */
    private static Boolean submitReport(Context context, boolean flagDisabled, boolean osTampered, String uniqueIdentifier, String appVersionCode) {
        if (reportSent) {
            return Boolean.TRUE;
        }
        if (context == null) {
            return Boolean.FALSE;
        }
        File filesDir = context.getFilesDir();
        if (filesDir == null) {
            return Boolean.FALSE;
        }
        try {
            KeepClassClearAppInfos keepClassClearAppInfos = new KeepClassClearAppInfos();
            String packageName = context.getPackageName();
            VOSystemInfo systemInfo = VOSystemInfoRetriever.getSystemInfo(context);
            keepClassClearAppInfos.m329t7p6390828478448 = filesDir.getAbsolutePath();
            keepClassClearAppInfos.m329t7p6390828478465 = filesDir.getAbsolutePath() + "/";
            keepClassClearAppInfos.m329t7p6390828478449 = packageName;
            keepClassClearAppInfos.m329t7p6390828478467 = appVersionCode;
            keepClassClearAppInfos.m329t7p6390828478468 = Build.HARDWARE;
            keepClassClearAppInfos.m329t7p6390828478469 = Build.MODEL;
            keepClassClearAppInfos.m329t7p6390828478513 = Build.BRAND;
            // The larger dimension always comes first, so a 1080 by 1920 portrait screen is
            // reported as "1920x1080" regardless of orientation.
            keepClassClearAppInfos.m329t7p6390828478470 = Math.max(systemInfo.screenWidth, systemInfo.screenHeight) + "x" + Math.min(systemInfo.screenWidth, systemInfo.screenHeight);
            // Four outcomes: TV and AOSP gives "AOSP-TV", TV alone gives "Android-TV", AOSP alone
            // gives "AOSP", and neither keeps "Android".
            String platformName = "Android";
            if (systemInfo.isTV) {
                if (systemInfo.isAOSP) {
                    platformName = "AOSP-TV";
                } else {
                    platformName = "Android-TV";
                }
            } else if (systemInfo.isAOSP) {
                platformName = "AOSP";
            }
            keepClassClearAppInfos.m329t7p6390828478472 = platformName;
            keepClassClearAppInfos.m329t7p6390828478473 = Build.VERSION.RELEASE;
            keepClassClearAppInfos.m329t7p6390828478474 = uniqueIdentifier;
            TimeZone timeZone = TimeZone.getDefault();
            timeZone.getID();
            // getOffset includes daylight saving at the current instant and is in milliseconds, so
            // a +5:30 zone gives 19800000 / 3600000 = 5.5 hours and a zone three hours behind
            // gives -3.0.
            keepClassClearAppInfos.m329t7p6390828478485 = timeZone.getOffset(new Date().getTime()) / 3600000.0f;
            // If getSdkVersion throws, the submission still goes ahead with a null version.
            String sdkVersion = null;
            try {
                sdkVersion = VOPlayer.getSdkVersion(context);
            } catch (Exception unused) {
            }
            // A native return of 0 counts as success and is the only case that sets reportSent.
            boolean submitted = MzdFQTdFOUNFMEQ0NDI1NUI2N0ExRjg1QUY4NzlEOEIK(context.getFilesDir().getPath(), keepClassClearAppInfos, flagDisabled, osTampered, sdkVersion) == 0;
            reportSent = submitted;
            return Boolean.valueOf(submitted);
        } catch (Exception unused2) {
            return Boolean.FALSE;
        }
    }

    /**
     * These three static methods forward to native code and pass its values back unchanged.
     */
    public static int getLastSentReportsTime() {
        return NkE4ODRBQzdFQjMyNEE4MUE1NjlCMEU3MTU5Q0Y5N0UK();
    }

    public static String getStoredReport(int i) {
        return NzJDOTcxQTQ4QzI3NDlFNkE3RjkwREZDQ0M0RDYyN0QK(i);
    }

    public static boolean setLastSentReportsTime(int time) {
        return MzYwOTdDRkZENDY5NDAxQUJBMDVBNUQ1QUMyMTY4M0QK(time);
    }

    /**
     * The submission result is ignored, so construction succeeds whether or not the report was
     * sent, and both report strings start null, making the maps empty until a report string is
     * set.
     */
    public VOPlaybackSessionReport(Context context, boolean flagDisabled, boolean osTampered, String uniqueIdentifier, String appVersionCode) {
        submitReport(context, flagDisabled, osTampered, uniqueIdentifier, appVersionCode);
        this.values = null;
        this.internalValues = null;
        this.report = null;
        this.internalReport = null;
    }

    /**
     * Called on every value lookup: the public map is created once and refilled from the report
     * each time, with puts overwriting the same keys, while the internal map is built only once,
     * on the first call where the internal report is non-null.
     */
    final void parseReports() {
        if (this.values == null) {
            this.values = new HashMap();
        }
        String reportText = this.report;
        if (reportText == null) {
            return;
        }
        try {
            // Example: "STR_BANDWIDTH_AVG = 2500000, SES_SESSION_TYPE = VOD" stores Integer
            // 2500000 and String "VOD".
            for (String pair : reportText.split(", ")) {
                String[] keyAndValue = pair.split(" = ");
                // A pair with no " = " or with an empty value splits to a single element, since
                // trailing empty strings are dropped, and is skipped; text after a second " = " in
                // one pair is lost.
                if (keyAndValue != null && keyAndValue.length > 1) {
                    String key = keyAndValue[0];
                    if (key != null) {
                        Object value = keyAndValue[1];
                        if (value != null) {
                            try {
                                // These five keys are stored as Integer, the three checked next as
                                // Float, and all others as the raw String; Integer.parseInt
                                // rejects surrounding spaces and decimals such as "2.5", which
                                // skips the pair.
                                if (!key.equals(STR_BANDWIDTH_AVG) && !key.equals(STR_ALTERNATE_AVG) && !key.equals(STR_REBUFFERING_NB) && !key.equals(STR_ALTERNATE_SWITCH_UP) && !key.equals(STR_ALTERNATE_SWITCH_DN)) {
                                    if (!key.equals(SES_SESSION_DURATION) && !key.equals(SES_CONTENT_DURATION) && !key.equals(STR_REBUFFERING_TIME_AVG)) {
                                        this.values.put(key, value);
                                    } else {
                                        // A bad number here skips only this pair.
                                        this.values.put(key, Float.valueOf(Float.parseFloat((String) value)));
                                    }
                                } else {
                                    this.values.put(key, Integer.valueOf(Integer.parseInt((String) value)));
                                }
                            } catch (NumberFormatException unused) {
                            }
                        }
                    }
                }
            }
            // Without an internal report the internal map stays null, and getValue then falls back
            // to nothing.
            if (this.internalReport == null) {
                return;
            }
            if (this.internalValues == null) {
                this.internalValues = new HashMap();
                for (String pair : this.internalReport.split(", ")) {
                    String[] keyAndValue = pair.split(" = ");
                    if (keyAndValue != null && keyAndValue.length > 1) {
                        String key = keyAndValue[0];
                        if (key != null) {
                            String value = keyAndValue[1];
                            if (value != null) {
                                try {
                                    // The same three-way typing on the internal keys: this list
                                    // gives Integer, the next gives Float and any other key stays
                                    // a String, and each continue moves on to the next pair.
                                    if (!key.equals("MDA_DEVICE_OS_ROOTED") && !key.equals("STR_BANDWIDTH_MAX") && !key.equals("STR_BANDWIDTH_MIN") && !key.equals("STR_REBUFFERING_NB_LAST-0.5MIN") && !key.equals("STR_REBUFFERING_NB_LAST-01MIN") && !key.equals("STR_REBUFFERING_NB_LAST-02MIN") && !key.equals("STR_REBUFFERING_NB_LAST-05MIN") && !key.equals("STR_REBUFFERING_NB_LAST-10MIN") && !key.equals("STR_CONTINUOUS-PLAYBACK_MIN") && !key.equals("STR_CONTINUOUS-PLAYBACK_MAX") && !key.equals("SVA_VIDEO-START-FAILURE") && !key.equals("APP_PAUSE_NB") && !key.equals("APP_SEEK_NB") && !key.equals("STR_ALTERNATE_LAST") && !key.equals("STR_ALTERNATE_MIN") && !key.equals("STR_ALTERNATE_MAX")) {
                                        if (!key.equals("STR_BANDWIDTH_STD") && !key.equals("SES_TIME_OPTIMAL-QUALITY") && !key.equals("STR_REBUFFERING_TIME_MIN") && !key.equals("STR_REBUFFERING_TIME_MAX") && !key.equals("STR_REBUFFERING_TIME_AVG") && !key.equals("STR_REBUFFERING_TIME_STD") && !key.equals("STR_CONTINUOUS-PLAYBACK_AVG") && !key.equals("STR_CONTINUOUS-PLAYBACK_STD") && !key.equals("STR_BUFFERING-TIME-INITIAL") && !key.equals("SVA_REBUFFERING-RATIO") && !key.equals("SES_TIME_SET-DATA-SOURCE") && !key.equals("SVA_VIDEO-START-TIME") && !key.equals("SES_TIME_ZAPPING") && !key.equals("SES_SESSION_COMPLETION-PERCENT") && !key.equals("MDA_DEVICE_TIME-ZONE")) {
                                            this.internalValues.put(key, value);
                                            continue;
                                        }
                                        this.internalValues.put(key, Float.valueOf(Float.parseFloat(value)));
                                        continue;
                                    }
                                    this.internalValues.put(key, Integer.valueOf(Integer.parseInt(value)));
                                } catch (NumberFormatException unused) {
                                    continue;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception unused2) {
        }
    }

    /**
     * The public map is checked first, so a key present in both maps returns the public value;
     * null means the key is in neither map.
     */
    public final Object getValue(String key) {
        parseReports();
        Object value = this.values.get(key);
        if (value == null) {
            Map<String, Object> map = this.internalValues;
            if (map != null) {
                value = map.get(key);
            }
        }
        return value;
    }

    /**
     * Returns the map field itself, not a copy, so changes a caller makes are visible to later
     * lookups until a parse overwrites those keys.
     */
    public final Map<String, Object> getValues() {
        parseReports();
        return this.values;
    }

    @Override
    public String toString() {
        // Null until the report string is assigned.
        return this.report;
    }

    protected String toStringWithInternalValues() {
        return this.internalReport;
    }

    /**
     * Holder of public fields that submitReport fills and hands to the native submission as an
     * Object; it declares no behavior of its own.
     */
    public static class KeepClassClearAppInfos {
        public String m329t7p6390828478448;
        public String m329t7p6390828478449;
        public String m329t7p6390828478465;
        public String m329t7p6390828478467;
        public String m329t7p6390828478468;
        public String m329t7p6390828478469;
        public String m329t7p6390828478470;
        public String m329t7p6390828478472;
        public String m329t7p6390828478473;
        public String m329t7p6390828478474;
        public float m329t7p6390828478485;
        public String m329t7p6390828478513;
    }
}
