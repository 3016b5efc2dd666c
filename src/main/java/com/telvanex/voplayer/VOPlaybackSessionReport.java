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
     * Shared by every instance. After one successful submission, later constructions return at
     * once without calling native code again, for the life of the process.
     */
    static Boolean reportSent = Boolean.FALSE;
    private Map<String, Object> values = null;
    private Map<String, Object> internalValues = null;
    protected String report = null;
    protected String internalReport = null;

    private static native boolean MzYwOTdDRkZENDY5NDAxQUJBMDVBNUQ1QUMyMTY4M0QK(int i);

    private static native int MzdFQTdFOUNFMEQ0NDI1NUI2N0ExRjg1QUY4NzlEOEIK(String str, Object obj, boolean z, boolean z2, String str2);

    private static native String NzJDOTcxQTQ4QzI3NDlFNkE3RjkwREZDQ0M0RDYyN0QK(int i);

    private static native int NkE4ODRBQzdFQjMyNEE4MUE1NjlCMEU3MTU5Q0Y5N0UK();

    VOPlaybackSessionReport() {
    }

    /**
     * Returns TRUE at once if a report was already sent. Returns FALSE when the context or files
     * directory is missing, or when anything throws. Otherwise it returns true only when the
     * native call returns zero.
     */
    private static Boolean submitReport(Context context, boolean z, boolean z2, String str, String str2) {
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
            keepClassClearAppInfos.m329t7p6390828478467 = str2;
            keepClassClearAppInfos.m329t7p6390828478468 = Build.HARDWARE;
            keepClassClearAppInfos.m329t7p6390828478469 = Build.MODEL;
            keepClassClearAppInfos.m329t7p6390828478513 = Build.BRAND;
            // The larger side is always written first, so both 1080x1920 and 1920x1080 give
            // "1920x1080".
            keepClassClearAppInfos.m329t7p6390828478470 = Math.max(systemInfo.screenWidth, systemInfo.screenHeight) + "x" + Math.min(systemInfo.screenWidth, systemInfo.screenHeight);
            String str3 = "Android";
            // The TV and AOSP flags combine into four labels: Android, AOSP, Android-TV and
            // AOSP-TV.
            if (systemInfo.isTV) {
                if (systemInfo.isAOSP) {
                    str3 = "AOSP-TV";
                } else {
                    str3 = "Android-TV";
                }
            } else if (systemInfo.isAOSP) {
                str3 = "AOSP";
            }
            keepClassClearAppInfos.m329t7p6390828478472 = str3;
            keepClassClearAppInfos.m329t7p6390828478473 = Build.VERSION.RELEASE;
            keepClassClearAppInfos.m329t7p6390828478474 = str;
            TimeZone timeZone = TimeZone.getDefault();
            timeZone.getID();
            // Offset in hours at the current instant, including daylight saving. For example,
            // 5400000 ms gives 1.5.
            keepClassClearAppInfos.m329t7p6390828478485 = timeZone.getOffset(new Date().getTime()) / 3600000.0f;
            String str4 = null;
            // A failure to read the SDK version does not stop the submission; null is passed
            // instead.
            try {
                str4 = VOPlayer.getSdkVersion(context);
            } catch (Exception unused) {
            }
            boolean z3 = MzdFQTdFOUNFMEQ0NDI1NUI2N0ExRjg1QUY4NzlEOEIK(context.getFilesDir().getPath(), keepClassClearAppInfos, z, z2, str4) == 0;
            // A failed submission stores false, so the next construction tries again.
            reportSent = z3;
            return Boolean.valueOf(z3);
        } catch (Exception unused2) {
            return Boolean.FALSE;
        }
    }

    public static int getLastSentReportsTime() {
        return NkE4ODRBQzdFQjMyNEE4MUE1NjlCMEU3MTU5Q0Y5N0UK();
    }

    public static String getStoredReport(int i) {
        return NzJDOTcxQTQ4QzI3NDlFNkE3RjkwREZDQ0M0RDYyN0QK(i);
    }

    public static boolean setLastSentReportsTime(int i) {
        return MzYwOTdDRkZENDY5NDAxQUJBMDVBNUQ1QUMyMTY4M0QK(i);
    }

    /**
     * The submission result is ignored. Because report stays null here, getValues returns an empty
     * map until report is assigned.
     */
    public VOPlaybackSessionReport(Context context, boolean z, boolean z2, String str, String str2) {
        submitReport(context, z, z2, str, str2);
        this.values = null;
        this.internalValues = null;
        this.report = null;
        this.internalReport = null;
    }

    /**
     * Both reports use "KEY = value" pairs joined by ", ". Pairs without " = " are skipped, and a
     * value containing ", " is cut at that point. For "STR_REBUFFERING_NB = 3,
     * SES_SESSION_DURATION = 12.5" this stores Integer 3 and Float 12.5. The values map is
     * refilled on every call, and equal keys are overwritten.
     */
    final void parseReports() {
        if (this.values == null) {
            this.values = new HashMap();
        }
        String str = this.report;
        if (str == null) {
            return;
        }
        try {
            for (String str2 : str.split(", ")) {
                String[] split2 = str2.split(" = ");
                if (split2 != null && split2.length > 1) {
                    String str3 = split2[0];
                    if (str3 != null) {
                        Object str4 = split2[1];
                        if (str4 != null) {
                            // These five keys become Integer and the three in the next test become
                            // Float. Any other key keeps its String value.
                            try {
                                if (!str3.equals(STR_BANDWIDTH_AVG) && !str3.equals(STR_ALTERNATE_AVG) && !str3.equals(STR_REBUFFERING_NB) && !str3.equals(STR_ALTERNATE_SWITCH_UP) && !str3.equals(STR_ALTERNATE_SWITCH_DN)) {
                                    if (!str3.equals(SES_SESSION_DURATION) && !str3.equals(SES_CONTENT_DURATION) && !str3.equals(STR_REBUFFERING_TIME_AVG)) {
                                        this.values.put(str3, str4);
                                    } else {
                                        // A bad number here skips only this pair.
                                        this.values.put(str3, Float.valueOf(Float.parseFloat((String) str4)));
                                    }
                                } else {
                                    this.values.put(str3, Integer.valueOf(Integer.parseInt((String) str4)));
                                }
                            } catch (NumberFormatException unused) {
                            }
                        }
                    }
                }
            }
            if (this.internalReport == null) {
                return;
            }
            // The internal report is parsed only once. Later calls keep the first result even if
            // internalReport changes.
            if (this.internalValues == null) {
                this.internalValues = new HashMap();
                for (String str5 : this.internalReport.split(", ")) {
                    String[] split3 = str5.split(" = ");
                    if (split3 != null && split3.length > 1) {
                        String str6 = split3[0];
                        if (str6 != null) {
                            String str7 = split3[1];
                            if (str7 != null) {
                                try {
                                    if (!str6.equals("MDA_DEVICE_OS_ROOTED") && !str6.equals("STR_BANDWIDTH_MAX") && !str6.equals("STR_BANDWIDTH_MIN") && !str6.equals("STR_REBUFFERING_NB_LAST-0.5MIN") && !str6.equals("STR_REBUFFERING_NB_LAST-01MIN") && !str6.equals("STR_REBUFFERING_NB_LAST-02MIN") && !str6.equals("STR_REBUFFERING_NB_LAST-05MIN") && !str6.equals("STR_REBUFFERING_NB_LAST-10MIN") && !str6.equals("STR_CONTINUOUS-PLAYBACK_MIN") && !str6.equals("STR_CONTINUOUS-PLAYBACK_MAX") && !str6.equals("SVA_VIDEO-START-FAILURE") && !str6.equals("APP_PAUSE_NB") && !str6.equals("APP_SEEK_NB") && !str6.equals("STR_ALTERNATE_LAST") && !str6.equals("STR_ALTERNATE_MIN") && !str6.equals("STR_ALTERNATE_MAX")) {
                                        if (!str6.equals("STR_BANDWIDTH_STD") && !str6.equals("SES_TIME_OPTIMAL-QUALITY") && !str6.equals("STR_REBUFFERING_TIME_MIN") && !str6.equals("STR_REBUFFERING_TIME_MAX") && !str6.equals("STR_REBUFFERING_TIME_AVG") && !str6.equals("STR_REBUFFERING_TIME_STD") && !str6.equals("STR_CONTINUOUS-PLAYBACK_AVG") && !str6.equals("STR_CONTINUOUS-PLAYBACK_STD") && !str6.equals("STR_BUFFERING-TIME-INITIAL") && !str6.equals("SVA_REBUFFERING-RATIO") && !str6.equals("SES_TIME_SET-DATA-SOURCE") && !str6.equals("SVA_VIDEO-START-TIME") && !str6.equals("SES_TIME_ZAPPING") && !str6.equals("SES_SESSION_COMPLETION-PERCENT") && !str6.equals("MDA_DEVICE_TIME-ZONE")) {
                                            this.internalValues.put(str6, str7);
                                            continue;
                                        }
                                        this.internalValues.put(str6, Float.valueOf(Float.parseFloat(str7)));
                                        continue;
                                    }
                                    this.internalValues.put(str6, Integer.valueOf(Integer.parseInt(str7)));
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
     * Public keys take precedence over internal keys of the same name. STR_REBUFFERING_TIME_AVG
     * appears in both lists.
     */
    public final Object getValue(String str) {
        parseReports();
        Object obj = this.values.get(str);
        if (obj == null) {
            Map<String, Object> map = this.internalValues;
            if (map != null) {
                obj = map.get(str);
            }
        }
        return obj;
    }

    public final Map<String, Object> getValues() {
        parseReports();
        // This is the field itself, holding public report keys only. Changes made by the caller
        // show up in later getValue calls.
        return this.values;
    }

    @Override
    public String toString() {
        // Null until report is assigned.
        return this.report;
    }

    protected String toStringWithInternalValues() {
        return this.internalReport;
    }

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
