/* Stand-in for the video SDK's embedded PlayReady agent (a DRM client is not rebuilt here): it holds
 * no PlayReady settings, so every value it hands VODownloader is null. VOPlayer.getDRMAgentVersion
 * never asks for it. */
package com.telvanex.drm.impl;

import android.content.Context;

import com.telvanex.drm.VOPlayreadyAgent;

public class EmbeddedDrmAgent implements VOPlayreadyAgent {

    public EmbeddedDrmAgent(Context context) {
    }

    public String getDrmValue() {
        return null;
    }

    public String getHeaderValue() {
        return null;
    }

    public String getHttpValue() {
        return null;
    }

    public String getCachePath() {
        return null;
    }
}
