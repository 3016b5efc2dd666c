/* Stand-in for the video SDK's DRM request (a DRM client is not rebuilt here): the PSSH headers of
 * the video and audio streams of one item. It is valid with at least one header; two requests are
 * equal when their headers are. */
package com.telvanex.voplayer;

import java.util.Arrays;

public class DrmRequest {
    private final byte[] videoHeader;
    private final byte[] audioHeader;

    public DrmRequest(byte[] videoHeader, byte[] audioHeader) {
        this.videoHeader = videoHeader;
        this.audioHeader = audioHeader;
    }

    public byte[] getVideoHeader() {
        return videoHeader;
    }

    public byte[] getAudioHeader() {
        return audioHeader;
    }

    public boolean isValid() {
        return videoHeader != null || audioHeader != null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DrmRequest)) {
            return false;
        }
        DrmRequest other = (DrmRequest) o;
        return Arrays.equals(videoHeader, other.videoHeader) && Arrays.equals(audioHeader, other.audioHeader);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(videoHeader) + Arrays.hashCode(audioHeader);
    }
}
