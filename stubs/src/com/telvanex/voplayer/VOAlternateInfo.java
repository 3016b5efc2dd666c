/* Stand-in for the video SDK's description of one stream alternate (a renderer is not rebuilt
 * here): its bitrate. */
package com.telvanex.voplayer;

public class VOAlternateInfo {
    private final int bitrate;

    VOAlternateInfo(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getBitrate() {
        return bitrate;
    }
}
