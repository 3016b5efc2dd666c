/* Stand-in for the video SDK's download session report (the SDK is not rebuilt here): the raw
 * report from native code, read as "KEY = value" pairs joined by ", ". */
package com.telvanex.vodownloader;

public class VODownloaderSessionReport {
    String rawReport;

    /** The value of the key as text, or null when the report lacks it. */
    public Object getValue(String key) {
        if (rawReport == null || key == null) {
            return null;
        }
        for (String pair : rawReport.split(", ")) {
            String[] parts = pair.split(" = ", 2);
            if (parts.length == 2 && key.equals(parts[0])) {
                return parts[1];
            }
        }
        return null;
    }
}
