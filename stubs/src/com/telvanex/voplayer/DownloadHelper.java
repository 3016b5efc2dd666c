/* Stand-in for the video SDK's subtitle holder (the SDK is not rebuilt here): one subtitle cue as its
 * text, inline style and CSS classes. */
package com.telvanex.voplayer;

class DownloadHelper {
    static class Subtitle {
        String text;
        String style;
        String classes;
    }
}
