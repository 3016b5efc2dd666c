/* Stand-in for the video SDK's rights record (a DRM client is not rebuilt here): the license facts a
 * session writes into it and the status of each key, by hex key id. */
package com.telvanex.drm.impl;

import com.telvanex.drm.VOCommonDrmAgent;

import java.util.HashMap;

public class DrmRightsInfo implements VOCommonDrmAgent.VODrmRightsInfo {
    private ELicenseType licenseType = ELicenseType.UNKNOWN;
    private long licenseDurationRemaining;
    private boolean playAllowed;
    private long playbackDurationRemaining;
    private boolean persistAllowed;
    private String renewalServerUrl;
    private boolean renewAllowed;
    private final HashMap<String, String> keyStatus = new HashMap<String, String>();

    public void setLicenseType(ELicenseType type) {
        this.licenseType = type;
    }

    public void setLicenseDurationRemaining(long seconds) {
        this.licenseDurationRemaining = seconds;
    }

    public void setPlayAllowed(boolean allowed) {
        this.playAllowed = allowed;
    }

    public void setPlaybackDurationRemaining(long seconds) {
        this.playbackDurationRemaining = seconds;
    }

    public void setPersistAllowed(boolean allowed) {
        this.persistAllowed = allowed;
    }

    public void setRenewalServerUrl(String url) {
        this.renewalServerUrl = url;
    }

    public void setRenewAllowed(boolean allowed) {
        this.renewAllowed = allowed;
    }

    /** The live map of key statuses; callers add to it. */
    public HashMap<String, String> getKeyStatus() {
        return keyStatus;
    }
}
